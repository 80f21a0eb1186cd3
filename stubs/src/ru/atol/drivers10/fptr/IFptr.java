package ru.atol.drivers10.fptr;

import java.util.Date;

/**
 * Stand-in for the Atol fiscal printer driver's IFptr interface: the members Atol.java calls.
 * Params are set by numeric id before a call and read by id after it; calls return 0 on success
 * and -1 on refusal, with the reason in errorDescription().
 */
public interface IFptr {
    int setSettings(String settings);
    int open();
    int close();
    void destroy();
    boolean isOpened();
    String version();
    String errorDescription();

    void setParam(int id, long value);
    void setParam(int id, double value);
    void setParam(int id, boolean value);
    void setParam(int id, String value);
    void setParam(int id, byte[] value);
    void setParam(int id, Date value);
    long getParamInt(int id);
    double getParamDouble(int id);
    boolean getParamBool(int id);
    String getParamString(int id);
    Date getParamDateTime(int id);
    byte[] getParamByteArray(int id);

    int operatorLogin();
    int openShift();
    int report();
    int checkDocumentClosed();
    int continuePrint();
    int cashIncome();
    int cashOutcome();
    int openReceipt();
    int registration();
    int receiptTax();
    int receiptTotal();
    int payment();
    int closeReceipt();
    int cancelReceipt();
    int queryData();
    int fnQueryData();
    int fnOperation();
    int readDeviceSetting();
    int writeDeviceSetting();
    int commitSettings();
    int printText();
    int printBarcode();
    int utilFormTlv();
    int updateFnmKeys();
    int cancelMarkingCodeValidation();
    int beginMarkingCodeValidation();
    int getMarkingCodeValidationStatus();
    int acceptMarkingCode();
    int declineMarkingCode();
}
