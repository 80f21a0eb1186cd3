/*
 * Wraps a fiscal-core service for a cash register. Each public operation fetches the core, makes
 * one or more calls, and follows each call with _callback.Complete(). On any exception it stores
 * the message for getLastErrMsg and returns false or a default value. Setters fill the static
 * holders registrationData, purchase, position and correctionData. Later, registration,
 * openPurchase, registerPosition, registerPayments and closePurchase send that data to the
 * service. Query methods fill fsData, printerData and lastDocumentData, and cheap getters read
 * them. All these holders are static, so every instance shares the same state.
 */
package ru.cynelin.shawarma.multisoft;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.common.primitives.Ints;
import com.multisoft.drivers.fiscalcore.FiscalCoreServiceConnection;
import com.multisoft.drivers.fiscalcore.IFiscalCore;
import com.multisoft.drivers.fiscalcore.IOismResultCallback;
import com.multisoft.exceptionCallback.ExceptionCallback;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ru.cynelin.shawarma.atol.Atol;
import ru.cynelin.shawarma.atol.Atol.Agent;
import ru.cynelin.shawarma.atol.Atol.Provider;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.AgentTag;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.Align;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.CorrectionReason;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.CorrectionRecType;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.Counter;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.DayState;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.FNState;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.FfdVersion;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.OperatingMode;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.OperationType;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.PayType;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.RecState;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.RecType;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.Tag;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.TaxCode;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.TaxNum;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.WarningFlag;

public class Multisoft {
    private static final String LANG_DEFAULT = "Ru-ru";
    private static final String ENVIRONMENT = "";
    private static final String TAG = "[Multisoft]";
    /**
     * Formats quantities with exactly three fraction digits and a dot separator whatever the
     * device locale. For example, 1.5 becomes "1.500" and 2 becomes "2.000", and longer fractions
     * are rounded to three places. registerPosition passes this text to PrintRecItem.
     */
    private static final DecimalFormat quantityFormat = new DecimalFormat("0.000", new DecimalFormatSymbols(Locale.ENGLISH));
    /**
     * Shared by all instances. It is null until connect creates it and again after disconnect;
     * getCore refuses to return a core while it is null.
     */
    private static FiscalCoreServiceConnection _connection = null;
    /**
     * Holds the outcome of the latest marking-code check. getMarkupCodeOismResult resets it,
     * _oismCallback fills it, and the getOism* getters read it.
     */
    private static OismResultData oismResultData = new OismResultData();
    /**
     * The same callback object is passed to every core call and completed after each one. Because
     * it is static, every instance and every operation shares it.
     */
    private static ExceptionCallback _callback = new ExceptionCallback();
    /**
     * Holds the message of the most recent failure. Every operation clears it when it starts, so
     * it only describes the last operation called. It holds e.getMessage(), which can be null for
     * an exception built without a message.
     */
    private static String _lastErrMsg = "";
    /**
     * Keeps the list last sent with SetHeaderLines. connect always replaces it with a new empty
     * list.
     */
    private static List<String> _headerLines = new ArrayList<>();
    /**
     * Parses the date-time text the service returns for shift opening, lifetime and the last
     * document; only getDate uses it. Since it is a static SimpleDateFormat, all callers share its
     * mutable parse state.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Setters store registration parameters here, the get* readers cache what the service reports,
     * and registration sends them. taxationTypes is reached as
     * Atol.RegistrationData.taxationTypes, a static member, not as a field of this object.
     */
    public static Atol.RegistrationData registrationData = new Atol.RegistrationData();
    /**
     * Filled only by queryStatusFs and queryShiftStatus. The fn* and shift getters just read it,
     * so they return initial or stale values until those queries have run.
     */
    public static Atol.FsData fsData = new Atol.FsData();
    /**
     * Receipt and fiscal document numbers, filled by queryStatusPurchase and read by
     * getPurchaseNumber and getDocumentNumber.
     */
    public static Atol.PrinterData printerData = new Atol.PrinterData();
    /**
     * Holds correction parameters. Once docNum is non-empty, openPurchase turns the receipt type
     * into its correction variant and registerPayments adds the correction item. This lasts until
     * resetCorrectionData empties docNum again.
     */
    public static Multisoft.CorrectionData correctionData = new Multisoft.CorrectionData();
    /**
     * Filled by getLastDocumentData; getLastDocumentFd, getLastDocumentFpd and getLastDocumentDate
     * read it.
     */
    public static Atol.LastDocumentData lastDocumentData = new Atol.LastDocumentData();
    /**
     * Receipt-level values. openPurchase consumes them when the receipt opens, and closePurchase
     * uses buyersContacts.
     */
    public static Atol.Purchase purchase = new Atol.Purchase();
    /**
     * The single pending item that registerPosition sends. Any field not cleared by resetPosition
     * or overwritten by a setter carries over to the next item.
     */
    public static Atol.Position position = new Atol.Position();
    /**
     * Status byte from the last sendMarkupCodeFnCheck. Each check sets it back to 0 before asking
     * the service.
     */
    private static int fsCheckCodeMarkStatus = 0;
    /**
     * Failure-reason byte from the last check. Unlike the status, it is not cleared at the start
     * of a check, so it keeps its old value when the service returns fewer than two bytes.
     */
    private static int fsCheckCodeMarkFailureReason = 0;
    /**
     * Binder callback handed to GetMarkupCodeOismResult. When the service calls OismResult, each
     * value is logged and copied into the static oismResultData, where the getOism* getters find
     * it. Values are stored one at a time, so a reader running during the call could see a mix of
     * old and new fields.
     */
    private IOismResultCallback _oismCallback = new IOismResultCallback.Stub() {
        public void OismResult(int checkResult, int processingResultCodes, String requestDateTime, String processingMode, String codeType, String oismResponse, String commodityId, String queryResult) throws RemoteException {
            Log.i(TAG, "OismResult checkResult: " + checkResult);
            Multisoft.oismResultData.checkResult = checkResult;
            Log.i(TAG, "OismResult processingResultCodes: " + processingResultCodes);
            Multisoft.oismResultData.processingResultCodes = processingResultCodes;
            Log.i(TAG, "OismResult requestDateTime: " + requestDateTime);
            Multisoft.oismResultData.requestDateTime = requestDateTime;
            Log.i(TAG, "OismResult processingMode: " + processingMode);
            Multisoft.oismResultData.processingMode = processingMode;
            Log.i(TAG, "OismResult codeType: " + codeType);
            Multisoft.oismResultData.codeType = codeType;
            Log.i(TAG, "OismResult oismResponse: " + oismResponse);
            Multisoft.oismResultData.oismResponse = oismResponse;
            Log.i(TAG, "OismResult commodityId: " + commodityId);
            Multisoft.oismResultData.commodityId = commodityId;
            Log.i(TAG, "OismResult queryResult: " + queryResult);
            Multisoft.oismResultData.queryResult = queryResult;
        }

        // Returning the stub itself lets the service reach this object through its binder.
        public IBinder asBinder() {
            return this;
        }
    };

    public Multisoft() {
        // The formatter is static, so every new instance sets the time zone again. The setting
        // applies to all parsing that goes through getDate, not only to this instance.
        dateFormatter.setTimeZone(TimeZone.getTimeZone("CDT"));
    }

    /**
     * Reads -1, the reset value, until OismResult has delivered a result after the last
     * getMarkupCodeOismResult.
     */
    public int getOismCheckResult() {
        return oismResultData.checkResult;
    }

    /**
     * Also -1 after a reset, so -1 means no result arrived rather than a code from the service.
     */
    public int getOismProcessingResultCodes() {
        return oismResultData.processingResultCodes;
    }

    public String getOismRequestDateTime() {
        return oismResultData.requestDateTime;
    }

    public String getOismProcessingMode() {
        return oismResultData.processingMode;
    }

    public String getOismCodeType() {
        return oismResultData.codeType;
    }

    /**
     * An empty string, the reset state, gives 0. Any other text goes through Integer.parseInt,
     * which is not caught here, so non-numeric text throws NumberFormatException to the caller.
     */
    public int getOismResponse() {
        return oismResultData.oismResponse.isEmpty() ? 0 : Integer.parseInt(oismResultData.oismResponse);
    }

    public String getOismCommodityId() {
        return oismResultData.commodityId;
    }

    /**
     * Follows the same rule as getOismResponse: empty text gives 0, numeric text is parsed, and
     * anything else throws NumberFormatException to the caller.
     */
    public int getOismQueryResult() {
        return oismResultData.queryResult.isEmpty() ? 0 : Integer.parseInt(oismResultData.queryResult);
    }

    /**
     * The core is fetched fresh on every call rather than cached, so a lost service is noticed at
     * the next call. A missing connection and a null core become the same exception, which each
     * caller turns into _lastErrMsg and a false or default result.
     */
    private static IFiscalCore getCore() throws Exception {
        IFiscalCore core = _connection != null ? _connection.GetCore() : null;
        if (core == null) {
            throw new Exception("Multisoft service is disconnected!");
        } else {
            return core;
        }
    }

    /**
     * Returns a fixed answer without asking the service; readLineWidth below does the same with 0.
     */
    public boolean isShift24h() {
        return false;
    }

    public long readLineWidth() {
        return 0L;
    }

    /**
     * Creates and initialises the connection only on the first call; later calls reuse it. It then
     * waits for readiness and finally sends an empty header list. The outcome of that last step is
     * what connect returns.
     */
    public boolean connect(Context context) {
        Log.i(TAG, "connect");
        if (_connection == null) {
            Log.i(TAG, "connect: connecting...");
            _connection = new FiscalCoreServiceConnection(context);
            _connection.Initialize(LANG_DEFAULT, ENVIRONMENT);
            // Wait up to five seconds for the service to become ready
            for(int i = 0; i < 5; ++i) {
                if (!this.isConnected()) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        // An interrupt is only logged and the loop continues, so it cannot cut the
                        // wait short. Thread.sleep clears the thread's interrupt flag when it
                        // throws, so callers do not see the interrupt.
                        Log.e(TAG, "connect: Ops! " + e.getMessage());
                    }
                    continue;
                }

                // Leaves the loop as soon as the core reports ready. If all five checks fail, the
                // loop just ends; nothing is thrown, and the following setHeaderLines call decides
                // the result.
                break;
            }
        }

        // This also runs when the connection already existed, so calling connect again acts as a
        // health check. It returns false when getCore or SetHeaderLines throws, and the reason is
        // left in getLastErrMsg.
        boolean result = this.setHeaderLines(new ArrayList<>());
        Log.i(TAG, "connect: " + (result ? "success" : "failed!"));
        return result;
    }

    public void disconnect() {
        Log.i(TAG, "disconnect");
        // Only drops the reference. Every later operation fails in getCore until connect builds a
        // new connection.
        _connection = null;
    }

    /**
     * Unlike other operations, this leaves _lastErrMsg untouched. A missing connection or a
     * throwing IsReady is logged and reported as false instead of being passed to the caller.
     */
    public boolean isConnected() {
        Log.i(TAG, "isConnected");
        boolean result = false;

        try {
            result = getCore().IsReady();
        } catch (Exception e) {
            Log.e(TAG, "isConnected: Ops! " + e.getMessage());
        }

        Log.i(TAG, "isConnected: " + (result ? "connected" : "disconnected!"));
        return result;
    }

    /**
     * Returns null when the text does not match the formatter's pattern. The ParseException is
     * logged but not stored in _lastErrMsg, so callers that use the result must handle null
     * themselves.
     */
    public Date getDate(String date_str) {
        Log.i(TAG, "getDate");
        Date result = null;

        try {
            result = dateFormatter.parse(date_str);
            Log.i(TAG, "getDate: success");
        } catch (ParseException e) {
            Log.e(TAG, "getDate Ops! " + e.getMessage());
        }

        return result;
    }

    private void resetLastErrMsg() {
        _lastErrMsg = "";
    }

    private void setLastErrMsg(String msg) {
        _lastErrMsg = msg;
    }

    public String getLastErrMsg() {
        return _lastErrMsg;
    }

    /**
     * Stores the caller's list by reference and then sends it. Later changes the caller makes to
     * that list object also change _headerLines, but they are not sent again.
     */
    private boolean setHeaderLines(List<String> headerLines) {
        Log.i(TAG, "setHeaderLines");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            _headerLines = headerLines;
            getCore().SetHeaderLines(_headerLines, _callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "setHeaderLines: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "setHeaderLines: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Sends the cashier name first so the service has it before PrintXReport runs. Each call is
     * completed before the next, and the first exception skips the report.
     */
    public boolean xReport(String cashier) {
        Log.i(TAG, "xReport");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            getCore().SetUserName(cashier, _callback);
            _callback.Complete();
            getCore().PrintXReport(_callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "xReport: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "xReport: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Turns on the extended autotest setting before running SelfTest. Nothing here switches the
     * setting back off afterwards.
     */
    public boolean techReport() {
        Log.i(TAG, "techReport");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            getCore().SetExtendedAutotest(true, _callback);
            _callback.Complete();
            getCore().SelfTest(_callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "techReport: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "techReport: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * The service's state number is compared with enum ordinals, so RecState must declare its
     * constants in the service's numbering order. A receipt in the Opened or Total state counts as
     * open; any other state, or a failed query, gives false.
     */
    public boolean isDocOpened() {
        Log.i(TAG, "isDocOpened");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            int recState = getCore().GetRecState(_callback);
            _callback.Complete();
            result = recState == RecState.Opened.ordinal() || recState == RecState.Total.ordinal();
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "isDocOpened: Ops! " + this.getLastErrMsg());
        }

        Log.i(TAG, "isDocOpened: " + (result ? "yes" : "no"));
        return result;
    }

    public boolean cancelPurchase() {
        Log.i(TAG, "cancelPurchase");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            // A failure inside isDocOpened is handled there: it returns false, so RecVoid is
            // skipped, and the message it keeps in _lastErrMsg makes the cancel fail.
            if (this.isDocOpened()) {
                getCore().RecVoid(_callback);
                _callback.Complete();
            }
            result = "".equals(this.getLastErrMsg());
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "cancelPurchase: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "cancelPurchase: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Prints free text on a non-fiscal receipt. It opens the receipt, prints one left-aligned line
     * per text line, then closes it. A null text throws NullPointerException at split, which the
     * catch below turns into false.
     */
    public boolean printText(String text) {
        Log.i(TAG, "printText");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            getCore().OpenRec(RecType.Unfiscal.type, _callback);
            _callback.Complete();
            // String.split drops trailing empty strings. "a\n\nb\n" therefore gives three lines,
            // "a", "" and "b", while an empty text gives one empty line, so a blank line is still
            // printed.
            String[] lines = text.split("\n");

            for(int i = 0; i < lines.length; ++i) {
                getCore().PrintLine(Align.Left.ordinal(), lines[i], _callback);
                _callback.Complete();
            }

            // If any earlier call throws, CloseRec is never reached; the catch only records the
            // message and returns false.
            getCore().CloseRec(_callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "printText: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "printText: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * setMarkingSign and the three setters after it only store flags. Nothing reaches the service
     * until registration passes them to Register1_2 or CorrectRegistration1_2.
     */
    public void setMarkingSign(boolean markingSign)
    {
        registrationData.marking = markingSign;
    }

    public void setLombardSign(boolean lombardSign)
    {
        registrationData.lombard = lombardSign;
    }

    public void setInsuranceSign(boolean insuranceSign)
    {
        registrationData.insurance = insuranceSign;
    }

    public void setRegParamsChangeCode(int code)
    {
        registrationData.regParamsChangeCode = code;
    }

    /**
     * Reads registration parameter 1062 and caches it in the static
     * Atol.RegistrationData.taxationTypes, where the getIs* tax checks below read it. The boolean
     * result reports only whether the read worked.
     */
    public boolean getTaxationTypes() {
        Log.i(TAG, "getTaxationTypes");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            // The number of registrations made is passed as the registration number. Every
            // parameter reader here therefore looks up the record numbered by that count, and a
            // second round-trip is needed each time.
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            String value = getCore().GetRegistrationParameter(regs_count, 1062, _callback);
            _callback.Complete();
            // An empty value gives 0. Non-numeric text makes Long.parseLong throw, and the catch
            // below then stores TaxCode.None.code in place of a partial value.
            Atol.RegistrationData.taxationTypes = value.isEmpty() ? 0L : Long.parseLong(value);
            Log.d(TAG, "getTaxationTypes: " + Atol.RegistrationData.taxationTypes);
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getTaxationTypes: Ops! " + this.getLastErrMsg());
            Atol.RegistrationData.taxationTypes = TaxCode.None.code;
            result = false;
        }

        return result;
    }

    /**
     * Stores into the static Atol.RegistrationData field shared with every other user of that
     * class, replacing whatever getTaxationTypes read.
     */
    public void setTaxationTypes(int taxationTypes) {
        Log.d(TAG, "setTaxationTypes: " + taxationTypes);
        Atol.RegistrationData.taxationTypes = taxationTypes;
    }

    /**
     * This check and the four after it test whether every bit of one TaxCode is set in the cached
     * value. For example, a cached value of Common.code | Patent.code makes both getIsOsn and
     * getIsPatent return true. Call getTaxationTypes or setTaxationTypes first, or the result
     * reflects whatever value is cached.
     */
    public boolean getIsOsn() {
        return (Atol.RegistrationData.taxationTypes & TaxCode.Common.code) == TaxCode.Common.code;
    }

    public boolean getIsUsnIncome() {
        return (Atol.RegistrationData.taxationTypes & TaxCode.Simplified.code) == TaxCode.Simplified.code;
    }

    public boolean getIsUsnIncomeOutcome() {
        return (Atol.RegistrationData.taxationTypes & TaxCode.SimplifiedWithExpense.code) == TaxCode.SimplifiedWithExpense.code;
    }

    public boolean getIsEsn() {
        return (Atol.RegistrationData.taxationTypes & TaxCode.CommonAgricultural.code) == TaxCode.CommonAgricultural.code;
    }

    public boolean getIsPatent() {
        return (Atol.RegistrationData.taxationTypes & TaxCode.Patent.code) == TaxCode.Patent.code;
    }

    /**
     * The stored value is a long, and this narrows it to int with a plain cast; registration
     * applies the same cast when it passes the value to Register.
     */
    public int getAgentSign() {
        return (int)registrationData.agentSign;
    }

    public void setAgentSign(int agentSign) {
        Log.d(TAG, "setAgentSign: " + agentSign);
        registrationData.agentSign = agentSign;
    }

    /**
     * Reads registration parameter 1057 into registrationData.agentSign and reports whether it
     * differs from AgentTag.None.value. An empty value gives 0. A failed read or non-numeric text
     * stores AgentTag.None.value, so the result is then false.
     */
    public boolean getIsAgent() {
        Log.i(TAG, "getIsAgent");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            String value = getCore().GetRegistrationParameter(regs_count, 1057, _callback);
            _callback.Complete();
            registrationData.agentSign = value.isEmpty() ? 0L : Long.parseLong(value);
            Log.d(TAG, "getIsAgent: " + registrationData.agentSign);
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getIsAgent: Ops! " + this.getLastErrMsg());
            registrationData.agentSign = AgentTag.None.value;
        }

        return registrationData.agentSign != AgentTag.None.value;
    }

    /**
     * This check and the ones after it only test bits of the cached agentSign without asking the
     * service. Refresh it with getIsAgent, or set it with setAgentSign, before relying on them.
     */
    public boolean getIsBankPayingAgent() {
        return (registrationData.agentSign & AgentTag.BankPayAgent.value) == AgentTag.BankPayAgent.value;
    }

    public boolean getIsBankPayingSubAgent() {
        return (registrationData.agentSign & AgentTag.BankPaySubAgent.value) == AgentTag.BankPaySubAgent.value;
    }

    public boolean getIsPayingAgent() {
        return (registrationData.agentSign & AgentTag.PayAgent.value) == AgentTag.PayAgent.value;
    }

    public boolean getIsPayingSubAgent() {
        return (registrationData.agentSign & AgentTag.PaySubAgent.value) == AgentTag.PaySubAgent.value;
    }

    public boolean getIsAttorney() {
        return (registrationData.agentSign & AgentTag.Attorney.value) == AgentTag.Attorney.value;
    }

    public boolean getCommissionAgent() {
        return (registrationData.agentSign & AgentTag.CommissionAgent.value) == AgentTag.CommissionAgent.value;
    }

    public boolean getAnotherAgent() {
        return (registrationData.agentSign & AgentTag.Agent.value) == AgentTag.Agent.value;
    }

    /**
     * registration compares this value with FfdVersion.FFD_1_2.version. Anything lower selects
     * Register or CorrectRegistration, and anything else selects the 1_2 variants.
     */
    public void setFfdVersion(int ffdVersion)
    {
        Log.e(TAG, "setFfdVersion: " + ffdVersion);
        registrationData.ffdVersion = ffdVersion;
    }

    /**
     * registration compares this value with CorrectionReason.Register.ordinal(): a match makes a
     * fresh registration, and any other value makes a correction.
     */
    public void setRegistrationChangeCode(int registrationChangeCode) {
        registrationData.changeCode = registrationChangeCode;
    }

    /**
     * Reads the operating-mode flags of the registration numbered by the registration count and
     * tests the Automatic bit. The result is cached in registrationData.autoModeSign, and a failed
     * read gives false.
     */
    public boolean getAutoModeSign() {
        Log.i(TAG, "getAutoModeSign");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            int flags = getCore().FNGetOpModeByNum(regs_count, _callback);
            _callback.Complete();
            registrationData.autoModeSign = (flags & OperatingMode.Automatic.mode) == OperatingMode.Automatic.mode;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getAutoModeSign: Ops! " + this.getLastErrMsg());
            registrationData.autoModeSign = false;
        }

        return registrationData.autoModeSign;
    }

    /**
     * registration never reads autoModeSign. It sets the Automatic bit from
     * machineInstallationSign, so this setter alone does not change what is registered.
     */
    public void setAutoModeSign(boolean autoModeSign) {
        registrationData.autoModeSign = autoModeSign;
    }

    /**
     * Like getAutoModeSign, this makes two round-trips and tests the Autonomous bit. Its cached
     * value also steers registration, which skips every OFD and sender-email call when it is true.
     */
    public boolean getOfflineModeSign() {
        Log.i(TAG, "getOfflineModeSign");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            int flags = getCore().FNGetOpModeByNum(regs_count, _callback);
            _callback.Complete();
            registrationData.offlineModeSign = (flags & OperatingMode.Autonomous.mode) == OperatingMode.Autonomous.mode;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getOfflineModeSign: Ops! " + this.getLastErrMsg());
            registrationData.offlineModeSign = false;
        }

        return registrationData.offlineModeSign;
    }

    public void setOfflineModeSign(boolean offlineModeSign) {
        registrationData.offlineModeSign = offlineModeSign;
    }

    /**
     * Tests the Encryption bit of the same operating-mode flags. registration sets that bit again
     * from this cached value.
     */
    public boolean getEncryptionSign() {
        Log.i(TAG, "getEncryptionSign");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            int flags = getCore().FNGetOpModeByNum(regs_count, _callback);
            _callback.Complete();
            registrationData.encryptionSign = (flags & OperatingMode.Encryption.mode) == OperatingMode.Encryption.mode;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getEncryptionSign: Ops! " + this.getLastErrMsg());
            registrationData.encryptionSign = false;
        }

        return registrationData.encryptionSign;
    }

    public void setEncryptionSign(boolean encryptionSign) {
        registrationData.encryptionSign = encryptionSign;
    }

    /**
     * Tests the InternetUsing bit. A failure stores false, so a later registration would leave the
     * bit out unless setInternetSign restores it.
     */
    public boolean getInternetSign() {
        Log.i(TAG, "getInternetSign");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            int flags = getCore().FNGetOpModeByNum(regs_count, _callback);
            _callback.Complete();
            registrationData.internetSign = (flags & OperatingMode.InternetUsing.mode) == OperatingMode.InternetUsing.mode;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getInternetSign: Ops! " + this.getLastErrMsg());
            registrationData.internetSign = false;
        }

        return registrationData.internetSign;
    }

    public void setInternetSign(boolean internetSign) {
        registrationData.internetSign = internetSign;
    }

    /**
     * Tests the Service bit of the same flags and caches it for registration.
     */
    public boolean getServiceSign() {
        Log.i(TAG, "getServiceSign");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            int flags = getCore().FNGetOpModeByNum(regs_count, _callback);
            _callback.Complete();
            registrationData.serviceSign = (flags & OperatingMode.Service.mode) == OperatingMode.Service.mode;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getServiceSign: Ops! " + this.getLastErrMsg());
            registrationData.serviceSign = false;
        }

        return registrationData.serviceSign;
    }

    public void setServiceSign(boolean serviceSign) {
        registrationData.serviceSign = serviceSign;
    }

    /**
     * Tests the BSOMode bit and caches it for registration.
     */
    public boolean getBsoSign() {
        Log.i(TAG, "getBsoSign");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            int flags = getCore().FNGetOpModeByNum(regs_count, _callback);
            _callback.Complete();
            registrationData.bsoSign = (flags & OperatingMode.BSOMode.mode) == OperatingMode.BSOMode.mode;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getBsoSign: Ops! " + this.getLastErrMsg());
            registrationData.bsoSign = false;
        }

        return registrationData.bsoSign;
    }

    public void setBsoSign(boolean bsoSign) {
        registrationData.bsoSign = bsoSign;
    }

    /**
     * Reads registration parameter 1126: any positive integer counts as set, and empty text as
     * unset. Non-numeric text throws inside the try, so it ends as false with the message in
     * _lastErrMsg.
     */
    public boolean getLotterySign() {
        Log.i(TAG, "getLotterySign");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            String value = getCore().GetRegistrationParameter(regs_count, 1126, _callback);
            _callback.Complete();
            registrationData.lotterySign = !value.isEmpty() && Integer.parseInt(value) > 0;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getLotterySign: Ops! " + this.getLastErrMsg());
            registrationData.lotterySign = false;
        }

        return registrationData.lotterySign;
    }

    /**
     * Reads bit 2048 of registration parameter 1290 and writes to the same lotterySign as
     * getLotterySign. Whichever of the two runs last decides what registration sends.
     */
    public boolean getLotterySign_1_2() {
        Log.i(TAG, "getLotterySign");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            String value = getCore().GetRegistrationParameter(regs_count, 1290, _callback);
            _callback.Complete();
            registrationData.lotterySign = !value.isEmpty() && (Integer.parseInt(value) & 2048) > 0;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getLotterySign: Ops! " + this.getLastErrMsg());
            registrationData.lotterySign = false;
        }

        return registrationData.lotterySign;
    }

    public void setLotterySign(boolean lotterySign) {
        registrationData.lotterySign = lotterySign;
    }

    /**
     * Reads registration parameter 1193 with the same positive-number rule as getLotterySign,
     * caching the result in gamblingSign.
     */
    public boolean getGamblingSign() {
        Log.i(TAG, "getGamblingSign");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            String value = getCore().GetRegistrationParameter(regs_count, 1193, _callback);
            _callback.Complete();
            registrationData.gamblingSign = !value.isEmpty() && Integer.parseInt(value) > 0;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getGamblingSign: Ops! " + this.getLastErrMsg());
            registrationData.gamblingSign = false;
        }

        return registrationData.gamblingSign;
    }

    /**
     * Reads bit 1024 of parameter 1290. For example, a stored value of 3072 sets both this bit and
     * bit 2048, so both this and getLotterySign_1_2 give true.
     */
    public boolean getGamblingSign_1_2() {
        Log.i(TAG, "getGamblingSign");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            String value = getCore().GetRegistrationParameter(regs_count, 1290, _callback);
            _callback.Complete();
            registrationData.gamblingSign = !value.isEmpty() && (Integer.parseInt(value) & 1024) > 0;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getGamblingSign: Ops! " + this.getLastErrMsg());
            registrationData.gamblingSign = false;
        }

        return registrationData.gamblingSign;
    }

    public void setGamblingSign(boolean gamblingSign) {
        registrationData.gamblingSign = gamblingSign;
    }

    /**
     * Reads the parameter numbered Tag.ExciseTag.tag, the same tag that registration writes as "1"
     * or "0" with SetTagAttribute.
     */
    public boolean getExciseSign() {
        Log.i(TAG, "getExciseSign");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            String value = getCore().GetRegistrationParameter(regs_count, Tag.ExciseTag.tag, _callback);
            _callback.Complete();
            registrationData.exciseSign = !value.isEmpty() && Integer.parseInt(value) > 0;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getExciseSign: Ops! " + this.getLastErrMsg());
            registrationData.exciseSign = false;
        }

        return registrationData.exciseSign;
    }

    /**
     * Reads bit 64 of parameter 1290 and overwrites the exciseSign cached by getExciseSign.
     */
    public boolean getExciseSign_1_2() {
        Log.i(TAG, "getExciseSign");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            String value = getCore().GetRegistrationParameter(regs_count, 1290, _callback);
            _callback.Complete();
            registrationData.exciseSign = !value.isEmpty() && (Integer.parseInt(value) & 64) > 0;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getExciseSign: Ops! " + this.getLastErrMsg());
            registrationData.exciseSign = false;
        }

        return registrationData.exciseSign;
    }

    public void setExciseSign(boolean exciseSign) {
        registrationData.exciseSign = exciseSign;
    }

    /**
     * Reads registration parameter 1001 with the positive-number rule. The cached flag makes
     * registration set the Automatic bit and send machineNumber with SetVendingSerial.
     */
    public boolean getMachineInstallationSign() {
        Log.i(TAG, "getMachineInstallationSign");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            String value = getCore().GetRegistrationParameter(regs_count, 1001, _callback);
            _callback.Complete();
            registrationData.machineInstallationSign = !value.isEmpty() && Integer.parseInt(value) > 0;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getMachineInstallationSign: Ops! " + this.getLastErrMsg());
            registrationData.machineInstallationSign = false;
        }

        return registrationData.machineInstallationSign;
    }

    public void setMachineInstallationSign(boolean machineInstallationSign) {
        registrationData.machineInstallationSign = machineInstallationSign;
    }

    /**
     * This and the other string readers below store the raw parameter text in registrationData and
     * return it. Any failure stores and returns an empty string, so an empty result can mean
     * either a missing value or an error; getLastErrMsg tells which.
     */
    public String getFnsUrl() {
        Log.i(TAG, "getFnsUrl");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            registrationData.fnsUrl = getCore().GetRegistrationParameter(regs_count, 1060, _callback);
            _callback.Complete();
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getFnsUrl: Ops! " + this.getLastErrMsg());
            registrationData.fnsUrl = "";
        }

        return registrationData.fnsUrl;
    }

    public void setFnsUrl(String fnsUrl) {
        registrationData.fnsUrl = fnsUrl;
    }

    public String getOrganizationAddress() {
        Log.i(TAG, "getOrganizationAddress");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            registrationData.organizationAddress = getCore().GetRegistrationParameter(regs_count, Tag.OrgAddress.tag, _callback);
            _callback.Complete();
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getOrganizationAddress: Ops! " + this.getLastErrMsg());
            registrationData.organizationAddress = "";
        }

        return registrationData.organizationAddress;
    }

    public void setOrganizationAddress(String organizationAddress) {
        registrationData.organizationAddress = organizationAddress;
    }

    /**
     * Only this reader and the registration-number and OFD VATIN readers trim the value. The name,
     * address and email readers return it with any surrounding spaces.
     */
    public String getOrganizationVATIN() {
        Log.i(TAG, "getOrganizationVATIN");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            registrationData.organizationVATIN = getCore().GetRegistrationParameter(regs_count, 1018, _callback).trim();
            _callback.Complete();
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getOrganizationVATIN: Ops! " + this.getLastErrMsg());
            registrationData.organizationVATIN = "";
        }

        return registrationData.organizationVATIN;
    }

    public void setOrganizationVATIN(String organizationVATIN) {
        registrationData.organizationVATIN = organizationVATIN;
    }

    public String getOrganizationName() {
        Log.i(TAG, "getOrganizationName");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            registrationData.organizationName = getCore().GetRegistrationParameter(regs_count, 1048, _callback);
            _callback.Complete();
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getOrganizationName: Ops! " + this.getLastErrMsg());
            registrationData.organizationName = "";
        }

        return registrationData.organizationName;
    }

    public void setOrganizationName(String organizationName) {
        registrationData.organizationName = organizationName;
    }

    public String getOrganizationEmail() {
        Log.i(TAG, "getOrganizationEmail");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            registrationData.organizationEmail = getCore().GetRegistrationParameter(regs_count, 1117, _callback);
            _callback.Complete();
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getOrganizationEmail: Ops! " + this.getLastErrMsg());
            registrationData.organizationEmail = "";
        }

        return registrationData.organizationEmail;
    }

    public void setOrganizationEmail(String organizationEmail) {
        registrationData.organizationEmail = organizationEmail;
    }

    public String getPaymentsAddress() {
        Log.i(TAG, "getPaymentsAddress");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            registrationData.paymentsAddress = getCore().GetRegistrationParameter(regs_count, Tag.PhysicalAddress.tag, _callback);
            _callback.Complete();
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getPaymentsAddress: Ops! " + this.getLastErrMsg());
            registrationData.paymentsAddress = "";
        }

        return registrationData.paymentsAddress;
    }

    public void setPaymentsAddress(String paymentsAddress) {
        registrationData.paymentsAddress = paymentsAddress;
    }

    /**
     * Trimmed like the VATIN readers; registration sends this cached text unchanged to Register or
     * CorrectRegistration.
     */
    public String getRegistrationNumber() {
        Log.i(TAG, "getRegistrationNumber");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            registrationData.registrationNumber = getCore().GetRegistrationParameter(regs_count, 1037, _callback).trim();
            _callback.Complete();
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getRegistrationNumber: Ops! " + this.getLastErrMsg());
            registrationData.registrationNumber = "";
        }

        return registrationData.registrationNumber;
    }

    public void setRegistrationNumber(String registrationNumber) {
        registrationData.registrationNumber = registrationNumber;
    }

    public String getMachineNumber() {
        Log.i(TAG, "getMachineNumber");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            registrationData.machineNumber = getCore().GetRegistrationParameter(regs_count, 1036, _callback);
            _callback.Complete();
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getMachineNumber: Ops! " + this.getLastErrMsg());
            registrationData.machineNumber = "";
        }

        return registrationData.machineNumber;
    }

    public void setMachineNumber(String machineNumber) {
        registrationData.machineNumber = machineNumber;
    }

    /**
     * Trimmed and cached for registration, which sends it with SetOfdTaxId unless offlineModeSign
     * is set.
     */
    public String getOfdVATIN() {
        Log.i(TAG, "getOfdVATIN");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            registrationData.ofdVATIN = getCore().GetRegistrationParameter(regs_count, 1017, _callback).trim();
            _callback.Complete();
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getOfdVATIN: Ops! " + this.getLastErrMsg());
            registrationData.ofdVATIN = "";
        }

        return registrationData.ofdVATIN;
    }

    public void setOfdVATIN(String ofdVATIN) {
        registrationData.ofdVATIN = ofdVATIN;
    }

    public String getOfdName() {
        Log.i(TAG, "getOfdName");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            registrationData.ofdName = getCore().GetRegistrationParameter(regs_count, 1046, _callback);
            _callback.Complete();
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getOfdName: Ops! " + this.getLastErrMsg());
            registrationData.ofdName = "";
        }

        return registrationData.ofdName;
    }

    public void setOfdName(String ofdName) {
        registrationData.ofdName = ofdName;
    }

    /**
     * The host and port are only stored here. registration sends them only when offlineModeSign is
     * false, while setOfdSettings sends them to the service at once.
     */
    public void setOfdHost(String ofdHost) {
        registrationData.ofdHost = ofdHost;
    }

    public void setOfdPort(int ofdPort) {
        registrationData.ofdPort = ofdPort;
    }

    /**
     * registration fills documentNumber, registrationsCount and dateTime of registrationData from
     * the core once it succeeds. Before that these getters return the initial values.
     */
    public long getRegistrationFd() {
        return registrationData.documentNumber;
    }

    public long getRegistrationCount() {
        return registrationData.registrationsCount;
    }

    public String getRegistrationDate() {
        return registrationData.dateTime.toString();
    }

    /**
     * Asks the service directly instead of reading registrationData.ofdHost, so it shows the
     * active setting even when setOfdHost stored a different host. A failure returns an empty
     * string.
     */
    public String getOfdAddress() {
        Log.i(TAG, "getOfdAddress");
        String result = "";
        this.resetLastErrMsg();

        try {
            result = getCore().GetOfdHost(_callback);
            _callback.Complete();
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getOfdAddress: Ops! " + this.getLastErrMsg());
        }

        Log.i(TAG, "getOfdAddress: " + result);
        return result;
    }

    /**
     * Asks the service directly; a failure returns 0, which is not a usable port, with the reason
     * in _lastErrMsg.
     */
    public int getOfdPort() {
        Log.i(TAG, "getOfdPort");
        this.resetLastErrMsg();
        int result = 0;

        try {
            result = getCore().GetOfdPort(_callback);
            _callback.Complete();
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getOfdPort: Ops! " + this.getLastErrMsg());
        }

        Log.i(TAG, "getOfdPort: " + result);
        return result;
    }

    /**
     * Reads the same parameter 1117 as getOrganizationEmail, but does not cache it in
     * registrationData.
     */
    public String getRecSenderEmail() {
        Log.i(TAG, "getRecSenderEmail");
        this.resetLastErrMsg();
        String result = "";

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            result = getCore().GetRegistrationParameter(regs_count, 1117, _callback);
            _callback.Complete();
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getRecSenderEmail: Ops! " + this.getLastErrMsg());
        }

        Log.i(TAG, "getRecSenderEmail: " + result);
        return result;
    }
    /**
     * Reads bit 256 of parameter 1290 and caches it in registrationData.marking, the value
     * Register1_2 receives. A read failure clears the flag.
     */
    public boolean getIsMarking() {
        Log.i(TAG, "getIsMarking");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            String value = getCore().GetRegistrationParameter(regs_count, 1290, _callback);
            _callback.Complete();
            registrationData.marking = !value.isEmpty() && (Integer.parseInt(value) & 256) > 0;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getIsMarked: Ops! " + this.getLastErrMsg());
            registrationData.marking = false;
        }

        return registrationData.marking;
    }

    /**
     * Reads bit 4096 of parameter 1290 into registrationData.lombard.
     */
    public boolean getIsLombard() {
        Log.i(TAG, "getIsLombard");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            String value = getCore().GetRegistrationParameter(regs_count, 1290, _callback);
            _callback.Complete();
            registrationData.lombard = !value.isEmpty() && (Integer.parseInt(value) & 4096) > 0;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getIsLombard: Ops! " + this.getLastErrMsg());
            registrationData.lombard = false;
        }

        return registrationData.lombard;
    }

    /**
     * Reads bit 8192 of parameter 1290 into registrationData.insurance. For example, a value of
     * 8448 sets this bit and bit 256, so getIsMarking is true as well.
     */
    public boolean getIsInsurance() {
        Log.i(TAG, "getIsInsurance");
        this.resetLastErrMsg();

        try {
            int regs_count = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            String value = getCore().GetRegistrationParameter(regs_count, 1290, _callback);
            _callback.Complete();
            registrationData.insurance = !value.isEmpty() && (Integer.parseInt(value) & 8192) > 0;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getIsInsurance: Ops! " + this.getLastErrMsg());
            registrationData.insurance = false;
        }

        return registrationData.insurance;
    }

    /**
     * The fn getters below only read fsData, so they need a successful queryStatusFs beforehand to
     * be current.
     */
    public String getFnSerial() {
        return fsData.fnSerial;
    }

    public String getFnVersion() {
        return fsData.fnVersion;
    }

    public long getFnType() {
        return fsData.fnType;
    }

    /**
     * The five state checks compare the cached fnState with one FNState value each, so at most one
     * of them is true at a time.
     */
    public boolean isFnInitial() {
        return fsData.fnState == FNState.Configuration.state;
    }

    public boolean isFnConfigured() {
        return fsData.fnState == FNState.ReadyToFiscalization.state;
    }

    public boolean isFnFiscalMode() {
        return fsData.fnState == FNState.FiscalMode.state;
    }

    public boolean isFnPostFiscalMode() {
        return fsData.fnState == FNState.FiscalClosed.state;
    }

    public boolean isFnAccessArchive() {
        return fsData.fnState == FNState.FNArchiveRead.state;
    }

    public boolean getFnNeedReplacement() {
        return fsData.fnNeedReplacement;
    }

    public boolean getFnExhausted() {
        return fsData.fnExhausted;
    }

    public boolean getFnMemoryOverflow() {
        return fsData.fnMemoryOverflow;
    }

    public boolean getFnOfdTimeout() {
        return fsData.fnOfdTimeout;
    }

    public boolean getFnCriticalError() {
        return fsData.fnCriticalError;
    }

    /**
     * Reads the serial, version, firmware type, state and warning flags in order, then derives the
     * five warning booleans from the flags. If a call throws, the fields read before it keep their
     * new values and the rest keep their old ones.
     */
    public boolean queryStatusFs() {
        Log.i(TAG, "queryStatusFs");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            fsData.fnSerial = getCore().FNGetNumber(_callback);
            _callback.Complete();
            fsData.fnVersion = getCore().FNGetSoftwareVersion(_callback);
            _callback.Complete();
            fsData.fnType = getCore().FNGetFirmwareType(_callback);
            _callback.Complete();
            fsData.fnState = getCore().FNGetState(_callback);
            _callback.Complete();
            fsData.fnFlags = getCore().FNGetWarningFlags(_callback);
            _callback.Complete();
            // Each boolean is true only when all bits of its WarningFlag are set in fnFlags. The
            // flags are independent, so several warnings can be true at once.
            fsData.fnNeedReplacement = (fsData.fnFlags & WarningFlag.UrgentCSReplace.flag) == WarningFlag.UrgentCSReplace.flag;
            fsData.fnExhausted = (fsData.fnFlags & WarningFlag.CSDepletion.flag) == WarningFlag.CSDepletion.flag;
            fsData.fnMemoryOverflow = (fsData.fnFlags & WarningFlag.FNMemoryOverflow.flag) == WarningFlag.FNMemoryOverflow.flag;
            fsData.fnOfdTimeout = (fsData.fnFlags & WarningFlag.OFDTimeout.flag) == WarningFlag.OFDTimeout.flag;
            fsData.fnCriticalError = (fsData.fnFlags & WarningFlag.FatalError.flag) == WarningFlag.FatalError.flag;
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "queryStatusFs: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "queryStatusFs: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Compares the cached shiftState with DayState.DayOpen's ordinal, so DayState's declaration
     * order must follow the service's numbering. Call queryShiftStatus first for a current answer.
     */
    public boolean isShiftOpened() {
        return fsData.shiftState == DayState.DayOpen.ordinal();
    }

    public long getShiftNumber() {
        return fsData.shiftNumber;
    }

    /**
     * Converts the cached opening time from milliseconds to whole seconds by integer division; for
     * example, 90061500 ms gives 90061. It returns 0 when no time has been stored or getDate could
     * not parse it.
     */
    public long getOpenShiftDate() {
        return fsData.shiftDateTime != null ? fsData.shiftDateTime.getTime() / 1000L : 0L;
    }

    /**
     * Reads the shift state and number, then asks for the opening time only when the new state
     * reads as open.
     */
    public boolean queryShiftStatus() {
        Log.i(TAG, "queryShiftStatus");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            fsData.shiftState = getCore().GetDayState(_callback);
            _callback.Complete();
            fsData.shiftNumber = getCore().GetDayNumber(_callback);
            _callback.Complete();
            // This check uses the state just stored above. When the shift is closed, shiftDateTime
            // is not cleared and keeps the time from an earlier query.
            if (this.isShiftOpened()) {
                // If the text does not parse, getDate returns null and shiftDateTime becomes null,
                // but the query still counts as a success.
                fsData.shiftDateTime = this.getDate(getCore().GetDayOpenDateTime(_callback));
                _callback.Complete();
            }

            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "queryShiftStatus: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "queryShiftStatus: " + (result ? "success" : "failed!"));
        return result;
    }

    public long getPurchaseNumber() {
        return printerData.receiptNumber;
    }

    public long getDocumentNumber() {
        return printerData.documentNumber;
    }

    /**
     * Fills receiptNumber with the day's last receipt number and documentNumber with the last
     * fiscal document number. getPurchaseNumber and getDocumentNumber then read them.
     */
    public boolean queryStatusPurchase() {
        Log.i(TAG, "queryStatusPurchase");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            printerData.receiptNumber = getCore().GetDayLastReceiptNumber(_callback);
            _callback.Complete();
            printerData.documentNumber = getCore().FNGetLastFDNum(_callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "queryStatusPurchase: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "queryStatusPurchase: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Returns the day's total for one payment type as a double. A failure returns 0.0, which looks
     * the same as a real zero total; only getLastErrMsg tells them apart.
     */
    public double getCountersPayments(int payType) {
        Log.i(TAG, "getCountersPayments paymentType: " + payType);
        this.resetLastErrMsg();
        boolean result = false;
        double sum = 0.0D;

        try {
            // The service returns the total as text, and Double.parseDouble converts it. Text that
            // is not a number throws inside the try and also ends as 0.0.
            sum = Double.parseDouble(getCore().GetDayPayTotal(payType, _callback));
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getCountersPayments: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "getCountersPayments: " + (result ? "success" : "failed!"));
        return sum;
    }

    /**
     * Returns the day's count for the given type, or 0 on failure, with the reason in _lastErrMsg.
     */
    public long getCountersPurchaseCount(int purchaseType) {
        Log.i(TAG, "getCountersPurchaseCount purchaseType: " + purchaseType);
        this.resetLastErrMsg();
        boolean result = false;
        long count = 0L;

        try {
            count = getCore().GetDayPayCount(purchaseType, _callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getCountersPurchaseCount: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "getCountersPurchaseCount: " + (result ? "success" : "failed!"));
        return count;
    }

    /**
     * Returns the device serial, or an empty string when the call fails.
     */
    public String getSerialNumber() {
        Log.i(TAG, "getSerialNumber");
        this.resetLastErrMsg();
        boolean result = false;
        String value = "";

        try {
            value = getCore().GetSerial(_callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getSerialNumber: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "getSerialNumber: " + (result ? "success" : "failed!"));
        return value;
    }

    /**
     * Reads the cash counter through GetPayTotal with Counter.CASH, not the day counter used by
     * getCountersPayments. Text that does not parse, or a failed call, gives 0.0.
     */
    public double getCashInDrawer() {
        Log.i(TAG, "getCashInDrawer");
        this.resetLastErrMsg();
        boolean result = false;
        double cash = 0.0D;

        try {
            cash = Double.parseDouble(getCore().GetPayTotal(Counter.CASH.type, _callback));
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getCashInDrawer: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "getCashInDrawer: " + (result ? "success" : "failed!"));
        return cash;
    }

    /**
     * Turns the lifetime text into a six-character string of two-digit day, month and year with no
     * separators. If getDate returns null, formatting throws; the catch below handles it and an
     * empty string is returned.
     */
    public String getFsDateValidBefore() {
        Log.i(TAG, "getFsDateValidBefore");
        this.resetLastErrMsg();
        boolean result = false;
        String value = "";

        try {
            Date date = this.getDate(getCore().FNGetLifetime(_callback));
            _callback.Complete();
            // A new formatter is built on every call and uses the device's default time zone, not
            // the zone set on the shared parser.
            SimpleDateFormat formatter = new SimpleDateFormat("ddMMyy");
            value = formatter.format(date);
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getFsDateValidBefore: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "getFsDateValidBefore: " + (result ? "success" : "failed!"));
        return value;
    }

    /**
     * Prints the text as a centred QR code on its own non-fiscal receipt, opened and closed in
     * this call.
     */
    public boolean printQrCode(String text) {
        Log.i(TAG, "printQrCode");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            getCore().OpenRec(RecType.Unfiscal.type, _callback);
            _callback.Complete();
            getCore().PrintQRCode(text, Align.Center.ordinal(), _callback);
            _callback.Complete();
            getCore().CloseRec(_callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "printQrCode: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "printQrCode: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Clears every correction field and replaces the tax lists. This also empties docNum, which
     * takes openPurchase and registerPayments out of correction mode.
     */
    public void resetCorrectionData() {
        correctionData.reset();
    }

    public void setCorrectionType(int corrType) {
        correctionData.corrType = corrType;
    }

    /**
     * Sums are kept as the caller's text and passed unchanged to FNMakeCorrectionRec; nothing here
     * checks or converts them.
     */
    public void setPaymentSums(String cash, String cashless, String advance, String credit, String other) {
        correctionData.cash = cash;
        correctionData.cashless = cashless;
        correctionData.advance = advance;
        correctionData.credit = credit;
        correctionData.other = other;
    }

    public void setCorrectionReason(int corrReason) {
        correctionData.corrReason = corrReason;
    }

    public void setCorrectionDocDate(String docDate) {
        correctionData.docDate = docDate;
    }

    public void setCorrectionDocName(String docName) {
        correctionData.docName = docName;
    }

    public void setCorrectionDocNum(String docNum) {
        correctionData.docNum = docNum;
    }

    /**
     * Appends to two lists that stay the same length, so the tax number and sum at the same index
     * belong together. Repeated calls add entries rather than replacing them, until
     * resetCorrectionData.
     */
    public void addTax(int taxNum, String taxSum) {
        Multisoft.correctionData.taxNums.add(taxNum);
        Multisoft.correctionData.taxSums.add(taxSum);
    }

    /**
     * Prints a correction receipt. It sets the cashier and taxation, opens a CorrectionRec
     * receipt, sends the collected taxes, makes the correction record from correctionData, then
     * closes the receipt.
     */
    public boolean printPurchaseCorrection(String cashierName, int taxation) {
        Log.i(TAG, "printPurchaseCorrection");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            getCore().SetUserName(cashierName, _callback);
            getCore().SetTaxationUsing(taxation, _callback);
            _callback.Complete();
            getCore().OpenRec(RecType.CorrectionRec.type, _callback);
            _callback.Complete();
            // Ints.toArray unboxes the Integer list in order, and toArray copies the sums in the
            // same order, so SetSumTaxes gets two arrays whose indexes line up.
            int[] fd_taxNums = Ints.toArray(correctionData.taxNums);
            String[] fd_taxSums = new String[correctionData.taxSums.size()];
            correctionData.taxSums.toArray(fd_taxSums);
            getCore().SetSumTaxes(fd_taxNums, fd_taxSums, _callback);
            _callback.Complete();
            // Always passes TaxNum._NO's ordinal as the tax argument. Individual tax amounts reach
            // the service only through the SetSumTaxes call above.
            getCore().FNMakeCorrectionRec(correctionData.corrType, correctionData.cash, correctionData.cashless, correctionData.advance, correctionData.credit, correctionData.other, TaxNum._NO.ordinal(), correctionData.corrReason, correctionData.docName, correctionData.docDate, correctionData.docNum, _callback);
            _callback.Complete();
            getCore().CloseRec(_callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "printPurchaseCorrection: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "printPurchaseCorrection: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Builds the operating-mode flags and sends the organisation, address and optional OFD
     * settings. It then registers fresh or corrects an existing registration, choosing the call by
     * changeCode and ffdVersion. Everything comes from the cached registrationData, so its fields
     * must be set or read before this runs.
     */
    public boolean registration(String cashierName) {
        Log.i(TAG, "registration");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            // Starts from the Default mode and ORs in one bit per enabled sign. For example, with
            // only encryptionSign and internetSign set, flags becomes Default | Encryption |
            // InternetUsing.
            int flags = OperatingMode.Default.mode;
            if (registrationData.encryptionSign) {
                flags |= OperatingMode.Encryption.mode;
            }

            if (registrationData.offlineModeSign) {
                flags |= OperatingMode.Autonomous.mode;
            }

            // The Automatic bit follows machineInstallationSign. The autoModeSign value read by
            // getAutoModeSign is not used here.
            if (registrationData.machineInstallationSign) {
                flags |= OperatingMode.Automatic.mode;
            }

            if (registrationData.serviceSign) {
                flags |= OperatingMode.Service.mode;
            }

            if (registrationData.bsoSign) {
                flags |= OperatingMode.BSOMode.mode;
            }

            if (registrationData.internetSign) {
                flags |= OperatingMode.InternetUsing.mode;
            }

            // The excise tag is always written as "1" or "0" before any registration call, for
            // both FFD branches.
            getCore().SetTagAttribute(Tag.ExciseTag.tag, registrationData.exciseSign ? "1" : "0", _callback);
            _callback.Complete();
            getCore().SetOrgName(registrationData.organizationName, _callback);
            _callback.Complete();
            getCore().SetOrgAddress(registrationData.organizationAddress, _callback);
            _callback.Complete();
            getCore().SetPhysicalAddress(registrationData.paymentsAddress, _callback);
            _callback.Complete();
            getCore().SetFnsServerAddress(registrationData.fnsUrl, _callback);
            _callback.Complete();
            // In offline mode the sender email and all OFD name, tax id, host and port settings
            // are skipped entirely.
            if (!registrationData.offlineModeSign) {
                getCore().SetSenderEmail(registrationData.organizationEmail, _callback);
                _callback.Complete();
                getCore().SetOfdName(registrationData.ofdName, _callback);
                _callback.Complete();
                getCore().SetOfdTaxId(registrationData.ofdVATIN, _callback);
                _callback.Complete();
                getCore().SetOfdHost(registrationData.ofdHost, _callback);
                _callback.Complete();
                getCore().SetOfdPort(registrationData.ofdPort, _callback);
                _callback.Complete();
            }

            // The vending serial is sent only when machineInstallationSign is set, matching the
            // Automatic bit added above.
            if (registrationData.machineInstallationSign) {
                getCore().SetVendingSerial(registrationData.machineNumber, _callback);
                _callback.Complete();
            }

            // CorrectionReason.Register's ordinal marks a fresh registration. Every other
            // changeCode is handled as a correction of an existing registration.
            if (registrationData.changeCode == CorrectionReason.Register.ordinal()) {
                if (registrationData.ffdVersion < FfdVersion.FFD_1_2.version) {
                    Log.i(TAG, "registration ffd 1.0.5");
                    // The pre-1.2 calls take agentSign cast to int. The 1_2 calls take the excise,
                    // marking, lombard and insurance flags instead, and no agent value.
                    getCore().Register(cashierName, registrationData.organizationVATIN, registrationData.registrationNumber, (int)Atol.RegistrationData.taxationTypes, flags, registrationData.gamblingSign, registrationData.lotterySign, (int)registrationData.agentSign, _callback);
                } else {
                    Log.i(TAG, "registration ffd 1.2");
                    getCore().Register1_2(cashierName, registrationData.organizationVATIN, registrationData.registrationNumber, (int)Atol.RegistrationData.taxationTypes, flags, registrationData.gamblingSign, registrationData.lotterySign, registrationData.exciseSign, registrationData.marking, registrationData.lombard, registrationData.insurance, _callback);
                }
            } else if (registrationData.ffdVersion < FfdVersion.FFD_1_2.version) {
                Log.i(TAG, "correct registration ffd 1.0.5");
                // The pre-1.2 correction receives changeCode as its reason.
                getCore().CorrectRegistration(registrationData.changeCode, cashierName, registrationData.organizationVATIN, registrationData.registrationNumber, (int)Atol.RegistrationData.taxationTypes, flags, registrationData.gamblingSign, registrationData.lotterySign, (int)registrationData.agentSign, _callback);
            } else {
                Log.i(TAG, "correct registration ffd 1.2");
                // The 1.2 correction receives regParamsChangeCode as its reason, not changeCode,
                // so both must be set for a 1.2 correction.
                getCore().CorrectRegistration1_2((int)registrationData.regParamsChangeCode, cashierName, registrationData.organizationVATIN, registrationData.registrationNumber, (int)Atol.RegistrationData.taxationTypes, flags, registrationData.gamblingSign, registrationData.lotterySign, registrationData.exciseSign, registrationData.marking, registrationData.lombard, registrationData.insurance, _callback);
            }

            // One Complete covers whichever of the four registration calls ran above.
            _callback.Complete();
            // The registration report is now the last document: keep its number, date and the count.
            registrationData.registrationsCount = getCore().FNGetRegistrationsMade(_callback);
            _callback.Complete();
            registrationData.documentNumber = getCore().FNGetLastFDNum(_callback);
            _callback.Complete();
            registrationData.dateTime = this.getDate(getCore().FNGetLastDocDateTime(_callback));
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "registration: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "registration: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Sends the host and then the port straight to the service, without touching registrationData.
     */
    public boolean setOfdSettings(String ofdAddr, int ofdPort) {
        Log.i(TAG, "setOfdSettings");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            getCore().SetOfdHost(ofdAddr, _callback);
            _callback.Complete();
            getCore().SetOfdPort(ofdPort, _callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "setOfdSettings: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "setOfdSettings: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Sets the cashier name and then closes fiscal mode; the name call is completed first, and a
     * failure there skips the close.
     */
    public boolean closeFs(String cashierName) {
        Log.i(TAG, "closeFs");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            getCore().SetUserName(cashierName, _callback);
            _callback.Complete();
            getCore().CloseFiscalMode(_callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "closeFs: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "closeFs: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * The cashier name and tab are joined with one space. For example, "Cashier" and "12" become
     * "Cashier 12", and an empty tab leaves a trailing space.
     */
    public boolean openShift(String cashierName, String cashierTab) {
        Log.i(TAG, "openShift");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            getCore().OpenDay(cashierName + " " + cashierTab, _callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "openShift: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "openShift: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Builds the name the same way as openShift and passes it to CloseDay.
     */
    public boolean closeShift(String cashierName, String cashierTab) {
        Log.i(TAG, "closeShift");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            getCore().CloseDay(cashierName + " " + cashierTab, _callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "closeShift: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "closeShift: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Sends the cashier name before PrintCalculationsReport, in the same order as xReport.
     */
    public boolean calcStateReport(String cashierName) {
        Log.i(TAG, "calcStateReport");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            getCore().SetUserName(cashierName, _callback);
            _callback.Complete();
            getCore().PrintCalculationsReport(_callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "calcStateReport: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "calcStateReport: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Records a cash deposit as a PayIn receipt. It opens the receipt, adds one item with quantity
     * "1" at the given sum, totals it, pays the same sum in cash, and closes it. The sum text is
     * passed unchanged to both the item and the payment.
     */
    public boolean cashIncome(String cashIncomeCashier, String cashIncomeSum) {
        Log.i(TAG, "cashIncome");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            getCore().SetUserName(cashIncomeCashier, _callback);
            _callback.Complete();
            getCore().OpenRec(RecType.PayIn.type, _callback);
            _callback.Complete();
            // The item and payment labels are fixed text printed on the receipt, not taken from
            // the caller.
            getCore().PrintRecItem("1", cashIncomeSum, "Внесено", "", _callback);
            _callback.Complete();
            getCore().PrintRecTotal(_callback);
            _callback.Complete();
            getCore().PrintRecItemPay(PayType.Cash.ordinal(), cashIncomeSum, "НАЛИЧНЫМИ", _callback);
            _callback.Complete();
            getCore().CloseRec(_callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "cashIncome: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "cashIncome: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Mirrors cashIncome with a PayOut receipt and its own fixed item label, so the cash paid
     * equals the item sum exactly.
     */
    public boolean cashOutcome(String cashOutcomeCashier, String cashOutcomeSum) {
        Log.i(TAG, "cashOutcome");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            getCore().SetUserName(cashOutcomeCashier, _callback);
            _callback.Complete();
            getCore().OpenRec(RecType.PayOut.type, _callback);
            _callback.Complete();
            getCore().PrintRecItem("1", cashOutcomeSum, "Изъято", "", _callback);
            _callback.Complete();
            getCore().PrintRecTotal(_callback);
            _callback.Complete();
            getCore().PrintRecItemPay(PayType.Cash.ordinal(), cashOutcomeSum, "НАЛИЧНЫМИ", _callback);
            _callback.Complete();
            getCore().CloseRec(_callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "cashOutcome: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "cashOutcome: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * These getters need a prior successful getLastDocumentData; before that they return
     * lastDocumentData's initial values.
     */
    public long getLastDocumentFd() {
        return lastDocumentData.documentNumber;
    }

    public String getLastDocumentFpd() {
        return lastDocumentData.fiscalSign;
    }

    /**
     * Divides milliseconds by 1000 to get whole seconds; 0 while no time has been read.
     */
    public long getLastDocumentDate() {
        return lastDocumentData.dateTime == null ? 0 : lastDocumentData.dateTime.getTime() / 1000L;
    }

    /**
     * Reads the last document's number, fiscal sign and time in that order. If a call throws, the
     * fields read before it keep their new values.
     */
    public boolean getLastDocumentData() {
        Log.i(TAG, "getLastDocumentData");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            lastDocumentData.documentNumber = getCore().FNGetLastFDNum(_callback);
            _callback.Complete();
            // String.valueOf turns whatever the service returns into decimal text, so
            // getLastDocumentFpd always returns a string.
            lastDocumentData.fiscalSign = String.valueOf(getCore().FNGetLastFiscalSign(_callback));
            _callback.Complete();
            // An unparseable time leaves dateTime null while the method still reports success.
            lastDocumentData.dateTime = this.getDate(getCore().FNGetLastDocDateTime(_callback));
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getLastDocumentData: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "getLastDocumentData: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Clears receipt-level data. It does not touch correctionData, so a pending correction still
     * applies to the next openPurchase.
     */
    public void resetPurchase() {
        purchase.reset();
    }

    /**
     * Buyer name and INN are sent only together, and only when the name is non-empty. Contacts are
     * sent later by closePurchase.
     */
    public void setPurchaseBuyersData(String buyersContacts, String buyersName, String buyersInn) {
        purchase.buyersContacts = buyersContacts;
        purchase.buyersName = buyersName;
        purchase.buyersInn = buyersInn;
    }

    /**
     * openPurchase joins these two with a space to form the user name sent to SetUserName.
     */
    public void setPurchaseCashier(String cashierName, String cashierTabNumber) {
        purchase.cashierName = cashierName;
        purchase.cashierTabNumber = cashierTabNumber;
    }

    public void setPurchaseTaxes(int taxes) {
        purchase.taxes = taxes;
    }

    /**
     * openPurchase passes type to OpenRec. It may first replace it with the correction variant,
     * and the replacement stays in purchase afterwards. isElectron is stored but not sent by any
     * method here.
     */
    public void setPurchaseType(int type, boolean isElectron) {
        purchase.type = type;
        purchase.isElectron = isElectron;
    }

    /**
     * Any value greater than AgentTag.None.value makes openPurchase send all the agent and
     * operator fields set below, even those never set.
     */
    public void setPurchaseAgentSign(int agentSign) {
        purchase.agentsSign = agentSign;
    }

    public void setPurchaseProviderTelNumber(String providerTelNumber) {
        purchase.providerTelNumber = providerTelNumber;
    }

    public void setPurchasePayingAgent(String operation, String telNumber) {
        purchase.payingAgentOperation = operation;
        purchase.payingAgentTelNumber = telNumber;
    }

    public void setPurchaseOperator(String address, String inn, String Name, String telNumber, String paymentsNumber) {
        purchase.operatorAddress = address;
        purchase.operatorInn = inn;
        purchase.operatorName = Name;
        purchase.operatorTelNumber = telNumber;
        purchase.operatorPaymentTelNumber = paymentsNumber;
    }

    /**
     * The value is sent only when the name is non-empty.
     */
    public void setPurchaseAddUserReq(String propertyName, String propertyValue) {
        purchase.addUserReqName = propertyName;
        purchase.addUserReqValue = propertyValue;
    }

    public void setPurchaseAddReq(String addPurchaseReq) {
        purchase.addPurchaseReq = addPurchaseReq;
    }

    public void setPurchaseCalculationPlace(String calculationPlace) {
        purchase.calculationPlace = calculationPlace;
    }

    public void setPurchaseRecSenderEmail(String recSenderEmail) {
        purchase.recSenderEmail = recSenderEmail;
    }

    /**
     * Clears the pending item; registerPosition does not clear it itself, so this is the way to
     * stop one item's tags reaching the next.
     */
    public void resetPosition() {
        position.reset();
    }

    public void setPositionIsCountable(boolean isCountable) {
        position.isCountable = isCountable;
    }

    public void setPositionMeasure(String measure) {
        position.measure = measure;
    }

    public void setPositionUnitOfMeasure(String uintOfMeasure) {
        position.uintOfMeasure = uintOfMeasure;
    }

    /**
     * unitPrice is later sent as String.valueOf(double), and quantity goes through quantityFormat
     * with three decimals.
     */
    public void setPositionMainParam(String name, double unitPrice, double quantity, int taxType) {
        position.name = name;
        position.unitPrice = unitPrice;
        position.quantity = quantity;
        position.taxType = taxType;
    }

    /**
     * Both signs are sent as decimal text through SetTagAttribute for every item, so their current
     * values always go out even when never set.
     */
    public void setPositionGoodsSign(int goodsSign) {
        position.goodsSign = goodsSign;
    }

    public void setPositionClcSign(int clcSign) {
        position.clcSign = clcSign;
    }

    public void setPositionProductCode(String productCode) {
        Log.d(TAG, "Product code [1162]: " + productCode);
        position.productCode = productCode;
    }

    /**
     * Replaces every literal "<GS>" marker with the U+001D group separator character, so text
     * entered with the marker reaches the service with the real separator. For example,
     * "01abc<GS>21xyz" becomes "01abc", U+001D, "21xyz".
     */
    public void setPositionProductCode_1163(String productCode) {
        Log.d(TAG, "Product code [1163]: " + productCode);
        position.productCode_1163 = productCode.replace("<GS>", "\u001D");
    }

    public void setPositionInfoDiscountSum(double infoDiscountSum)
    {
        position.infoDiscountSum = infoDiscountSum;
    }

    public void setPositionAgentSign(int agentSign) {
        position.agentSign = agentSign;
    }

    /**
     * Builds a new Agent on each call and replaces any earlier one. Once set, registerPosition
     * sends all seven fields, including empty or null ones.
     */
    public void setPositionAgentData(String operatorAddress, String operatorInn, String operatorName, String payingAgentOperation, String payingAgentTelNumber, String paymentOperatorTelNumber, String transferOperatorTelNumber) {
        Agent agent = new Agent();
        agent.operatorAddress = operatorAddress;
        agent.operatorInn = operatorInn;
        agent.operatorName = operatorName;
        agent.payingAgentOperation = payingAgentOperation;
        agent.payingAgentTelNumber = payingAgentTelNumber;
        agent.paymentOperatorTelNumber = paymentOperatorTelNumber;
        agent.transferOperatorTelNumber = transferOperatorTelNumber;
        position.agent = agent;
    }

    /**
     * Replaces the item's provider; once set, registerPosition sends phone, name and INN together.
     */
    public void setPositionProvidersData(String telNumber, String name, String inn) {
        Provider provider = new Provider();
        provider.telNumber = telNumber;
        provider.name = name;
        provider.inn = inn;
        position.provider = provider;
    }

    /**
     * Only a value above 0.0 makes registerPosition send the excise, origin country and
     * declaration number tags.
     */
    public void setExcise(double excise) {
        position.excise = excise;
    }

    public void setCountryOriginCode(String countryOriginCode) {
        position.countryOriginCode = countryOriginCode;
    }

    public void setPositionDeclarationNumber(String declarationNumber) {
        position.declarationNumber = declarationNumber;
    }

    public void setPositionAddReq(String addReq) {
        position.addReq = addReq;
    }

    public void setIndustryPropIdentifierFOIV(String industryPropIdentifierFOIV) {
        position.industryPropIdentifierFOIV = industryPropIdentifierFOIV;
    }

    public void setIndustryPropDocFoundationDate(String industryPropDocFoundationDate) {
        position.industryPropDocFoundationDate = industryPropDocFoundationDate;
    }

    public void setIndustryPropDocFoundationNumber(String industryPropDocFoundationNumber) {
        position.industryPropDocFoundationNumber = industryPropDocFoundationNumber;
    }

    public void setIndustryPropValue(String industryPropValue) {
        position.industryPropValue = industryPropValue;
    }

    /**
     * Sets every item tag first and then prints the item, so the tags are already in place when
     * PrintRecItem runs. Optional tags are skipped when empty. productCode, productCode_1163,
     * addReq, uintOfMeasure and industryPropIdentifierFOIV must not be null, because isEmpty is
     * called on them directly.
     */
    public boolean registerPosition(String SectionNum) {
        Log.i(TAG, "registerPosition");
        resetLastErrMsg();
        boolean result = false;

        try {
            if (!position.productCode.isEmpty()) {
                getCore().SetTagAttribute(Tag.CommodityCode.tag, position.productCode, _callback);
                _callback.Complete();
            }

            if (!position.productCode_1163.isEmpty()) {
                getCore().SetTagAttribute(Tag.MarkedCommodityCode.tag, position.productCode_1163, _callback);
                _callback.Complete();
            }

            if (!position.addReq.isEmpty()) {
                getCore().SetTagAttribute(Tag.CommodityAdditionalProp.tag, position.addReq, _callback);
                _callback.Complete();
            }

            // The measure tag is sent for every item, even when empty.
            getCore().SetTagAttribute(Tag.ItemUnit.tag, position.measure, _callback);
            _callback.Complete();
            if (!position.uintOfMeasure.isEmpty()) {
                getCore().SetTagAttribute(Tag.MeasurementUnit.tag, position.uintOfMeasure, _callback);
                _callback.Complete();
            }

            getCore().SetTagAttribute(Tag.ItemProperty.tag, Integer.toString(position.goodsSign), _callback);
            _callback.Complete();
            getCore().SetTagAttribute(Tag.PaymentProperty.tag, Integer.toString(position.clcSign), _callback);
            _callback.Complete();
            getCore().SetTagAttribute(Tag.AgentTagByCommodity.tag, Integer.toString(position.agentSign), _callback);
            _callback.Complete();
            // A null agent skips all seven transfer and payment-agent tags. Any non-null agent
            // sends all of them.
            if (position.agent != null) {
                getCore().SetTagAttribute(Tag.TransferOperatorAddress.tag, position.agent.operatorAddress, _callback);
                _callback.Complete();
                getCore().SetTagAttribute(Tag.TransferOperatorTaxId.tag, position.agent.operatorInn, _callback);
                _callback.Complete();
                getCore().SetTagAttribute(Tag.TransferOperatorName.tag, position.agent.operatorName, _callback);
                _callback.Complete();
                getCore().SetTagAttribute(Tag.PaymentAgentOperation.tag, position.agent.payingAgentOperation, _callback);
                _callback.Complete();
                getCore().SetTagAttribute(Tag.PaymentAgentTelNum.tag, position.agent.payingAgentTelNumber, _callback);
                _callback.Complete();
                getCore().SetTagAttribute(Tag.ProcessingOperatorTelNum.tag, position.agent.paymentOperatorTelNumber, _callback);
                _callback.Complete();
                getCore().SetTagAttribute(Tag.TransferOperatorTelNum.tag, position.agent.transferOperatorTelNumber, _callback);
                _callback.Complete();
            }

            if (position.provider != null) {
                getCore().SetTagAttribute(Tag.SupplierTelNum.tag, position.provider.telNumber, _callback);
                _callback.Complete();
                getCore().SetTagAttribute(Tag.SupplierName.tag, position.provider.name, _callback);
                _callback.Complete();
                getCore().SetTagAttribute(Tag.SupplierTaxId.tag, position.provider.inn, _callback);
                _callback.Complete();
            }

            // An excise of 0 or below skips the three customs tags, even when the country or
            // declaration number is set.
            if (position.excise > 0.0D) {
                getCore().SetTagAttribute(Tag.Excise.tag, String.valueOf(position.excise), _callback);
                _callback.Complete();
                getCore().SetTagAttribute(Tag.OriginCode.tag, position.countryOriginCode, _callback);
                _callback.Complete();
                getCore().SetTagAttribute(Tag.CustomsDeclNum.tag, position.declarationNumber, _callback);
                _callback.Complete();
            }

            // The four industry tags are tied to the FOIV identifier. Without it, date, number and
            // value are not sent even when set.
            if (!position.industryPropIdentifierFOIV.isEmpty()) {
                getCore().SetTagAttribute(Tag.GovExecutiveId.tag, position.industryPropIdentifierFOIV, _callback);
                _callback.Complete();
                getCore().SetTagAttribute(Tag.BasisDocDate.tag, position.industryPropDocFoundationDate, _callback);
                _callback.Complete();
                getCore().SetTagAttribute(Tag.BasisDocNum.tag, position.industryPropDocFoundationNumber, _callback);
                _callback.Complete();
                getCore().SetTagAttribute(Tag.BranchPropertyValue.tag, position.industryPropValue, _callback);
                _callback.Complete();
            }

            // Item taxes and tax display are set right before PrintRecItem, so they apply to this
            // item.
            getCore().SetItemTaxes(position.taxType, _callback);
            _callback.Complete();
            getCore().SetShowTaxes(true, _callback);
            _callback.Complete();
            // For example, a quantity of 0.25 goes out as "0.250".
            String quantity = quantityFormat.format(position.quantity);
            Log.i(TAG, "quantity: " + quantity);
            // String.valueOf gives Java's shortest double text. For example, 149.9 becomes
            // "149.9", while prices of 10^7 or more switch to exponent form such as "1.0E7".
            getCore().PrintRecItem(quantity, String.valueOf(position.unitPrice), position.name, SectionNum, _callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            setLastErrMsg(e.getMessage());
            Log.e(TAG, "registerPosition: Ops! " + getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "registerPosition: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Sends receipt-level settings before OpenRec, so they are in place when the receipt is
     * created. It sends the cashier, taxation, buyer, sender email, place, tax server address,
     * agent data and extra properties. When correctionData.docNum is set, it also swaps the
     * receipt type for its correction variant.
     */
    public boolean openPurchase() {
        Log.i(TAG, "openPurchase");
        resetLastErrMsg();
        boolean result = false;

        try {
            // The user name is the purchase cashier name and tab number joined with one space.
            getCore().SetUserName(purchase.cashierName + " " + purchase.cashierTabNumber, _callback);
            _callback.Complete();
            getCore().SetTaxationUsing(purchase.taxes, _callback);
            _callback.Complete();
            // The buyer INN goes out only together with a non-empty name; an INN with an empty
            // name is dropped.
            if (!purchase.buyersName.isEmpty()) {
                getCore().SetTagAttribute(Tag.Buyer.tag, purchase.buyersName, _callback);
                _callback.Complete();
                getCore().SetTagAttribute(Tag.BuyerTaxId.tag, purchase.buyersInn, _callback);
                _callback.Complete();
            }

            if (!purchase.recSenderEmail.isEmpty()) {
                getCore().SetSenderEmail(purchase.recSenderEmail, _callback);
                _callback.Complete();
            }

            if (!purchase.calculationPlace.isEmpty()) {
                getCore().SetTagAttribute(Tag.PhysicalAddress.tag, purchase.calculationPlace, _callback);
                _callback.Complete();
            }

            // The tax service address is a fixed value here. It is sent on every receipt and
            // overrides whatever registrationData.fnsUrl holds.
            getCore().SetFnsServerAddress("www.nalog.gov.ru", _callback);
            _callback.Complete();
            getCore().SetAgentTagUsing(purchase.agentsSign, _callback);
            _callback.Complete();
            // Agent operator and payment fields are sent as a group whenever agentsSign is above
            // None.value, whatever their individual values.
            if (purchase.agentsSign > AgentTag.None.value) {
                getCore().SetContractorTelNum(purchase.providerTelNumber, _callback);
                _callback.Complete();
                getCore().SetPaymentAgentOperation(purchase.payingAgentOperation, _callback);
                _callback.Complete();
                getCore().SetPaymentAgentTelNum(purchase.payingAgentTelNumber, _callback);
                _callback.Complete();
                getCore().SetTransferOperatorAddress(purchase.operatorAddress, _callback);
                _callback.Complete();
                getCore().SetTransferOperatorTaxId(purchase.operatorInn, _callback);
                _callback.Complete();
                getCore().SetTransferOperatorName(purchase.operatorName, _callback);
                _callback.Complete();
                getCore().SetTransferOperatorTelNum(purchase.operatorTelNumber, _callback);
                _callback.Complete();
                getCore().SetCommissionAgentTelNum(purchase.operatorPaymentTelNumber, _callback);
                _callback.Complete();
            }

            if (!purchase.addPurchaseReq.isEmpty()) {
                getCore().SetTagAttribute(Tag.ReceiptAdditionalProp.tag, purchase.addPurchaseReq, _callback);
                _callback.Complete();
            }

            if (!purchase.addUserReqName.isEmpty()) {
                getCore().SetTagAttribute(Tag.AdditionalPropName.tag, purchase.addUserReqName, _callback);
                _callback.Complete();
                getCore().SetTagAttribute(Tag.AdditionalPropValue.tag, purchase.addUserReqValue, _callback);
                _callback.Complete();
            }

            // While docNum is non-empty, each of the four base types becomes its correction type,
            // for example Sell becomes SellCorrection. Other types pass through unchanged. The new
            // type is written back into purchase.type, so it persists after this call.
            if (!correctionData.docNum.isEmpty()) {
                Log.d(TAG, "openPurchase correction ffd 1.2");
                if (RecType.getEnum(purchase.type).equals(RecType.Sell)) {
                    purchase.type = RecType.SellCorrection.type;
                } else if (RecType.getEnum(purchase.type).equals(RecType.Buy)) {
                    purchase.type = RecType.BuyCorrection.type;
                } else if (RecType.getEnum(purchase.type).equals(RecType.SellRefund)) {
                    purchase.type = RecType.SellRefundCorrection.type;
                } else if (RecType.getEnum(purchase.type).equals(RecType.BuyRefund)) {
                    purchase.type = RecType.BuyRefundCorrection.type;
                }
            }

            // OpenRec comes last, after every tag and setting above has been sent.
            getCore().OpenRec(purchase.type, _callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            setLastErrMsg(e.getMessage());
            Log.e(TAG, "openPurchase: Ops! " + getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "openPurchase: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Adds the correction item when needed, totals the receipt, then sends one payment per
     * positive sum. The order is cash, card, advance, credit, change, then other. Zero or negative
     * sums are skipped; the change amount changeSum is the exception.
     */
    public boolean registerPayments(double cashSum, double cardSum, double advanceSum, double creditSum, double otherSum, double changeSum) {
        Log.i(TAG, "registerPayments");
        resetLastErrMsg();
        boolean result = false;

        try {
            // Uses the same docNum test as openPurchase, so a correction receipt gets its reason,
            // date and number before the total is printed.
            if (!correctionData.docNum.isEmpty()) {
                Log.i(TAG, "registerPayments AddCorrectionRecItem1_1 corrReason: " + correctionData.corrReason + " docNum: " + correctionData.docNum + " docDate: " + correctionData.docDate);
                getCore().AddCorrectionRecItem1_1(correctionData.corrReason, correctionData.docDate, correctionData.docNum, _callback);
                _callback.Complete();
            }

            // Totals the receipt before any payment line is sent; all payments below follow this
            // total.
            getCore().PrintRecTotal(_callback);
            _callback.Complete();
            if (cashSum > 0.0D) {
                // Amounts go out as String.valueOf(double). For example, 500 becomes "500.0" and
                // 120.5 becomes "120.5".
                getCore().PrintRecItemPay(PayType.Cash.ordinal(), String.valueOf(cashSum), "НАЛИЧНЫМИ", _callback);
                _callback.Complete();
            }

            if (cardSum > 0.0D) {
                getCore().PrintRecItemPay(PayType.Card.ordinal(), String.valueOf(cardSum), "БЕЗНАЛИЧНЫМИ", _callback);
                _callback.Complete();
            }

            if (advanceSum > 0.0D) {
                getCore().PrintRecItemPay(PayType.Voucher.ordinal(), String.valueOf(advanceSum), "ПРЕДВАРИТЕЛЬНАЯ ОПЛАТА(АВАНС)", _callback);
                _callback.Complete();
            }

            if (creditSum > 0.0D) {
                getCore().PrintRecItemPay(PayType.Bank.ordinal(), String.valueOf(creditSum), "ПОСЛЕДУЮЩАЯ ОПЛАТА(КРЕДИТ)", _callback);
                _callback.Complete();
            }

            // Change is sent only when changeSum is negative, as a cash payment with the negative
            // amount. For example, -20.5 goes out as "-20.5" under the change label.
            if (changeSum < 0.0D) {
                getCore().PrintRecItemPay(PayType.Cash.ordinal(), String.valueOf(changeSum), "СДАЧА", _callback);
                _callback.Complete();
            }

            // Other payment forms are sent with PayType.Tare's ordinal.
            if (otherSum > 0.0D) {
                getCore().PrintRecItemPay(PayType.Tare.ordinal(), String.valueOf(otherSum), "ИНАЯ ФОРМА ОПЛАТЫ", _callback);
                _callback.Complete();
            }

            result = true;
        } catch (Exception e) {
            setLastErrMsg(e.getMessage());
            Log.e(TAG, "registerPayments: Ops! " + getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "registerPayments: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Sends the buyer's contact address only when it is non-null and non-empty, and always before
     * CloseRec, while the receipt is still open.
     */
    public boolean closePurchase() {
        Log.i(TAG, "closePurchase");
        resetLastErrMsg();
        boolean result = false;

        try {
            if (purchase.buyersContacts != null && !purchase.buyersContacts.isEmpty()) {
                getCore().SendClientAddress(purchase.buyersContacts, _callback);
                _callback.Complete();
            }

            getCore().CloseRec(_callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            setLastErrMsg(e.getMessage());
            Log.e(TAG, "closePurchase: Ops! " + getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "closePurchase: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * This method and the two after it return FfdVersion.FFD_1_0.version when the call fails. That
     * value looks the same as a real 1.0 answer, except through getLastErrMsg.
     */
    public int getKktFfdVersion() {
        Log.i(TAG, "getKktFfdVersion");
        resetLastErrMsg();
        boolean result = false;
        int ffdVersion = FfdVersion.FFD_1_0.version;

        try {
            ffdVersion = getCore().GetKktFfdVersion(_callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            setLastErrMsg(e.getMessage());
            Log.e(TAG, "getKktFfdVersion: Ops! " + getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "getKktFfdVersion: " + (result ? "success" : "failed!"));
        return ffdVersion;
    }

    public int getCurrentFfdVersion() {
        Log.i(TAG, "getCurrentFfdVersion");
        resetLastErrMsg();
        boolean result = false;
        int ffdVersion = FfdVersion.FFD_1_0.version;

        try {
            ffdVersion = getCore().GetCurrentFfdVersion(_callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            setLastErrMsg(e.getMessage());
            Log.e(TAG, "getCurrentFfdVersion: Ops! " + getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "getCurrentFfdVersion: " + (result ? "success" : "failed!"));
        return ffdVersion;
    }

    public int getMaxFsFfdVersion() {
        Log.i(TAG, "getMaxFsFfdVersion");
        resetLastErrMsg();
        boolean result = false;
        int ffdVersion = FfdVersion.FFD_1_0.version;

        try {
            ffdVersion = getCore().FNGetFnFfdVersion(_callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            setLastErrMsg(e.getMessage());
            Log.e(TAG, "getMaxFsFfdVersion: Ops! " + getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "getMaxFsFfdVersion: " + (result ? "success" : "failed!"));
        return ffdVersion;
    }

    /**
     * Returns an empty string on failure.
     */
    public String getOismHost() {
        Log.i(TAG, "getOismHost");
        resetLastErrMsg();
        boolean result = false;
        String host = "";

        try {
            host = getCore().GetOismHost(_callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            setLastErrMsg(e.getMessage());
            Log.e(TAG, "getOismHost: Ops! " + getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "getOismHost: " + (result ? "success" : "failed!"));
        return host;
    }

    /**
     * Returns -1 on failure, a value no real port has.
     */
    public int getOismPort() {
        Log.i(TAG, "getOismPort");
        resetLastErrMsg();
        boolean result = false;
        int port = -1;

        try {
            port = getCore().GetOismPort(_callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            setLastErrMsg(e.getMessage());
            Log.e(TAG, "getOismPort: Ops! " + getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "getOismPort: " + (result ? "success" : "failed!"));
        return port;
    }

    /**
     * Sends the host first; if that call throws, the port is not sent.
     */
    public boolean setOismSettings(String host, int port) {
        Log.i(TAG, "setOismSettings host: " + host + " port: " + port);
        resetLastErrMsg();
        boolean result = false;

        try {
            getCore().SetOismHost(host, _callback);
            _callback.Complete();
            getCore().SetOismPort(port, _callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            setLastErrMsg(e.getMessage());
            Log.e(TAG, "setOismSettings: Ops! " + getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "setOismSettings: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * This getter and the one below read values from the last sendMarkupCodeFnCheck and do not ask
     * the service.
     */
    public int getFsCheckCodeMarkStatus() {
        return fsCheckCodeMarkStatus;
    }

    public int getFsCheckCodeMarkFailureReason() {
        return fsCheckCodeMarkFailureReason;
    }

    /**
     * Sends the code for a check by the fiscal storage. The service is always given zeros for the
     * three numeric arguments. A result of two or more bytes sets the status and failure reason; a
     * shorter or null result leaves the status at 0 and the old reason.
     */
    public boolean sendMarkupCodeFnCheck(String code, int codeType, int offset91, int offset92) {
        Log.i(TAG, "sendMarkupCodeFnCheck code: " + code + "\ncodeType: " + codeType + "\noffset91: " + offset91 + "\noffset92: " + offset92);
        resetLastErrMsg();
        boolean result = false;
        fsCheckCodeMarkStatus = 0;

        try {
            byte[] processingResult = getCore().SendMarkupCodeFnCheck(code, 0, 0, 0, _callback);
            _callback.Complete();
            if (processingResult != null && processingResult.length >= 2) {
                // Java bytes are signed, so a byte above 127 becomes negative as an int; for
                // example, 0xFF gives -1.
                fsCheckCodeMarkStatus = processingResult[0];
                fsCheckCodeMarkFailureReason = processingResult[1];
                Log.i(TAG, "sendMarkupCodeFnCheck fsCheckCodeMarkStatus: " + fsCheckCodeMarkStatus + "\nfsCheckCodeMarkFailureReason: " + fsCheckCodeMarkFailureReason);
            }

            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "sendMarkupCodeFnCheck: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "sendMarkupCodeFnCheck: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Passes the counts as decimal text. The fraction is sent only when fractionalDenominator is
     * positive: numerator 1 and denominator 2 go out as "1" and "2", while a denominator of 0
     * sends two empty strings.
     */
    public boolean sendMarkupCodeOismCheck(int processingMode, int checkMode, long quantity, int measurementUnit, long fractionalNumerator, long fractionalDenominator) {
        Log.i(TAG, "sendMarkupCodeOismCheck\nprocessingMode: " + processingMode + "\nplannedStatus: " + checkMode + "\ncount: " + quantity + "\nmeasureUnit: " + measurementUnit + "\nnumeratorFraction: " + fractionalNumerator + "\ndenominatorFraction: " + fractionalDenominator);
        resetLastErrMsg();
        boolean result = false;

        try {
            getCore().SendMarkupCodeOismCheck(processingMode, checkMode, String.valueOf(quantity), String.valueOf(measurementUnit), fractionalDenominator > 0L ? String.valueOf(fractionalNumerator) : "", fractionalDenominator > 0L ? String.valueOf(fractionalDenominator) : "", _callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "sendMarkupCodeOismCheck: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "sendMarkupCodeOismCheck: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Resets oismResultData before asking, so the getOism* getters return -1 or empty defaults
     * rather than the previous result until OismResult delivers new values through _oismCallback.
     */
    public boolean getMarkupCodeOismResult() {
        Log.i(TAG, "getMarkupCodeOismResult");
        this.resetLastErrMsg();
        boolean result = false;
        oismResultData.reset();

        try {
            getCore().GetMarkupCodeOismResult(_callback, _oismCallback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "getMarkupCodeOismResult: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "getMarkupCodeOismResult: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Passes the caller's save flag straight to the service and reports whether the call
     * succeeded.
     */
    public boolean saveMarkupCodeCheckResult(boolean save) {
        Log.i(TAG, "saveMarkupCodeCheckResult isSave: " + save);
        resetLastErrMsg();
        boolean result = false;

        try {
            getCore().SaveMarkupCodeCheckResult(save, _callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "saveMarkupCodeCheckResult: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "saveMarkupCodeCheckResult: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Calls the service's FNResetDebug operation; it has nothing to do with the resetPurchase,
     * resetPosition or resetCorrectionData methods, which only clear local holders.
     */
    public boolean reset() {
        Log.i(TAG, "reset");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            getCore().FNResetDebug(_callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "reset: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "reset: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Calls SaveOptions on its own, without changing any setting first.
     */
    public boolean saveOptions() {
        Log.i(TAG, "saveOptions");
        this.resetLastErrMsg();
        boolean result = false;

        try {
            getCore().SaveOptions(_callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "saveOptions: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "saveOptions: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Sends the host first and the port second; a failure on the host skips the port.
     */
    public boolean setKeyServerSettings(String host, int port) {
        Log.i(TAG, "setKeyServerSettings host: " + host + " port: " + port);
        this.resetLastErrMsg();
        boolean result = false;

        try {
            getCore().SetKeyServerHost(host, _callback);
            _callback.Complete();
            getCore().SetKeyServerPort(port, _callback);
            _callback.Complete();
            result = true;
        } catch (Exception e) {
            this.setLastErrMsg(e.getMessage());
            Log.e(TAG, "setKeyServerSettings: Ops! " + this.getLastErrMsg());
            result = false;
        }

        Log.i(TAG, "setKeyServerSettings: " + (result ? "success" : "failed!"));
        return result;
    }

    /**
     * Plain holder for the marking-code check outcome. The constructor and reset put every field
     * into the "no result" state that the getOism* getters recognise.
     */
    private static final class OismResultData {
        int checkResult;
        int processingResultCodes;
        String requestDateTime;
        String processingMode;
        String codeType;
        String oismResponse;
        String commodityId;
        String queryResult;

        public OismResultData() {
            this.reset();
        }

        /**
         * The -1 codes and empty strings mark "no result yet". getOismResponse and
         * getOismQueryResult turn the empty strings into 0.
         */
        public void reset() {
            checkResult = -1;
            processingResultCodes = -1;
            requestDateTime = "";
            processingMode = "";
            codeType = "";
            oismResponse = "";
            commodityId = "";
            queryResult = "";
        }
    }

    /**
     * Correction receipt parameters, filled by the setCorrection*, setPaymentSums and addTax
     * setters. printPurchaseCorrection, openPurchase and registerPayments read them.
     */
    public static final class CorrectionData {
        public int corrType;
        public String cash;
        public String cashless;
        public String advance;
        public String credit;
        public String other;
        public int corrReason;
        public String docDate;
        public String docName;
        public String docNum;
        /**
         * The null initialisers are replaced at once by reset in the constructor, so both lists
         * are always non-null empty lists after construction.
         */
        public List<Integer> taxNums = null;
        public List<String> taxSums = null;

        public CorrectionData() {
            this.reset();
        }

        /**
         * Restores the defaults: a Buy operation type, the Independent correction reason ordinal
         * and empty strings. It allocates fresh tax lists, so a list obtained from the old object
         * no longer affects this one. The empty docNum is what turns correction mode off.
         */
        public void reset() {
            corrType = OperationType.Buy.type;
            cash = "";
            cashless = "";
            advance = "";
            credit = "";
            other = "";
            corrReason = CorrectionRecType.Independent.ordinal();
            docDate = "";
            docName = "";
            docNum = "";
            taxNums = new ArrayList<>();
            taxSums = new ArrayList<>();
        }
    }
}
