/*
 * Wraps one static fiscal-printer driver handle (IFptr) and turns each device operation into a
 * method that usually returns a boolean. Most device methods follow one pattern: check the handle,
 * set numbered params on it, call a single driver operation, and pass its int result to isSuccess.
 * On success, results are read from numbered params into static holder objects (fsData,
 * printerData, registrationData and others), and plain getters return those values. Nothing is
 * read from the device until connect has succeeded and the matching query has run; until then
 * getters return the -1, empty-string or false defaults. A receipt takes this order: the purchase
 * setters, openPurchase, then for each item the position setters and registerPosition, then
 * registerTotal and registerPayments, and finally closePurchase.
 */
package ru.cynelin.shawarma.atol;

import android.content.Context;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import ru.atol.drivers10.fptr.Fptr;
import ru.atol.drivers10.fptr.IFptr;

/**
 * Nearly all state lives in static fields, so separate instances share one connection and one set
 * of holders; only ffdVersions_ and the updateFnmKeys error fields belong to each instance.
 */
@SuppressWarnings("unused")
public class Atol {
    /**
     * Log tag made from the simple class name in brackets, so it reads "[Atol]".
     */
    private static final String TAG = "[" + Atol.class.getSimpleName() + "]";

    /**
     * Every driver call returns an int; isSuccess and connect treat zero as success and any other
     * value as failure, whose text getLastErrMsg can fetch.
     */
    private static final int OP_STATUS_SUCCESS = 0;
    /**
     * Null until connect and again after disconnect. Every device method checks it first and
     * returns false, 0, -1 or an empty string when it is null, so no driver call happens without a
     * connection.
     */
    private static IFptr fptr_ = null;
    /**
     * Filled by queryStatusFs (storage serial, version, type, state, flags and five warning
     * booleans) and by queryShiftStatus (the shift fields); -1 and empty strings mean not read
     * yet.
     */
    public static class FsData {
        public String fnSerial = "";
        public String fnVersion = "";
        public long fnType = -1;
        /**
         * The isFn... getters compare this with 0, 1, 3, 7 and 15; the -1 default matches none of
         * them, so all five are false before a successful queryStatusFs.
         */
        public long fnState = -1;
        public long fnFlags = -1;

        public boolean fnNeedReplacement = false;
        public boolean fnExhausted = false;
        public boolean fnMemoryOverflow = false;
        public boolean fnOfdTimeout = false;
        public boolean fnCriticalError = false;

        /**
         * isShiftOpened accepts 1 or 2 and isShift24h accepts only 2; the -1 default makes both
         * false.
         */
        public long shiftState = -1;
        public long shiftNumber = -1;
        /**
         * Null until queryShiftStatus succeeds; getOpenShiftDate dereferences it, so that query
         * must have succeeded first.
         */
        public Date shiftDateTime;
    }
    /**
     * Public and static, so callers and every instance see the same snapshot; each query
     * overwrites only its own fields and leaves the others as they were.
     */
    public static FsData fsData = new FsData();

    /**
     * Filled only by queryWiFiCfg; a failed query leaves the values from the last successful one,
     * or the empty and -1 defaults.
     */
    public static final class WiFiCfg {
        public String ip = "";
        public String mask = "";
        public String gateway = "";
        public long timeout = -1;
        public long port = -1;
        public boolean dhcp = false;
    }
    public static WiFiCfg wiFiCfg = new WiFiCfg();

    /**
     * Filled by queryStatusPurchase. isDocOpened treats any receiptType other than 0 as an open
     * document, so the -1 default reads as open until a query succeeds.
     */
    public static class PrinterData {
        public long receiptType = -1;
        public long receiptNumber = -1;
        public long documentNumber;
    }
    public static PrinterData printerData = new PrinterData();

    /**
     * Holds both the values that registration() sends and those that queryRegistrationData and
     * getLastRegistrationData read back; the Atol setters write into the shared registrationData
     * instance.
     */
    public static final class RegistrationData {
        public RegistrationData() {
            // taxationTypes is static, so constructing any RegistrationData resets the one shared
            // value to -1 for every holder.
            taxationTypes = -1;
            agentSign = -1;
            ffdVersion = -1;
            // registration sends changeCode only when ffdVersion is exactly 105.
            changeCode = 0;

            autoModeSign = false;
            offlineModeSign = false;
            encryptionSign = false;
            internetSign = false;
            serviceSign = false;
            bsoSign = false;
            lotterySign = false;
            gamblingSign = false;
            exciseSign = false;
            machineInstallationSign = false;

            fnsUrl = "";
            organizationAddress = "";
            organizationVATIN = "";
            organizationName = "";
            organizationEmail = "";
            paymentsAddress = "";
            registrationNumber = "";
            machineNumber = "";
            ofdVATIN = "";
            ofdName = "";
            ofdHost = "";
            ofdPort = 0;

            // documentNumber, registrationsCount and dateTime come only from
            // getLastRegistrationData; regParamsChangeCode is set by its setter and sent by
            // registration only when ffdVersion is 120 or more.
            documentNumber = -1;
            registrationsCount = -1;
            dateTime = null;
            regParamsChangeCode = -1;

            // These three are read and sent only when ffdVersion is at least 120, as params 65855,
            // 65857 and 65856.
            marking = false;
            lombard = false;
            insurance = false;
        }

        /**
         * Static, unlike its siblings: one value shared by all RegistrationData objects. The Atol
         * getters, the setter, queryRegistrationData and registration all reach it through the
         * class name rather than through registrationData.
         */
        public static long taxationTypes;
        public long agentSign;
        public long ffdVersion;
        public int changeCode;
        public boolean autoModeSign;
        public boolean offlineModeSign;
        public boolean encryptionSign;
        public boolean internetSign;
        public boolean serviceSign;
        public boolean bsoSign;
        public boolean lotterySign;
        public boolean gamblingSign;
        public boolean exciseSign;
        public boolean machineInstallationSign;
        public String fnsUrl;
        public String organizationAddress;
        public String organizationVATIN;
        public String organizationName;
        public String organizationEmail;
        public String paymentsAddress;
        public String registrationNumber;
        public String machineNumber;
        public String ofdVATIN;
        public String ofdName;
        public String ofdHost;
        public int ofdPort;
        public long documentNumber;
        public long registrationsCount;
        public Date dateTime;
        public long regParamsChangeCode;

        public boolean marking;
        public boolean lombard;
        public boolean insurance;
    }
    /**
     * The single holder behind every registration getter and setter; building it also runs the
     * constructor that resets the static taxationTypes.
     */
    public static RegistrationData registrationData = new RegistrationData(); // FIXME: Зачем использовать публичную переменную

    /**
     * Filled by getLastDocumentData; dateTime starts null, so getLastDocumentDate needs that call
     * to have succeeded first.
     */
    public static final class LastDocumentData {
        public long documentNumber = -1;
        public String fiscalSign = "";
        public Date dateTime;
    }
    public static LastDocumentData lastDocumentData = new LastDocumentData();

    /**
     * Header data for the next receipt, set through the setPurchase... methods and read by
     * openPurchase. The constructor and resetPurchase both run reset. reset leaves correctionDate
     * alone, but openPurchase reads it for types 1, 2, 4 and 5 only when correctionDocumentNumber
     * is non-empty, and reset clears that.
     */
    public static final class Purchase {
        public Purchase() {
            reset();
        }

        public void reset() {
            cashierName = "";
            cashierTabNumber = "";
            // -1 matches no case in openPurchase, so after a reset openPurchase returns false
            // until setPurchaseType picks 1, 2, 4, 5 or one of 7 to 10.
            type = -1;
            isElectron = false;
            buyersContacts = "";
            buyersName = "";
            buyersInn = "";
            recSenderEmail = "";
            taxes = -1;
            calculationPlace = "";
            // openPurchase sends the agent params only when agentsSign is greater than 0, so this
            // -1 skips them.
            agentsSign = -1;
            providerTelNumber = "";
            payingAgentOperation = "";
            payingAgentTelNumber = "";
            operatorAddress = "";
            operatorInn = "";
            operatorName = "";
            operatorTelNumber = "";
            operatorPaymentTelNumber = "";
            addPurchaseReq = "";
            addUserReqName = "";
            addUserReqValue = "";
            correctionType = -1;
            // A non-empty value here makes openPurchase turn types 1, 2, 4 and 5 into correction
            // types and send the correction date TLV.
            correctionDocumentNumber = "";
        }

        /**
         * Final and untouched by reset; openPurchase sends it as 1060 on every receipt of types 1,
         * 2, 4 and 5.
         */
        public final String fnsUrl = "www.nalog.gov.ru";
        public String cashierName;
        public String cashierTabNumber;
        /**
         * openPurchase can overwrite this with a correction type (7 to 10), and the new value
         * stays; a later openPurchase without setPurchaseType then takes the correction branch.
         */
        public int type;
        public boolean isElectron;
        public String buyersContacts;
        public String buyersName;
        public String buyersInn;
        public String recSenderEmail;
        public int taxes;
        public String calculationPlace;
        /**
         * This initializer runs before the constructor body, whose reset then sets -1, so a new
         * Purchase never holds 0 here.
         */
        public int agentsSign = 0;
        public String providerTelNumber;
        public String payingAgentOperation;
        public String payingAgentTelNumber;
        public String operatorAddress;
        public String operatorInn;
        public String operatorName;
        public String operatorTelNumber;
        public String operatorPaymentTelNumber;
        public String addPurchaseReq;
        public String addUserReqName;
        public String addUserReqValue;
        public int correctionType;
        public Date correctionDate;
        public String correctionDocumentNumber;
    }
    public static Purchase purchase = new Purchase();

    /**
     * One receipt line, filled by the setPosition... methods and sent by registerPosition. Setters
     * change only their own fields, so values not set again (agent and provider too) carry over to
     * the next item until resetPosition runs.
     */
    public static final class Position {
        public Position() {
            reset();
        }
        public void reset() {
            name = "";
            unitPrice = 0;
            quantity = 0;
            // Sent as 65569 unless setPositionMainParam replaces it.
            taxType = 6;
            totalPrice = 0;
            department = "";
            taxSum = 0;
            useOnlyTaxType = false;
            taxMode = 0;
            infoDiscountSum = 0;
            isCountable = true;
            productCode = "";
            // registerPosition uses productCode if it is non-empty, and otherwise productCode_1163
            // with its status and validation result. When both are empty and measure is empty,
            // measureCode is sent instead.
            productCode_1163 = "";
            productCodeStatus = -1;
            productCodeValidationResult = -1;
            // A positive value makes registerPosition and checkCodeMark send a
            // quantity/partialContent string; quantity 1.0 with partialContent 10 gives "1.0/10".
            partialContent = 0;
            addReq = "";
            measure = "";
            measureCode = 0;
            uintOfMeasure = "";
            goodsSign = 0;
            clcSign = 0;
            agentSign = 0;
            // Null agent or provider means registerPosition forms and sends no TLV for it.
            agent = null;
            provider = null;

            excise = 0;
            countryOriginCode = "";
            declarationNumber = "";

            industryPropIdentifierFOIV = "";
            industryPropDocFoundationDate = "";
            industryPropDocFoundationNumber = "";
            industryPropValue = "";
        }

        public String name;
        public double unitPrice;
        public double quantity;
        public int taxType;
        public double totalPrice;
        public String department;
        public double taxSum;
        public boolean useOnlyTaxType;
        public int taxMode;
        public double infoDiscountSum;
        public boolean isCountable;
        public String productCode;
        public String productCode_1163;
        public int productCodeStatus;
        public int productCodeValidationResult;
        public long partialContent;
        public String addReq;
        public String uintOfMeasure;
        public String measure;
        public int measureCode;
        public int goodsSign;
        public int clcSign;
        public int agentSign;
        public Agent agent;
        public Provider provider;
        public double excise;
        public String countryOriginCode;
        public String declarationNumber;

        public String industryPropIdentifierFOIV;
        public String industryPropDocFoundationDate;
        public String industryPropDocFoundationNumber;
        public String industryPropValue;
    }
    public static Position position = new Position();

    /**
     * Seven strings that registerPosition packs into the TLV it sends as 1223;
     * setPositionAgentData creates a new one on each call, replacing the previous one.
     */
    public static final class Agent {
        public String operatorAddress;
        public String operatorInn;
        public String operatorName;
        public String payingAgentOperation;
        public String payingAgentTelNumber;
        public String paymentOperatorTelNumber;
        public String transferOperatorTelNumber;
    }

    /**
     * Created by setPositionProvidersData and read by registerPosition only when position.provider
     * is non-null.
     */
    public static final class Provider {
        public String telNumber;
        public String name;
        public String inn;
    }

    /**
     * Converts the shift time from queryShiftStatus to epoch seconds by integer division of the
     * milliseconds, so 1700000000123 ms becomes 1700000000.
     */
    public long getOpenShiftDate() { return fsData.shiftDateTime.getTime() / 1000; }
    public String getWiFiIp() { return wiFiCfg.ip; }
    public String getWiFiMask() { return wiFiCfg.mask; }
    public String getWiFiGateway() { return wiFiCfg.gateway; }
    public long getWiFiTimeout() { return wiFiCfg.timeout; }
    public long getWiFiPort() { return wiFiCfg.port; }
    public boolean getWiFiDhcp() { return wiFiCfg.dhcp; }
    public String getFnSerial() { return fsData.fnSerial; }
    public String getFnVersion() { return fsData.fnVersion; }
    public long getFnType() { return fsData.fnType; }
    /**
     * Each compares fnState from the last queryStatusFs with one value; with the -1 default all
     * five return false.
     */
    public boolean isFnInitial() { return fsData.fnState == 0; }
    public boolean isFnConfigured() { return fsData.fnState == 1; }
    public boolean isFnFiscalMode() { return fsData.fnState == 3; }
    public boolean isFnPostFiscalMode() { return fsData.fnState == 7; }
    public boolean isFnAccessArchive() { return fsData.fnState == 15; }
    public boolean getFnNeedReplacement() { return fsData.fnNeedReplacement; }
    public boolean getFnExhausted() { return fsData.fnExhausted; }
    public boolean getFnMemoryOverflow() { return fsData.fnMemoryOverflow; }
    public boolean getFnOfdTimeout() { return fsData.fnOfdTimeout; }
    public boolean getFnCriticalError() { return fsData.fnCriticalError; }
    public boolean isShiftOpened() { return fsData.shiftState == 1 || fsData.shiftState == 2; }
    public boolean isShift24h() {
        return fsData.shiftState == 2;
    }
    /**
     * True for any receiptType except 0, including the -1 that remains when queryStatusPurchase
     * has not yet succeeded.
     */
    public boolean isDocOpened() { return printerData.receiptType != 0; }
    public long getPurchaseNumber() { return printerData.receiptNumber; }
    public long getDocumentNumber() { return printerData.documentNumber; }
    /**
     * Reads and writes the static field, so the value is shared with every RegistrationData and
     * with registration().
     */
    public long getTaxationTypes() { return RegistrationData.taxationTypes; }
    public void setTaxationTypes(long taxationTypes) { RegistrationData.taxationTypes = taxationTypes; }
    /**
     * Each test checks one bit of taxationTypes: 0x01, 0x02, 0x04, 0x10 and 0x20, with no getter
     * for 0x08. A value of 33 (0x21) makes only getIsOsn and getIsPatent true. The -1 default has
     * all bits set, so all five return true before a query or setter.
     */
    public boolean getIsOsn() { return (RegistrationData.taxationTypes & 0x01) == 1; }
    public boolean getIsUsnIncome() { return (RegistrationData.taxationTypes & 0x02) == 2; }
    public boolean getIsUsnIncomeOutcome() { return (RegistrationData.taxationTypes & 0x04) == 4; }
    public boolean getIsEsn() { return (RegistrationData.taxationTypes & 0x10) == 16; }
    public boolean getIsPatent() { return (RegistrationData.taxationTypes & 0x20) == 32; }
    public long getAgentSign() { return registrationData.agentSign; }
    public void setAgetSign(long agentSign) { registrationData.agentSign = agentSign; }
    /**
     * Any non-zero value counts, so the -1 default also reports an agent.
     */
    public boolean getIsAgent() { return registrationData.agentSign != 0; }
    /**
     * Bit tests on agentSign from 0x01 to 0x40; agentSign 5 (0x05) makes getIsBankPayingAgent and
     * getIsPayingAgent true and the rest false.
     */
    public boolean getIsBankPayingAgent() { return (registrationData.agentSign & 0x01) == 1; }
    public boolean getIsBankPayingSubAgent() { return (registrationData.agentSign & 0x02) == 2; }
    public boolean getIsPayingAgent() { return (registrationData.agentSign & 0x04) == 4; }
    public boolean getIsPayingSubAgent() { return (registrationData.agentSign & 0x08) == 8; }
    public boolean getIsAttorney() { return (registrationData.agentSign & 0x10) == 16; }
    public boolean getCommissionAgent() { return (registrationData.agentSign & 0x20) == 32; }
    public boolean getAnotherAgent() { return (registrationData.agentSign & 0x40) == 64; }
    public long getFfdVersion() { return registrationData.ffdVersion; }
    public void setFfdVersion(long ffdVersion) { registrationData.ffdVersion = ffdVersion; }
    /**
     * changeCode is sent by registration only when ffdVersion is exactly 105; other versions
     * ignore it.
     */
    public void setRegistrationChangeCode(int changeCode) { registrationData.changeCode = changeCode; }
    public boolean getAutoModeSign() { return registrationData.autoModeSign; }
    public void setAutoModeSign(boolean autoModeSign) { registrationData.autoModeSign = autoModeSign; }
    public boolean getOfflineModeSign() { return registrationData.offlineModeSign; }
    public void setOfflineModeSign(boolean offlineModeSign) { registrationData.offlineModeSign = offlineModeSign; }
    public boolean getEncryptionSign() { return registrationData.encryptionSign; }
    public void setEncryptionSign(boolean encryptionSign) { registrationData.encryptionSign = encryptionSign; }
    public boolean getInternetSign() { return registrationData.internetSign; }
    public void setInternetSign(boolean internetSign) { registrationData.internetSign = internetSign; }
    public boolean getServiceSign() { return registrationData.serviceSign; }
    public void setServiceSign(boolean serviceSign) { registrationData.serviceSign = serviceSign; }
    public boolean getBsoSign() { return registrationData.bsoSign; }
    public void setBsoSign(boolean bsoSign) { registrationData.bsoSign = bsoSign; }
    public boolean getLotterySign() { return registrationData.lotterySign; }
    public void setLotterySign(boolean lotterySign) { registrationData.lotterySign = lotterySign; }
    public boolean getGamblingSign() { return registrationData.gamblingSign; }
    public void setGamblingSign(boolean gamblingSign) { registrationData.gamblingSign = gamblingSign; }
    public boolean getExciseSign() { return registrationData.exciseSign; }
    public void setExciseSign(boolean exciseSign) { registrationData.exciseSign = exciseSign; }
    public boolean getMachineInstallationSign() { return registrationData.machineInstallationSign; }
    public void setMachineInstallationSign(boolean machineInstallationSign) { registrationData.machineInstallationSign = machineInstallationSign; }
    public String getFnsUrl() { return registrationData.fnsUrl; }
    public void setFnsUrl(String fnsUrl) { registrationData.fnsUrl = fnsUrl; }
    public String getOrganizationAddress() { return registrationData.organizationAddress; }
    public void setOrganizationAddress(String organizationAddress) { registrationData.organizationAddress = organizationAddress; }
    public String getOrganizationVATIN() { return registrationData.organizationVATIN; }
    public void setOrganizationVATIN(String organizationVATIN) { registrationData.organizationVATIN = organizationVATIN; }
    public String getOrganizationName() { return registrationData.organizationName; }
    public void setOrganizationName(String organizationName) { registrationData.organizationName = organizationName; }
    public String getOrganizationEmail() { return registrationData.organizationEmail; }
    public void setOrganizationEmail(String organizationEmail) { registrationData.organizationEmail = organizationEmail; }
    public String getPaymentsAddress() { return registrationData.paymentsAddress; }
    public void setPaymentsAddress(String paymentsAddress) { registrationData.paymentsAddress = paymentsAddress; }
    public String getRegistrationNumber() { return registrationData.registrationNumber; }
    public void setRegistrationNumber(String registrationNumber) { registrationData.registrationNumber = registrationNumber; }
    public String getMachineNumber() { return registrationData.machineNumber; }
    public void setMachineNumber(String machineNumber) { registrationData.machineNumber = machineNumber; }
    public String getOfdVATIN() { return registrationData.ofdVATIN; }
    public void setOfdVATIN(String ofdVATIN) { registrationData.ofdVATIN = ofdVATIN; }
    public String getOfdName() { return registrationData.ofdName; }
    public void setOfdName(String ofdName) { registrationData.ofdName = ofdName; }
    /**
     * These two return -1 until getLastRegistrationData succeeds.
     */
    public long getRegistrationFd() { return registrationData.documentNumber; }
    public long getRegistrationCount() { return registrationData.registrationsCount; }
    /**
     * Uses Date.toString on dateTime, which stays null until getLastRegistrationData succeeds.
     */
    public String getRegistrationDate() { return registrationData.dateTime.toString(); }

    /**
     * Marking, lombard and insurance reach the device only when ffdVersion is 120 or more at the
     * time registration runs.
     */
    public void setMarkingSign(boolean marking) {
        registrationData.marking = marking;
    }

    public boolean getMarkingSign() {
        return registrationData.marking;
    }

    public void setLombardSign(boolean lombard) {
        registrationData.lombard = lombard;
    }

    public boolean getLombardSign() {
        return registrationData.lombard;
    }

    public void setInsuranceSign(boolean insurance) {
        registrationData.insurance = insurance;
    }

    public boolean getInsuranceSign() {
        return registrationData.insurance;
    }

    /**
     * Sent as 1205 only for ffdVersion 120 or above; older versions use changeCode instead.
     */
    public void setRegParamsChangeCode(long regParamsChangeCode) {
        registrationData.regParamsChangeCode = regParamsChangeCode;
    }

    /**
     * Returns the driver's description of its last error, or an empty string when there is no
     * handle.
     */
    String getLastErrMsg() {
        return fptr_ != null ? fptr_.errorDescription() : "";
    }

    /**
     * Calls disconnect first, so any earlier handle is closed and destroyed before a new Fptr is
     * built from the Android context. The handle stays assigned even when setup fails; isConnected
     * then reports false through isOpened, and the next connect or disconnect cleans it up.
     */
    public boolean connect(Context context, String ipAddr, int ipPort) {
        disconnect();
        fptr_ = new Fptr(context);
        // TCP/IP connection settings for the driver
        String jsonSettings = String.format(
            "{\"%s\": %d, \"%s\": %d, \"%s\": \"%s\", \"%s\": %d}",
            "Model", 500,
            "Port", 2,
            "IPAddress", ipAddr,
            "IPPort", ipPort
        );
        // Short-circuit order means open runs only after setSettings returned 0; ipAddr is put
        // between quotes without escaping, and an ipPort of 5555 yields the entry "IPPort": 5555.
        return fptr_ != null && fptr_.setSettings(jsonSettings) == OP_STATUS_SUCCESS && fptr_.open() == OP_STATUS_SUCCESS;
    }

    /**
     * True only when a handle exists and the driver reports it open, so a handle from a failed
     * connect counts as disconnected.
     */
    public boolean isConnected() {
        return fptr_ != null && fptr_.isOpened();
    }

    /**
     * close runs before destroy; clearing the field turns every other method into a no-op, and a
     * second call does nothing.
     */
    public void disconnect() {
        if (fptr_ != null) {
            fptr_.close();
            fptr_.destroy();
            fptr_ = null;
        }
    }

    /**
     * Driver version text, or an empty string when there is no handle.
     */
    public String getVersion() {
        return fptr_ != null ? fptr_.version() : "";
    }

    /**
     * Sets 65546 and runs report(); the report methods differ only in that value: 5 here, 1 in
     * xReport, 0 in closeShift and 3 in calcStateReport. Unlike closeShift and calcStateReport,
     * this one does not call checkDocumentClosed.
     */
    public boolean techReport() {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65546, 5);
            status = isSuccess(fptr_.report());
        }
        return status;
    }

    public boolean xReport() {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65546, 1);
            status = isSuccess(fptr_.report());
        }
        return status;
    }

    /**
     * Runs fnQueryData with 65622 set to 2 and copies ten result params into fsData only on
     * success; a failure leaves fsData as it was.
     */
    public boolean queryStatusFs() {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65622, 2);
            status = isSuccess(fptr_.fnQueryData());
            if (status) {
                fsData.fnSerial = fptr_.getParamString(65559);
                fsData.fnVersion = fptr_.getParamString(65636);
                fsData.fnType = fptr_.getParamInt(65635);
                fsData.fnState = fptr_.getParamInt(65648);
                fsData.fnFlags = fptr_.getParamInt(65720);
                fsData.fnNeedReplacement = fptr_.getParamBool(65686);
                fsData.fnExhausted = fptr_.getParamBool(65687);
                fsData.fnMemoryOverflow = fptr_.getParamBool(65688);
                fsData.fnOfdTimeout = fptr_.getParamBool(65689);
                fsData.fnCriticalError = fptr_.getParamBool(65690);
            }
        }
        return status;
    }

    /**
     * queryData with 65587 set to 14 fills the three shift fields; getShiftNumber and
     * getOpenShiftDate read what it stored.
     */
    public boolean queryShiftStatus() {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65587, 14);
            status = isSuccess(fptr_.queryData());
            if (status) {
                fsData.shiftState = fptr_.getParamInt(65592);
                fsData.shiftNumber = fptr_.getParamInt(65599);
                fsData.shiftDateTime = fptr_.getParamDateTime(65590);
            }
        }
        return status;
    }

    public long getShiftNumber() {
        return fsData.shiftNumber;
    }

    /**
     * queryData with 65587 set to 15; the three results feed isDocOpened, getPurchaseNumber and
     * getDocumentNumber.
     */
    public boolean queryStatusPurchase() {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65587, 15);
            status = isSuccess(fptr_.queryData());
            if (status) {
                printerData.receiptType = fptr_.getParamInt(65545);
                printerData.receiptNumber = fptr_.getParamInt(65597);
                printerData.documentNumber = fptr_.getParamInt(65598);
            }
        }
        return status;
    }

    /**
     * queryData with 65587 set to 46 fills all six WiFiCfg fields at once, so they always come
     * from the same query.
     */
    public boolean queryWiFiCfg() {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65587, 46);
            status = isSuccess(fptr_.queryData());
            if (status) {
                wiFiCfg.ip = fptr_.getParamString(65778);
                wiFiCfg.mask = fptr_.getParamString(65779);
                wiFiCfg.gateway = fptr_.getParamString(65780);
                wiFiCfg.timeout = fptr_.getParamInt(65776);
                wiFiCfg.port = fptr_.getParamInt(65781);
                wiFiCfg.dhcp = fptr_.getParamBool(65777);
            }
        }
        return status;
    }

    /**
     * Reads 65559, the id queryStatusFs stores as fnSerial, but through queryData with 65587 set
     * to 16, and it stores nothing. status can be true only when fptr_ is non-null, so the ternary
     * never dereferences a null handle.
     */
    public String getSerialNumber() {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65587, 16);
            status = isSuccess(fptr_.queryData());
        }
        return status ? fptr_.getParamString(65559) : "";
    }

    /**
     * fnQueryData with 65622 set to 9 reads registration params back into registrationData under
     * the same numeric ids that registration() sends. A failed query leaves all fields unchanged.
     */
    public boolean queryRegistrationData() {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65622, 9);
            status = isSuccess(fptr_.fnQueryData());
            if (status) {
                // Written through the class name because the field is static.
                RegistrationData.taxationTypes = fptr_.getParamInt(1062);
                registrationData.agentSign = fptr_.getParamInt(1057);
                registrationData.ffdVersion = fptr_.getParamInt(1209);

                registrationData.machineInstallationSign = fptr_.getParamBool(1001);
                registrationData.offlineModeSign = fptr_.getParamBool(1002);
                registrationData.encryptionSign = fptr_.getParamBool(1056);
                registrationData.internetSign = fptr_.getParamBool(1108);
                registrationData.serviceSign = fptr_.getParamBool(1109);
                registrationData.bsoSign = fptr_.getParamBool(1110);
                registrationData.lotterySign = fptr_.getParamBool(1126);
                registrationData.gamblingSign = fptr_.getParamBool(1193);
                registrationData.exciseSign = fptr_.getParamBool(1207);
                registrationData.autoModeSign = fptr_.getParamBool(1221);
                // ffdVersion was assigned just above from 1209, so this check uses the version
                // being read; below 120 the three signs keep their previous values.
                if (registrationData.ffdVersion >= 120) {
                    registrationData.marking = fptr_.getParamBool(65855);
                    registrationData.lombard = fptr_.getParamBool(65857);
                    registrationData.insurance = fptr_.getParamBool(65856);
                }
                registrationData.fnsUrl = fptr_.getParamString(1060); // fnsUrl
                registrationData.organizationAddress = fptr_.getParamString(1009);
                registrationData.organizationVATIN = fptr_.getParamString(1018);
                registrationData.organizationName = fptr_.getParamString(1048);
                registrationData.organizationEmail = fptr_.getParamString(1117);
                registrationData.paymentsAddress = fptr_.getParamString(1187);
                registrationData.registrationNumber = fptr_.getParamString(1037);
                registrationData.machineNumber = fptr_.getParamString(1036);
                registrationData.ofdVATIN = fptr_.getParamString(1017);
                registrationData.ofdName = fptr_.getParamString(1046);
            }
        }
        return status;
    }

    /**
     * Returns 0 both with no handle and on a failed query, so 0 alone does not show that the query
     * worked.
     */
    public double getCashInDrawer() {
        double sum = 0;
        if (fptr_ != null) {
            fptr_.setParam(65587, 1);
            if (isSuccess(fptr_.queryData()))
                sum = fptr_.getParamDouble(65613);
        }
        return sum;
    }

    /**
     * Date.toString of param 65590 after fnQueryData with 65622 set to 8; an empty string on
     * failure.
     */
    public String getFsDateValidBefore() {
        String dateTime = "";
        if (fptr_ != null) {
            fptr_.setParam(65622, 8);
            if (isSuccess(fptr_.fnQueryData()))
                dateTime = fptr_.getParamDateTime(65590).toString();
        }
        return dateTime;
    }

    /**
     * Pushes every registrationData field to the driver, then runs fnOperation and, only if that
     * succeeds, checkDocumentClosed. 65647 gets 2 when the last queryStatusFs saw fnState 3, and 0
     * otherwise, including the unqueried -1.
     */
    public boolean registration() {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65647, isFnFiscalMode() ? 2 : 0);
            // In offline mode fnsUrl and, below, organizationEmail are sent empty instead of their
            // stored values.
            fptr_.setParam(1060, registrationData.offlineModeSign ? "" : registrationData.fnsUrl);
            fptr_.setParam(1009, registrationData.organizationAddress); // organizationAddress
            fptr_.setParam(1018, registrationData.organizationVATIN); // organizationVATIN
            fptr_.setParam(1048, registrationData.organizationName); // organizationName
            fptr_.setParam(1062, RegistrationData.taxationTypes); // taxationTypes
            fptr_.setParam(1117, registrationData.offlineModeSign ? "" : registrationData.organizationEmail); // organizationEmail
            fptr_.setParam(1057, registrationData.agentSign); // agentSign
            fptr_.setParam(1187, registrationData.paymentsAddress); // paymentsAddress
            fptr_.setParam(1037, registrationData.registrationNumber); // registrationNumber
            fptr_.setParam(1209, registrationData.ffdVersion); // ffdVersion

            // 105 takes changeCode and 120 or more takes the four newer params, so no version
            // sends both.
            if (registrationData.ffdVersion == 105) {
                fptr_.setParam(1101, registrationData.changeCode); // changeCode
            }

            if (registrationData.ffdVersion >= 120) {
                fptr_.setParam(1205, registrationData.regParamsChangeCode); // regParamsChangeCode
                fptr_.setParam(65855, registrationData.marking); // marking
                fptr_.setParam(65857, registrationData.lombard); // lombard
                fptr_.setParam(65856, registrationData.insurance); // insurance
            }

            fptr_.setParam(1001, registrationData.machineInstallationSign); // machineInstallationSign
            fptr_.setParam(1036, registrationData.machineNumber); // machineNumber
            fptr_.setParam(1002, registrationData.offlineModeSign); // offlineModeSign
            fptr_.setParam(1056, registrationData.encryptionSign); // encryptionSign
            fptr_.setParam(1108, registrationData.internetSign); // internetSign
            fptr_.setParam(1109, registrationData.serviceSign); // serviceSign
            fptr_.setParam(1110, registrationData.bsoSign); // bsoSign
            fptr_.setParam(1126, registrationData.lotterySign); // lotterySign
            fptr_.setParam(1193, registrationData.gamblingSign); // gamblingSign
            fptr_.setParam(1207, registrationData.exciseSign); // exciseSign
            fptr_.setParam(1221, registrationData.autoModeSign); // autoModeSign

            // In offline mode a fixed string of twelve zeros replaces the stored ofdVATIN.
            fptr_.setParam(1017, registrationData.offlineModeSign ? "000000000000" : registrationData.ofdVATIN); // ofdVATIN
            fptr_.setParam(1046, registrationData.ofdName); // ofdName

            // Success requires fnOperation and checkDocumentClosed to both return 0; a failure in
            // the first skips the second.
            status = isSuccess(fptr_.fnOperation());

            if (status)
                status = isSuccess(fptr_.checkDocumentClosed());
        }
        return status;
    }

    /**
     * fnQueryData with 65622 set to 3 fills the three fields behind getRegistrationFd,
     * getRegistrationCount and getRegistrationDate.
     */
    public boolean getLastRegistrationData() {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65622, 3);
            status = isSuccess(fptr_.fnQueryData());
            if (status) {
                registrationData.documentNumber = fptr_.getParamInt(65598);
                registrationData.registrationsCount = fptr_.getParamInt(65638);
                registrationData.dateTime = fptr_.getParamDateTime(65590);
            }
        }
        return status;
    }

    public long getLastDocumentFd() {
        return lastDocumentData.documentNumber;
    }

    public String getLastDocumentFpd() {
        return lastDocumentData.fiscalSign;
    }

    /**
     * Epoch seconds from milliseconds by integer division; dateTime is null until
     * getLastDocumentData succeeds.
     */
    public long getLastDocumentDate() {
        return lastDocumentData.dateTime.getTime()/1000;
    }

    /**
     * fnQueryData with 65622 set to 5 fills lastDocumentData: the number from 65598, the sign text
     * from 65626 and the time from 65590.
     */
    public boolean getLastDocumentData() {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65622, 5);
            status = isSuccess(fptr_.fnQueryData());
            if (status) {
                lastDocumentData.documentNumber = fptr_.getParamInt(65598);
                lastDocumentData.fiscalSign = fptr_.getParamString(65626);
                lastDocumentData.dateTime = fptr_.getParamDateTime(65590);
            }
        }
        return status;
    }

    /**
     * In each setting method, 65650 names the setting and 65651 carries its value. The address
     * goes to 273 and, only if that write succeeds, the port to 274; commitSettings runs only
     * after both succeed. getOfdAddress and getOfdPort read the same ids back.
     */
    public boolean setOfdSettings(String address, int port) {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65650, 273);
            fptr_.setParam(65651, address);
            status = isSuccess(fptr_.writeDeviceSetting());
            if (status) {
                fptr_.setParam(65650, 274);
                fptr_.setParam(65651, port);
                status = isSuccess(fptr_.writeDeviceSetting());
            }

            if (status)
                status = isSuccess(fptr_.commitSettings());
        }
        return status;
    }

    /**
     * Writes setting 50 and commits; getDefaultSnoSettings reads the same id.
     */
    public boolean setDefaultSnoSettings(int sno) {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65650, 50);
            fptr_.setParam(65651, sno);
            status = isSuccess(fptr_.writeDeviceSetting());
            if (status)
                status = isSuccess(fptr_.commitSettings());
        }
        return status;
    }

    /**
     * Returns 0 when there is no handle or the read fails, which looks the same as a stored 0.
     */
    public int getDefaultSnoSettings() {
        if (fptr_ != null) {
            fptr_.setParam(65650, 50);
            if (isSuccess(fptr_.readDeviceSetting()))
                return (int)fptr_.getParamInt(65651);
        }
        return 0;
    }

    /**
     * Settings 1000 and 1001 hold the OISM host and port, and 1002 and 1003 the OKP host and port.
     * Each setter writes and then commits only on success; each getter returns an empty string or
     * -1 when it cannot read.
     */
    public boolean setHostOISM(String ip) {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65650, 1000);
            fptr_.setParam(65651, ip);
            status = isSuccess(fptr_.writeDeviceSetting());
            if (status)
                status = isSuccess(fptr_.commitSettings());
        }

        return status;
    }

    public String getHostOISM() {
        if (fptr_ != null) {
            fptr_.setParam(65650, 1000);
            if (isSuccess(fptr_.readDeviceSetting()))
                return fptr_.getParamString(65651);
        }

        return "";
    }

    public boolean setPortOISM(int port) {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65650, 1001);
            fptr_.setParam(65651, port);
            status = isSuccess(fptr_.writeDeviceSetting());
            if (status)
                status = isSuccess(fptr_.commitSettings());
        }

        return status;
    }

    /**
     * The long param is cast to int; -1 means there is no handle or the read failed.
     */
    public int getPortOISM() {
        if (fptr_ != null) {
            fptr_.setParam(65650, 1001);
            if (isSuccess(fptr_.readDeviceSetting()))
                return (int)fptr_.getParamInt(65651);
        }

        return -1;
    }

    public boolean setHostOKP(String ip) {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65650, 1002);
            fptr_.setParam(65651, ip);
            status = isSuccess(fptr_.writeDeviceSetting());
            if (status)
                status = isSuccess(fptr_.commitSettings());
        }

        return status;
    }

    public String getHostOKP() {
        if (fptr_ != null) {
            fptr_.setParam(65650, 1002);
            if (isSuccess(fptr_.readDeviceSetting()))
                return fptr_.getParamString(65651);
        }

        return "";
    }

    public boolean setPortOKP(int port) {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65650, 1003);
            fptr_.setParam(65651, port);
            status = isSuccess(fptr_.writeDeviceSetting());
            if (status)
                status = isSuccess(fptr_.commitSettings());
        }

        return status;
    }

    public int getPortOKP() {
        if (fptr_ != null) {
            fptr_.setParam(65650, 1003);
            if (isSuccess(fptr_.readDeviceSetting()))
                return (int)fptr_.getParamInt(65651);
        }

        return -1;
    }

    /**
     * Names the setting with a string instead of a numeric id; the boolean goes in 65651 as with
     * the numeric settings.
     */
    public boolean setValidateMarkWithFnmOnly(boolean flag) {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65650, "ValidateMarksWithFnmOnly");
            fptr_.setParam(65651, flag);
            status = isSuccess(fptr_.writeDeviceSetting());
            if (status)
                status = isSuccess(fptr_.commitSettings());
        }

        return status;
    }

    /**
     * fnQueryData with 65622 set to 0 and 65623 set to 1117 reads one stored value back from
     * 65624; 1117 is the id registration sends organizationEmail under.
     */
    public String getRecSenderEmail() {
        if (fptr_ != null) {
            fptr_.setParam(65622, 0);
            fptr_.setParam(65623, 1117);
            if (isSuccess(fptr_.fnQueryData()))
                return fptr_.getParamString(65624);
        }

        return "";
    }

    public String getOfdAddress() {
        if (fptr_ != null) {
            fptr_.setParam(65650, 273);
            if (isSuccess(fptr_.readDeviceSetting()))
                return fptr_.getParamString(65651);
        }
        return "";
    }

    /**
     * Reads setting 274, the one setOfdSettings writes the port to; -1 when it cannot read.
     */
    public int getOfdPort() {
        if (fptr_ != null) {
            fptr_.setParam(65650, 274);
            if (isSuccess(fptr_.readDeviceSetting()))
                return (int)fptr_.getParamInt(65651);
        }
        return -1;
    }

    /**
     * The cashier name (1021) and tab number (1203) must log in before openShift, and
     * checkDocumentClosed follows; each step runs only if the previous one returned 0.
     */
    public boolean openShift(String inCashierName, String inCashierTabNumber) {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(1021, inCashierName);
            fptr_.setParam(1203, inCashierTabNumber);
            status = isSuccess(fptr_.operatorLogin());

            if (status) {
                status = isSuccess(fptr_.openShift());
                if (status)
                    status = isSuccess(fptr_.checkDocumentClosed());
            }
        }
        return status;
    }

    /**
     * Logs in like openShift, then closes through report() with 65546 set to 0 instead of a
     * dedicated close call.
     */
    public boolean closeShift(String inCashierName, String inCashierTabNumber) {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(1021, inCashierName);
            fptr_.setParam(1203, inCashierTabNumber);
            status = isSuccess(fptr_.operatorLogin());

            if (status) {
                // A failed report returns false without calling checkDocumentClosed.
                fptr_.setParam(65546, 0);
                if (isSuccess(fptr_.report())) {
                    status = isSuccess(fptr_.checkDocumentClosed());
                } else {
                    status = false;
                }
            }
        }
        return status;
    }

    /**
     * cashIncome and cashOutcome both pass the amount in 65613 and return the driver result with
     * no further check.
     */
    public boolean cashIncome(double sum) {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65613, sum);
            status = isSuccess(fptr_.cashIncome());
        }
        return status;
    }

    public boolean cashOutcome(double sum) {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65613, sum);
            status = isSuccess(fptr_.cashOutcome());
        }
        return status;
    }

    /**
     * report() with 65546 set to 3, confirmed by checkDocumentClosed; no operator login comes
     * first.
     */
    public boolean calcStateReport() {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65546, 3);
            if (isSuccess(fptr_.report())) {
                status = isSuccess(fptr_.checkDocumentClosed());
            }
        }
        return status;
    }

    /**
     * Restores the purchase defaults, including type -1, which makes openPurchase fail until
     * setPurchaseType runs again.
     */
    public void resetPurchase() {
        purchase.reset();
    }

    public void setPurchaseCashier(String inCashierName, String inCashierTabNumber) {
        purchase.cashierName = inCashierName;
        purchase.cashierTabNumber = inCashierTabNumber;
    }

    public void setPurchaseType(int inType, boolean inIsElectron) {
        purchase.type = inType;
        purchase.isElectron = inIsElectron;
    }

    public void setPurchaseBuyersData(String inBuyersContacts, String inBuyersName, String inBuyersInn) {
        purchase.buyersContacts = inBuyersContacts;
        purchase.buyersName = inBuyersName;
        purchase.buyersInn = inBuyersInn;
    }

    public void setPurchaseRecSenderEmail(String inRecSenderEmail) {
        purchase.recSenderEmail = inRecSenderEmail;
    }

    public void setPurchaseTaxes(int inTaxes) {
        purchase.taxes = inTaxes;
    }

    public void setPurchaseCalculationPlace(String inCalculationPlace) {
        purchase.calculationPlace = inCalculationPlace;
    }

    public void setPurchaseAgentSign(int inAgentsSign) {
        purchase.agentsSign = inAgentsSign;
    }

    public void setPurchaseProviderTelNumber(String inProviderTelNumber) {
        purchase.providerTelNumber = inProviderTelNumber;
    }

    public void setPurchasePayingAgent(String inPayingAgentOperation, String inPayingAgentTelNumber) {
        purchase.payingAgentOperation = inPayingAgentOperation;
        purchase.payingAgentTelNumber = inPayingAgentTelNumber;
    }

    public void setPurchaseOperator(String inOperatorAddress, String inOperatorInn, String inOperatorName, String inOperatorTelNumber, String inOperatorPaymentTelNumber) {
        purchase.operatorAddress = inOperatorAddress;
        purchase.operatorInn = inOperatorInn;
        purchase.operatorName = inOperatorName;
        purchase.operatorTelNumber = inOperatorTelNumber;
        purchase.operatorPaymentTelNumber = inOperatorPaymentTelNumber;
    }

    public void setPurchaseAddReq(String inAddPurchaseReq) {
        purchase.addPurchaseReq = inAddPurchaseReq;
    }

    public void setPurchaseAddUserReq(String inAddUserReqName, String inAddUserReqValue) {
        purchase.addUserReqName = inAddUserReqName;
        purchase.addUserReqValue = inAddUserReqValue;
    }

    /**
     * Calendar.set(year, month, day) takes the zero-based Calendar month, so inMonth 2 gives
     * March. Hour, minute, second and millisecond stay those of the current moment.
     */
    public void setCorrectionData(int inCorrectionType, String inCorrectionDocumentNumber, int inDay, int inMonth, int inYear) {
        purchase.correctionType = inCorrectionType;

        Calendar calendar = Calendar.getInstance();
        calendar.set(inYear, inMonth, inDay);
        purchase.correctionDate = calendar.getTime();

        purchase.correctionDocumentNumber = inCorrectionDocumentNumber;
    }

    /**
     * Passes the tax type in 65569 and the sum in 65570 and runs receiptTax; registerPosition uses
     * the same two ids for each item.
     */
    public boolean registerPurchaseTax(double inTaxSum, int inTaxType) {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65569, inTaxType);
            fptr_.setParam(65570, inTaxSum);
            status = isSuccess(fptr_.receiptTax());
        }
        return status;
    }

    /**
     * Types 1, 2, 4 and 5 log the cashier in and then send optional header params only when their
     * fields are non-empty or positive. Types 7 to 10 skip the login and send only the correction
     * data and taxes. Any other type, including the reset default -1, opens nothing and returns
     * false.
     */
    public boolean openPurchase() {
        boolean status = false;
        if (fptr_ != null && purchase != null) {
            switch (purchase.type) {
                case 1:
                case 2:
                case 4:
                case 5:
                    fptr_.setParam(1021, purchase.cashierName);
                    fptr_.setParam(1203, purchase.cashierTabNumber);
                    // The rest of the header is sent, and openReceipt called, only when this login
                    // returns 0.
                    status = isSuccess(fptr_.operatorLogin());

                    if (status) {
                        // The user requisite name and value are packed into a TLV, which is sent
                        // as 1084. It is formed first, so no other tag param mixes into it. Nothing
                        // is sent when the name is empty, even if a value is set.
                        byte[] addReqTlv = null;
                        if (!purchase.addUserReqName.isEmpty()) {
                            fptr_.setParam(1085, purchase.addUserReqName);
                            fptr_.setParam(1086, purchase.addUserReqValue);
                            fptr_.utilFormTlv();
                            addReqTlv = fptr_.getParamByteArray(65624);
                        }

                        // The correction date and document number are packed into a TLV read from
                        // 65624 and later sent as 1174.
                        if (!purchase.correctionDocumentNumber.isEmpty()) { // Коррекция
                            fptr_.setParam(1178, purchase.correctionDate);
                            fptr_.setParam(1179, purchase.correctionDocumentNumber);
                            fptr_.utilFormTlv();
                            byte[] dateTlv = fptr_.getParamByteArray(65624);

                            // switch to the matching correction receipt type
                            switch (purchase.type) {
                                case 4:
                                    // Maps each sale type to its correction type: 4 becomes 9, 5
                                    // becomes 10, 2 becomes 8, and 1, the only other type that
                                    // reaches here, becomes 7. The new type stays in
                                    // purchase.type.
                                    purchase.type = 9;
                                    break;
                                case 5:
                                    purchase.type = 10;
                                    break;
                                case 2:
                                    purchase.type = 8;
                                    break;
                                default:
                                    purchase.type = 7;
                            }

                            fptr_.setParam(65545, purchase.type);
                            fptr_.setParam(1173, purchase.correctionType);
                            fptr_.setParam(1174, dateTlv);
                        }
                        else {
                            fptr_.setParam(65545, purchase.type);
                        }

                        // buyersInn is sent only together with a non-empty buyersName, so an INN
                        // without a name is dropped.
                        if (!purchase.buyersName.isEmpty()) {
                            fptr_.setParam(1227, purchase.buyersName);
                            fptr_.setParam(1228, purchase.buyersInn);
                        }

                        if (!purchase.recSenderEmail.isEmpty())
                            fptr_.setParam(1117, purchase.recSenderEmail);

                        // taxes is always sent, even when it is still the reset value -1.
                        fptr_.setParam(1055, purchase.taxes);

                        if (!purchase.calculationPlace.isEmpty())
                            fptr_.setParam(1187, purchase.calculationPlace);

                        fptr_.setParam(1060, purchase.fnsUrl);

                        // All nine agent and operator params are sent together, empty strings
                        // included, once agentsSign is positive.
                        if (purchase.agentsSign > 0) {
                            fptr_.setParam(1057, purchase.agentsSign);
                            fptr_.setParam(1171, purchase.providerTelNumber);
                            fptr_.setParam(1044, purchase.payingAgentOperation);
                            fptr_.setParam(1073, purchase.payingAgentTelNumber);
                            fptr_.setParam(1005, purchase.operatorAddress);
                            fptr_.setParam(1016, purchase.operatorInn);
                            fptr_.setParam(1026, purchase.operatorName);
                            fptr_.setParam(1075, purchase.operatorTelNumber);
                            fptr_.setParam(1074, purchase.operatorPaymentTelNumber);
                        }

                        if (!purchase.addPurchaseReq.isEmpty())
                            fptr_.setParam(1192,purchase.addPurchaseReq);

                        if (addReqTlv != null)
                            fptr_.setParam(1084, addReqTlv);

                        // buyersContacts is sent even when empty, and 65572 carries the isElectron
                        // flag.
                        fptr_.setParam(1008, purchase.buyersContacts);
                        fptr_.setParam(65572, purchase.isElectron);

                        status = isSuccess(fptr_.openReceipt());
                    }
                    break;
                // The correction types need no login and send no buyer, agent or email data. There
                // is no default case, so unlisted types leave status false.
                case 7:
                case 8:
                case 9:
                case 10:
                    // correction receipts
                    fptr_.setParam(1178, purchase.correctionDate);
                    fptr_.setParam(1179, purchase.correctionDocumentNumber);
                    fptr_.utilFormTlv();
                    byte[] dateTlv = fptr_.getParamByteArray(65624);

                    fptr_.setParam(65545, purchase.type);
                    fptr_.setParam(1173, purchase.correctionType);
                    fptr_.setParam(1174, dateTlv);

                    fptr_.setParam(1055, purchase.taxes);
                    status = isSuccess(fptr_.openReceipt());
            }
        }
        return status;
    }

    /**
     * Runs cancelReceipt with no params; false with no handle.
     */
    public boolean cancelPurchase() {
        boolean status = false;
        if (fptr_ != null) {
            status = isSuccess(fptr_.cancelReceipt());
        }
        return status;
    }

    public void resetPosition() {
        position.reset();
    }

    /**
     * These four are always sent by registerPosition, unlike the optional fields, which are
     * skipped when empty or zero.
     */
    public void setPositionMainParam(String inName, double inUnitPrice, double inQuantity, int inTaxType) {
        position.name = inName;
        position.unitPrice = inUnitPrice;
        position.quantity = inQuantity;
        position.taxType = inTaxType;
    }

    public void setPositionTotalPrice(double inTotalPrice) {
        position.totalPrice = inTotalPrice;
    }

    public void setPositionDepartment(String inDepartment) {
        position.department = inDepartment;
    }

    public void setPositionTaxSum(double inTaxSum) {
        position.taxSum = inTaxSum;
    }

    public void setPositionUseOnlyTaxType(boolean inUseOnlyTaxType) {
        position.useOnlyTaxType = inUseOnlyTaxType;
    }

    public void setPositionTaxMode(int inTaxMode) {
        position.taxMode = inTaxMode;
    }

    public void setPositionInfoDiscountSum(double inInfoDiscountSum) {
        position.infoDiscountSum = inInfoDiscountSum;
    }

    public void setPositionIsCountable(boolean inIsCountable) {
        position.isCountable = inIsCountable;
    }

    public void setPositionProductCode(String inProductCode) {
        position.productCode = inProductCode;
    }

    /**
     * Logs the raw code, then replaces every literal "<GS>" with the group separator character
     * U+001D, the same substitution checkCodeMark applies.
     */
    public void setPositionProductCode_1163(String inProductCode) {
        Log.d(TAG, "Product code [1163]: " + inProductCode);
        position.productCode_1163 = inProductCode.replace("<GS>","\u001d");
    }

    public void setPositionProductCodeStatus(int inProductCodeStatus) {
        position.productCodeStatus = inProductCodeStatus;
    }

    public void setPositionProductCodeValidationResult(int inProductCodeValidationResult) {
        position.productCodeValidationResult = inProductCodeValidationResult;
    }

    /**
     * The int is widened into the long field; only values above 0 change what registerPosition and
     * checkCodeMark send.
     */
    public void setPositionPartialContent(int inPartialContent) {
        position.partialContent = inPartialContent;
    }

    public void setPositionAddReq(String inAddReq) {
        position.addReq = inAddReq;
    }

    /**
     * registerPosition packs these four into a TLV only when the FOIV identifier is non-empty; the
     * other three on their own send nothing.
     */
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

    public void setPositionMeasure(String inMeasure) {
        position.measure = inMeasure;
    }

    public void setPositionMeasureCode(int inMeasureCode) {
        position.measureCode = inMeasureCode;
    }

    public void setPositionGoodsSign(int inGoodsSign) {
        position.goodsSign = inGoodsSign;
    }

    public void setPositionClcSign(int inClcSign) {
        position.clcSign = inClcSign;
    }

    public void setPositionAgentSign(int inAgentSign) {
        position.agentSign = inAgentSign;
    }

    /**
     * Builds a new Agent each call and replaces position.agent; resetPosition sets it back to
     * null.
     */
    public void setPositionAgentData(String inOperatorAddress, String inOperatorInn, String inOperatorName,
                                     String inPayingAgentOperation, String inPayingAgentTelNumber,
                                     String inPaymentOperatorTelNumber, String inTransferOperatorTelNumber) {
        Agent agent = new Agent();

        agent.operatorAddress = inOperatorAddress;
        agent.operatorInn = inOperatorInn;
        agent.operatorName = inOperatorName;
        agent.payingAgentOperation = inPayingAgentOperation;
        agent.payingAgentTelNumber = inPayingAgentTelNumber;
        agent.paymentOperatorTelNumber = inPaymentOperatorTelNumber;
        agent.transferOperatorTelNumber = inTransferOperatorTelNumber;

        position.agent = agent;
    }

    /**
     * Same pattern as the agent data: a new Provider replaces the old one, and reset clears it.
     */
    public void setPositionProvidersData(String inTelNumber, String inName, String inInn) {
        Provider provider = new Provider();

        provider.telNumber = inTelNumber;
        provider.name = inName;
        provider.inn = inInn;

        position.provider = provider;
    }

    /**
     * countryOriginCode and declarationNumber are sent only when excise is greater than 0.
     */
    public void setExcise(double inExcise) {
        position.excise = inExcise;
    }

    public void setCountryOriginCode(String inCountryOriginCode) {
        position.countryOriginCode = inCountryOriginCode;
    }

    public void setPositionDeclarationNumber(String inDeclarationNumber) {
        position.declarationNumber = inDeclarationNumber;
    }

    /**
     * The three TLVs are built first, each from its own tag params and read from 65624 right after
     * utilFormTlv; the plain position params are set afterwards. Optional fields go out only when
     * non-empty or positive. The result is that of registration().
     */
    public boolean registerPosition() {
        boolean status = false;
        if (fptr_ != null) {
            if (!position.industryPropIdentifierFOIV.isEmpty()) {
                fptr_.setParam(1262, position.industryPropIdentifierFOIV);
                fptr_.setParam(1263, position.industryPropDocFoundationDate);
                fptr_.setParam(1264, position.industryPropDocFoundationNumber);
                fptr_.setParam(1265, position.industryPropValue);

                fptr_.utilFormTlv();
            }
            // Read on every call, but sent as 1260 only under the same non-empty FOIV check
            // further down, so a value left in 65624 from elsewhere is never used.
            byte[] industryPropTlv = fptr_.getParamByteArray(65624);

            // The seven agent fields are packed into a TLV sent as 1223, and the provider's phone
            // and name into one sent as 1224, both formed here for the same reason. When agent or
            // provider is null, nothing is sent.
            byte[] agentTlv = null;
            if (position.agent != null) {
                fptr_.setParam(1005, position.agent.operatorAddress);
                fptr_.setParam(1016, position.agent.operatorInn);
                fptr_.setParam(1026, position.agent.operatorName);
                fptr_.setParam(1044, position.agent.payingAgentOperation);
                fptr_.setParam(1073, position.agent.payingAgentTelNumber);
                fptr_.setParam(1074, position.agent.paymentOperatorTelNumber);
                fptr_.setParam(1075, position.agent.transferOperatorTelNumber);

                fptr_.utilFormTlv();
                agentTlv = fptr_.getParamByteArray(65624);
            }

            byte[] providersTlv = null;
            if (position.provider != null) {
                fptr_.setParam(1171, position.provider.telNumber);
                fptr_.setParam(1225, position.provider.name);

                fptr_.utilFormTlv();
                providersTlv = fptr_.getParamByteArray(65624);
            }

            fptr_.setParam(65631, position.name);
            fptr_.setParam(65632, position.unitPrice);
            fptr_.setParam(65633, position.quantity);
            fptr_.setParam(65569, position.taxType);

            // totalPrice and infoDiscountSum are sent only when positive, so their 0 defaults add
            // nothing.
            if (position.totalPrice > 0)
                fptr_.setParam(65634, position.totalPrice);

            if (!position.department.isEmpty())
                fptr_.setParam(65568, position.department);

            fptr_.setParam(65570, position.taxSum);
            fptr_.setParam(65563, position.useOnlyTaxType);
            fptr_.setParam(65571, position.taxMode);

            if (position.infoDiscountSum > 0)
                fptr_.setParam(65562, position.infoDiscountSum);

            fptr_.setParam(65654, position.isCountable);

            // Computed before the branches so the measure choice below can tell an item with no
            // product code at all.
            boolean isDoNotAddProductCode = position.productCode.isEmpty() && position.productCode_1163.isEmpty();
            // productCode is sent as raw bytes from String.getBytes() with the platform default
            // charset; productCode_1163 goes as text together with its status and validation
            // result.
            if (!position.productCode.isEmpty())
                fptr_.setParam(1162, position.productCode.getBytes());
            else if (!position.productCode_1163.isEmpty()) {
                Log.i(TAG, "registerPosition productCode_1163: " + position.productCode_1163);
                fptr_.setParam(65760, position.productCode_1163);
                Log.i(TAG, "registerPosition productCodeStatus: " + position.productCodeStatus);
                fptr_.setParam(65846, position.productCodeStatus);
                Log.i(TAG, "registerPosition productCodeValidationResult: " + position.productCodeValidationResult);
                fptr_.setParam(65886, position.productCodeValidationResult);
                // 0 in 65852, as checkCodeMark also sends before validation.
                fptr_.setParam(65852, 0);

                if (position.partialContent > 0) {
                    fptr_.setParam(65853, position.quantity + "/" + position.partialContent);
                }
            }

            if (!position.addReq.isEmpty())
                fptr_.setParam(1191, position.addReq);

            // A non-empty measure wins. Otherwise measureCode is sent as 2108 only when there is
            // no product code or partialContent is positive. With productCode_1163 set,
            // partialContent 0 and an empty measure, neither is sent.
            if (!position.measure.isEmpty())
                fptr_.setParam(1197, position.measure);
            else if (isDoNotAddProductCode || position.partialContent > 0)
                fptr_.setParam(2108, position.measureCode);

            fptr_.setParam(1212, position.goodsSign);
            fptr_.setParam(1214, position.clcSign);

            if (!position.industryPropIdentifierFOIV.isEmpty())
                fptr_.setParam(1260, industryPropTlv);

            // Sent even when 0, whether or not agent data is attached.
            fptr_.setParam(1222, position.agentSign);

            if (agentTlv != null)
                fptr_.setParam(1223, agentTlv);

            // Only the phone and name go into the provider TLV. The INN travels as a separate param.
            if (providersTlv != null) {
                fptr_.setParam(1224, providersTlv);
                fptr_.setParam(1226, position.provider.inn);
            }

            if (position.excise > 0) {
                fptr_.setParam(1229, position.excise);
                fptr_.setParam(1230, position.countryOriginCode);
                fptr_.setParam(1231, position.declarationNumber);
            }

            // Only this call's result decides status; failures in setParam or utilFormTlv above
            // are not checked.
            status = isSuccess(fptr_.registration());
        }
        return status;
    }

    /**
     * Sends the total in 65613 and runs receiptTotal.
     */
    public boolean registerTotal(double total) {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65613, total);
            status = isSuccess(fptr_.receiptTotal());
        }
        return status;
    }

    /**
     * A sum of 0 or less counts as success without calling the driver, so unused payment types are
     * skipped. With no handle it returns false even for a zero sum.
     */
    private boolean registerPayment(int paymentType, double sum) {
        boolean status = false;
        if (fptr_ != null) {
            if (sum > 0) {
                fptr_.setParam(65564, paymentType);
                fptr_.setParam(65565, sum);
                status = isSuccess(fptr_.payment());
            }
            else
                status = true;
        }
        return status;
    }

    /**
     * Payments go in the order electron (1), prepaid (2), credit (3), provision (4) and cash (0)
     * last, stopping at the first failure. Arguments 0, 100, 0, 0, 0 send only a type-1 payment of
     * 100. With no handle the first call fails and the result is false.
     */
    public boolean registerPayments(double sumCash, double sumElectron, double sumPrepaid, double sumCredit, double sumProvision) {
        boolean status = false;

        if (registerPayment(1, sumElectron)) {
            if (registerPayment(2, sumPrepaid)) {
                if (registerPayment(3, sumCredit)) {
                    if (registerPayment(4, sumProvision)) {
                        status = registerPayment(0, sumCash);
                    }
                }
            }
        }
        return status;
    }

    /**
     * closeReceipt is followed by checkDocumentClosed, and the final answer is the boolean in
     * 65644, so the method can return false even when both calls return 0.
     */
    public boolean closePurchase() {
        boolean status = false;
        if (fptr_ != null) {
            status = isSuccess(fptr_.closeReceipt());
            if (status)
                status = isSuccess(fptr_.checkDocumentClosed());
            if (status)
                status = fptr_.getParamBool(65644);
        }
        return status;
    }

    /**
     * queryData with 65587 set to 18 gives the width from 65601; 0 when there is no handle or the
     * query fails.
     */
    public long readLineWidth() {
        long lineWidth = 0;
        if (fptr_ != null) {
            fptr_.setParam(65587, 18);
            if (isSuccess(fptr_.queryData()))
                lineWidth = fptr_.getParamInt(65601);
        }
        return lineWidth;
    }

    /**
     * Text goes in 65536 with 65538 fixed at 0, then printText runs.
     */
    public boolean printText(String text) {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65536, text);
            fptr_.setParam(65538, 0);

            status = isSuccess(fptr_.printText());
        }
        return status;
    }

    /**
     * queryData with 65587 set to 7 for the given payment type, with 65545 fixed at 1; the sum
     * from 65613, or 0 on failure.
     */
    public double getCountersPayments(int inPaymentType) {
        double sum = 0;
        if (fptr_ != null) {
            fptr_.setParam(65587, 7);
            fptr_.setParam(65564, inPaymentType);
            fptr_.setParam(65545, 1);
            if (isSuccess(fptr_.queryData())) {
                sum = fptr_.getParamDouble(65613);
            }
        }
        return sum;
    }

    /**
     * This and the cancellation variant differ only in the 65587 value (26 or 31); both read the
     * count from 65625 and return 0 on failure.
     */
    public long getCountersPurchaseCount(long purchaseType) {
        long count = 0;
        if (fptr_ != null) {
            fptr_.setParam(65587, 26);
            fptr_.setParam(65545, purchaseType);
            if (isSuccess(fptr_.queryData())) {
                count = fptr_.getParamInt(65625);
            }
        }
        return count;
    }

    public long getCountersCancellationPurchaseCount(long purchaseType) {
        long count = 0;
        if (fptr_ != null) {
            fptr_.setParam(65587, 31);
            fptr_.setParam(65545, purchaseType);
            if (isSuccess(fptr_.queryData())) {
                count = fptr_.getParamInt(65625);
            }
        }
        return count;
    }

    /**
     * Insertion and reserve counts use 65587 values 9 and 11; the matching sums below use 8 and
     * 10, and cancellations 29. Counts come from 65625 and sums from 65613, all 0 on failure.
     */
    public long getCountersInsertionCount() {
        long count = 0;
        if (fptr_ != null) {
            fptr_.setParam(65587, 9);
            if (isSuccess(fptr_.queryData())) {
                count = fptr_.getParamInt(65625);
            }
        }
        return count;
    }

    public long getCountersReserveCount() {
        long count = 0;
        if (fptr_ != null) {
            fptr_.setParam(65587, 11);
            if (isSuccess(fptr_.queryData())) {
                count = fptr_.getParamInt(65625);
            }
        }
        return count;
    }

    public double getCountersInsertionSum() {
        double sum = 0;
        if (fptr_ != null) {
            fptr_.setParam(65587, 8);
            if (isSuccess(fptr_.queryData())) {
                sum = fptr_.getParamDouble(65613);
            }
        }
        return sum;
    }

    public double getCountersReserveSum() {
        double sum = 0;
        if (fptr_ != null) {
            fptr_.setParam(65587, 10);
            if (isSuccess(fptr_.queryData())) {
                sum = fptr_.getParamDouble(65613);
            }
        }
        return sum;
    }

    public double getCountersCancellationSum() {
        double sum = 0;
        if (fptr_ != null) {
            fptr_.setParam(65587, 29);
            if (isSuccess(fptr_.queryData())) {
                sum = fptr_.getParamDouble(65613);
            }
        }
        return sum;
    }

    /**
     * The data goes in 65576 with 65577 fixed at 11, then printBarcode runs.
     */
    public boolean printQrCode(String qrCodeData) {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65576, qrCodeData);
            fptr_.setParam(65577, 11);

            status = isSuccess(fptr_.printBarcode());
        }

        return status;
    }

    /**
     * fnOperation with 65647 set to 3, the param registration sets to 0 or 2.
     */
    public boolean closeFs() {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65647, 3);
            status = isSuccess(fptr_.fnOperation());
        }

        return status;
    }

    /**
     * Retries continuePrint once a second until it returns a non-negative value, logging each
     * failure. The caller is blocked until the printer problem is cleared.
     */
    public void continuePrintRoutine() {
        // Skipped entirely when param 65709 reads true. The loop has no limit, and an interrupt
        // during sleep is only logged, so the retries go on.
        if (fptr_ != null && !fptr_.getParamBool(65709)) {
            while (fptr_.continuePrint() < 0) {
                Log.d("Atol", String.format("Не удалось напечатать документ (Ошибка \"%s\"). Устраните неполадку и повторите.",
                        fptr_.errorDescription()));
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "continuePrintRoutine: Ops! " + e.getMessage());
                }
            }
        }
    }

//region FFD versions var
    private FfdVersions ffdVersions_ = new FfdVersions();

    /**
     * One per Atol instance, unlike the static holders; all six fields stay -1 until
     * requestFfdVersions succeeds.
     */
    public class FfdVersions {
        long deviceFfdVersion = -1;
        long fnFfdVersion = -1;
        long maxFnFfdVersion = -1;
        long ffdVersion = -1;
        long maxFfdVersion = -1;
        long minFfdVersion = -1;
    }

    /**
     * The three getters cast the long fields to int and expose only maxFfdVersion, ffdVersion and
     * maxFnFfdVersion.
     */
    public int getMaxFfdKktVer() { return (int)ffdVersions_.maxFfdVersion; }

    public int getCurFfdKktVer() { return (int)ffdVersions_.ffdVersion; }

    public int getMaxFsFfdVer() { return (int)ffdVersions_.maxFnFfdVersion; }

//endregion

    public boolean requestFfdVersions() {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65622, 7);
            status = isSuccess(fptr_.fnQueryData());
            if (status) {
                ffdVersions_.deviceFfdVersion = fptr_.getParamInt(65627);
                ffdVersions_.fnFfdVersion = fptr_.getParamInt(65628);
                ffdVersions_.maxFnFfdVersion = fptr_.getParamInt(65819);
                ffdVersions_.ffdVersion = fptr_.getParamInt(65629);
                ffdVersions_.maxFfdVersion = fptr_.getParamInt(65693);
                ffdVersions_.minFfdVersion = fptr_.getParamInt(65692);
            }
        }
        return status;
    }

//region updateFnmKeys method & vars
    public int getUpdateFnmKeysErrCode() { return updateFnmKeysErrCode_; }

    public String getUpdateFnmKeysErrCodeDescription() { return updateFnmKeysErrCodeDescription_; }

    /**
     * Set only when updateFnmKeys fails and never cleared on success, so they describe the most
     * recent failure.
     */
    private int updateFnmKeysErrCode_ = 0;
    private String updateFnmKeysErrCodeDescription_ = "";

    /**
     * Sets 65900 to true before the call; on failure the error code from 65861 and text from 65862
     * are kept and logged.
     */
    public boolean updateFnmKeys() {
        Log.d(TAG, "updateFnmKeys");
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65900, true);
            status = isSuccess(fptr_.updateFnmKeys());
            if (!status) {
                updateFnmKeysErrCode_ = (int)fptr_.getParamInt(65861);
                updateFnmKeysErrCodeDescription_ = fptr_.getParamString(65862);
                Log.e(TAG, "errCode: " + updateFnmKeysErrCode_ + " errDescription: " + updateFnmKeysErrCodeDescription_);
            }
        }
        return status;
    }
//endregion

    public boolean setOfdAutoChannel() {
        boolean status = false;
        if (fptr_ != null) {
            fptr_.setParam(65650, "OfdChannel");
            fptr_.setParam(65651, 2);
            status = isSuccess(fptr_.writeDeviceSetting());
            if (status)
                status = isSuccess(fptr_.commitSettings());
        }

        return status;
    }

    /**
     * Both return false with no handle; otherwise true only when the driver call returns 0.
     */
    public boolean acceptMarkingCode() {
        return fptr_ != null ? isSuccess(fptr_.acceptMarkingCode()) : false;
    }

    public boolean declineMarkingCode() {
        return fptr_ != null ? isSuccess(fptr_.declineMarkingCode()) : false;
    }

//region checkCodeMark method & vars
    public static class CheckCodeMarkData {
        int fsCheckCodeMarkStatus;
        int validationError;
        String validationErrorDescription;
        int requestResult;
        int requestResultCode;
        int goodsStatusInfo;

        void reset() {
            fsCheckCodeMarkStatus = -1;
            validationError = -1;
            validationErrorDescription = "";
            requestResult = -1;
            requestResultCode = -1;
            goodsStatusInfo = -1;
        }
    }
    private static CheckCodeMarkData checkCodeMarkData_ = new CheckCodeMarkData();

    public int getFsCheckCodeMarkStatus() { return checkCodeMarkData_.fsCheckCodeMarkStatus; }

    public int getValidationError() { return checkCodeMarkData_.validationError; }

    public String getValidationErrorDescription() { return checkCodeMarkData_.validationErrorDescription; }

    public int getRequestResult() { return checkCodeMarkData_.requestResult; }

    public int getRequestResultCode() { return checkCodeMarkData_.requestResultCode; }

    public int getGoodsStatusInfo() { return checkCodeMarkData_.goodsStatusInfo; }

    /**
     * Resets the results, swaps "<GS>" for U+001D, cancels any validation still in progress, sets
     * the code params and begins validation. It then polls until 65850 reads true or the wait runs
     * out. It returns true only on a ready result; with no handle or on timeout every result keeps
     * its reset value.
     */
    public boolean checkCodeMark(String productCode, long productCodeStatus, double quantity, int measure, long partialContent) {
        checkCodeMarkData_.reset();

        boolean status = false;
        String handledProductCode = productCode.replace("<GS>", "\u001d");
        Log.i(TAG, "checkCodeMark: " + handledProductCode);
        if (fptr_ != null) {
            fptr_.cancelMarkingCodeValidation();

            fptr_.setParam(65826, 256);
            fptr_.setParam(65760, handledProductCode);
            fptr_.setParam(65846, productCodeStatus);
            // Quantity and measure (65851) go only with status 2 or 4; the partialContent fraction
            // below is sent for any status.
            if (productCodeStatus == 2 || productCodeStatus == 4) {
                fptr_.setParam(65633, quantity);
                fptr_.setParam(65851, measure);
            }
            fptr_.setParam(65852, 0);
            if (partialContent > 0) {
                fptr_.setParam(65853, quantity + "/" + partialContent);
            }
            fptr_.beginMarkingCodeValidation();

            // poll the validation status once a second
            int maxWaitTimeS = 100;
            // The post-decrement test runs the body exactly 100 times (100 down to 1), with a
            // one-second sleep after each unready poll, so the wait is about 100 seconds at most.
            while (maxWaitTimeS-- > 0) {
                // The return value is ignored; readiness is judged only by the 65850 flag.
                fptr_.getMarkingCodeValidationStatus();

                if (fptr_.getParamBool(65850)) {
                    checkCodeMarkData_.fsCheckCodeMarkStatus = (int) fptr_.getParamInt(65886);
                    checkCodeMarkData_.validationError = (int) fptr_.getParamInt(65849);
                    checkCodeMarkData_.validationErrorDescription = fptr_.getParamString(65887);
                    // A non-zero validationError is only logged; status still becomes true because
                    // a result was received.
                    if (checkCodeMarkData_.validationError != 0) {
                        Log.e(TAG, "validationErrorDescription: " + checkCodeMarkData_.validationErrorDescription);
                    }
                    checkCodeMarkData_.requestResult = (int) fptr_.getParamInt(2005);
                    checkCodeMarkData_.requestResultCode = (int) fptr_.getParamInt(2105);
                    checkCodeMarkData_.goodsStatusInfo = (int) fptr_.getParamInt(2109);
                    status = true;
                    break;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.e(TAG, "checkCodeMark: Ops! " + e.getMessage());
                }
            }
        }

        return status;
    }
//endregion

    public int isNotificationMemoryFull() {
        if (fptr_ != null) {
            fptr_.setParam(65622, 21);
            if (isSuccess(fptr_.fnQueryData()))
                return (int)fptr_.getParamInt(65869);
        }
        return 0;
    }

    /**
     * Zero is the only success value; every method here that checks a driver result goes through
     * this, except connect, which compares with OP_STATUS_SUCCESS directly.
     */
    private static boolean isSuccess(int error) {
        return error == OP_STATUS_SUCCESS;
    }
}
