/*
 * Stand-in for the Multisoft fiscal core service's IFiscalCore interface: here the in-memory fiscal
 * core itself. It keeps the fiscal storage (FN) with its registrations (parameters by tag, operating
 * modes), the day (shift), the open receipt, counters, documents (FD number, fiscal sign, time),
 * header lines, OFD/OISM/key-server options and marking-code checks. A call out of order stores its
 * error in the ExceptionCallback it was given and returns a default. What the device prints goes to
 * the log under the tag "FiscalCore". Counters are numbered as MultisoftEnums.Counter: receipt counts
 * under the receipt codes (SELL 1, SELL_REFUND 2, BUY 3, BUY_REFUND 4, PAID_IN 10, PAID_OUT 11,
 * CANCEL 16, CORRECTION 18), payment sums under the payment codes (CASH 5, CARD 6, BANK 7, TARE 8,
 * VOUCHER 9), the day's payments without cash paid in or out; GetPayTotal(CASH) is the cash in the
 * drawer. Dates are "yyyy-MM-ddTHH:mm:ss.SSSZ" in UTC.
 */
package com.multisoft.drivers.fiscalcore;

import android.util.Log;

import com.multisoft.exceptionCallback.ExceptionCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

public class IFiscalCore {
    private static final String TAG = "FiscalCore";
    private static final int READY = 1, FISCAL = 3, CLOSED = 7; // FN states
    private static final int NONE = -1, PAY_IN = 7, PAY_OUT = 8, UNFISCAL = 9, CORRECTION = 0x13;
    private static final int[] PAY_COUNTER = {5, 6, 7, 9, 8}; // payment type (cash, card, bank, voucher, tare) -> counter

    private Map<String, String> options = new HashMap<>();
    private final Map<String, String> saved = new HashMap<>();
    private final Set<String> sold = new HashSet<>(); // marking codes the OISM knows as sold
    private List<String> header = new ArrayList<>();
    private Map<Integer, String> tags;                // attributes for the next document or item
    private List<Map<Integer, String>> regs;
    private List<Integer> opModes;
    private Map<Integer, Double> counters, dayCounters;
    private Map<String, Integer> accepted;            // codes accepted for the open receipt -> planned status
    private String user = "", code, basis;            // code: the last code checked by the FN
    private byte[] fnCheck;                           // its FN check answer
    private boolean extendedTest, showTaxes, dayOpen;
    private int fnState, ffd, fd, day, receiptNo, itemTax, recType, recState, sign;
    private int[] oismRequest;                        // processing mode, planned status
    private long fpd;
    private Date fnStart, lastDoc, dayStart, oismTime;
    private double total;
    private double[] pays;

    IFiscalCore() {
        resetFn();
    }

    void start() {
        options = new HashMap<>(saved);
    }

    private void resetFn() {
        tags = new TreeMap<>();
        regs = new ArrayList<>();
        opModes = new ArrayList<>();
        counters = new HashMap<>();
        dayCounters = new HashMap<>();
        accepted = new HashMap<>();
        fnState = READY;
        fd = day = receiptNo = 0;
        fpd = 0;
        fnStart = new Date();
        lastDoc = null;
        dayOpen = false;
        recType = NONE;
        recState = 2;
        code = null;
        oismRequest = null;
    }

    private static boolean fail(ExceptionCallback cb, boolean bad, String message) {
        if (bad) {
            cb.Fail(message);
        }
        return bad;
    }

    private boolean noReceipt(ExceptionCallback cb) {
        return !fail(cb, recType != NONE, "A receipt is open");
    }

    private boolean fiscal(ExceptionCallback cb) {
        return !fail(cb, fnState != FISCAL, "FN is not in fiscal mode");
    }

    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static double num(String text) {
        try {
            return text.isEmpty() ? 0 : Double.parseDouble(text);
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private void print(String line) {
        Log.i(TAG, line);
    }

    /** Prints the attributes set since the last document or item and clears them. */
    private String takeTags() {
        String text = tags.toString();
        tags.clear();
        return text;
    }

    private void document(String title) {
        fd++;
        lastDoc = new Date();
        // The fiscal sign here is an unsigned hash of the document number, title, total and time,
        // unlike a real FN, which computes it cryptographically with its own key.
        fpd = Integer.toUnsignedLong((fd + title + total + lastDoc.getTime()).hashCode());
        print(title + ", cashier " + user + ", FD " + fd + ", FPD " + fpd + ", " + iso(lastDoc));
    }

    private void add(int counter, double value, boolean ofDay) {
        counters.put(counter, Math.round((counters.getOrDefault(counter, 0.0) + value) * 100) / 100.0);
        if (ofDay) {
            dayCounters.put(counter, Math.round((dayCounters.getOrDefault(counter, 0.0) + value) * 100) / 100.0);
        }
    }

    private Map<Integer, String> lastReg() {
        return regs.isEmpty() ? new HashMap<>() : regs.get(regs.size() - 1);
    }

    /**
     * The FN's end of life is fixed at 36 months from creation or FNResetDebug, unlike a real FN,
     * which reports its own validity date; FNGetLifetime and FNGetWarningFlags both count from
     * this.
     */
    private Date lifetime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fnStart);
        calendar.add(Calendar.MONTH, 36);
        return calendar.getTime();
    }

    public boolean IsReady() {
        return true;
    }

    public void SetHeaderLines(List<String> lines, ExceptionCallback cb) {
        header = new ArrayList<>(lines);
    }

    public void SetUserName(String name, ExceptionCallback cb) {
        user = name;
    }

    public void SetTagAttribute(int tag, String value, ExceptionCallback cb) {
        tags.put(tag, value);
    }

    public void SetOrgName(String value, ExceptionCallback cb) { tags.put(1048, value); }
    public void SetOrgAddress(String value, ExceptionCallback cb) { tags.put(1009, value); }
    public void SetPhysicalAddress(String value, ExceptionCallback cb) { tags.put(1187, value); }
    public void SetFnsServerAddress(String value, ExceptionCallback cb) { tags.put(1060, value); }
    public void SetSenderEmail(String value, ExceptionCallback cb) { tags.put(1117, value); }
    public void SetOfdName(String value, ExceptionCallback cb) { tags.put(1046, value); }
    public void SetOfdTaxId(String value, ExceptionCallback cb) { tags.put(1017, value); }
    public void SetVendingSerial(String value, ExceptionCallback cb) { tags.put(1036, value); }
    public void SetAgentTagUsing(int value, ExceptionCallback cb) { tags.put(1057, String.valueOf(value)); }
    public void SetContractorTelNum(String value, ExceptionCallback cb) { tags.put(1171, value); }
    public void SetPaymentAgentOperation(String value, ExceptionCallback cb) { tags.put(1044, value); }
    public void SetPaymentAgentTelNum(String value, ExceptionCallback cb) { tags.put(1073, value); }
    public void SetTransferOperatorAddress(String value, ExceptionCallback cb) { tags.put(1005, value); }
    public void SetTransferOperatorTaxId(String value, ExceptionCallback cb) { tags.put(1016, value); }
    public void SetTransferOperatorName(String value, ExceptionCallback cb) { tags.put(1026, value); }
    public void SetTransferOperatorTelNum(String value, ExceptionCallback cb) { tags.put(1075, value); }
    public void SetCommissionAgentTelNum(String value, ExceptionCallback cb) { tags.put(1074, value); }
    public void SendClientAddress(String value, ExceptionCallback cb) { tags.put(1008, value); }
    public void SetItemTaxes(int tax, ExceptionCallback cb) { itemTax = tax; }
    public void SetShowTaxes(boolean show, ExceptionCallback cb) { showTaxes = show; }
    public void SetExtendedAutotest(boolean extended, ExceptionCallback cb) { extendedTest = extended; }

    /** The receipt's taxation system must be one of those registered. */
    public void SetTaxationUsing(int taxation, ExceptionCallback cb) {
        int registered = Integer.parseInt(lastReg().getOrDefault(1062, "0"));
        if (!fail(cb, taxation <= 0 || (taxation & registered) != taxation, "Taxation " + taxation + " is not registered")) {
            tags.put(1055, String.valueOf(taxation));
        }
    }

    // Options: live at once, kept over a restart of the service only after SaveOptions.
    public void SetOfdHost(String host, ExceptionCallback cb) { options.put("ofdHost", host); }
    public void SetOfdPort(int port, ExceptionCallback cb) { options.put("ofdPort", String.valueOf(port)); }
    public void SetOismHost(String host, ExceptionCallback cb) { options.put("oismHost", host); }
    public void SetOismPort(int port, ExceptionCallback cb) { options.put("oismPort", String.valueOf(port)); }
    public void SetKeyServerHost(String host, ExceptionCallback cb) { options.put("keyHost", host); }
    public void SetKeyServerPort(int port, ExceptionCallback cb) { options.put("keyPort", String.valueOf(port)); }
    public String GetOfdHost(ExceptionCallback cb) { return options.getOrDefault("ofdHost", ""); }
    public int GetOfdPort(ExceptionCallback cb) { return Integer.parseInt(options.getOrDefault("ofdPort", "0")); }
    public String GetOismHost(ExceptionCallback cb) { return options.getOrDefault("oismHost", ""); }
    public int GetOismPort(ExceptionCallback cb) { return Integer.parseInt(options.getOrDefault("oismPort", "0")); }

    public void SaveOptions(ExceptionCallback cb) {
        saved.clear();
        saved.putAll(options);
    }

    /** Debug FN only: back to a new, unregistered FN with no documents, days or counters. */
    public void FNResetDebug(ExceptionCallback cb) {
        resetFn();
    }

    // Registration

    public void Register(String user, String inn, String regNum, int taxation, int flags, boolean gambling, boolean lottery, int agent, ExceptionCallback cb) {
        register(cb, READY, user, inn, regNum, taxation, flags, gambling, lottery, agent, "1".equals(tags.get(1207)), 0, 2);
    }

    public void Register1_2(String user, String inn, String regNum, int taxation, int flags, boolean gambling, boolean lottery, boolean excise, boolean marking, boolean lombard, boolean insurance, ExceptionCallback cb) {
        register(cb, READY, user, inn, regNum, taxation, flags, gambling, lottery, 0, excise, signs(marking, lombard, insurance), 4);
    }

    public void CorrectRegistration(int reason, String user, String inn, String regNum, int taxation, int flags, boolean gambling, boolean lottery, int agent, ExceptionCallback cb) {
        register(cb, FISCAL, user, inn, regNum, taxation, flags, gambling, lottery, agent, "1".equals(tags.get(1207)), 0, 2);
    }

    public void CorrectRegistration1_2(int reasons, String user, String inn, String regNum, int taxation, int flags, boolean gambling, boolean lottery, boolean excise, boolean marking, boolean lombard, boolean insurance, ExceptionCallback cb) {
        register(cb, FISCAL, user, inn, regNum, taxation, flags, gambling, lottery, 0, excise, signs(marking, lombard, insurance), 4);
    }

    private static int signs(boolean marking, boolean lombard, boolean insurance) {
        return (marking ? 256 : 0) | (lombard ? 4096 : 0) | (insurance ? 8192 : 0);
    }

    private void register(ExceptionCallback cb, int state, String name, String inn, String regNum, int taxation, int flags, boolean gambling, boolean lottery, int agent, boolean excise, int signs, int ffdVersion) {
        if (fail(cb, fnState != state, state == READY ? "FN is already registered" : "FN is not in fiscal mode")
                || fail(cb, dayOpen, "The day is open") || !noReceipt(cb)
                || fail(cb, taxation <= 0, "Taxation is not set")
                || fail(cb, inn.trim().isEmpty() || regNum.trim().isEmpty(), "INN and registration number are required")) {
            return;
        }
        Map<Integer, String> params = new HashMap<>(tags);
        tags.clear();
        params.put(1021, name);
        params.put(1018, inn);
        params.put(1037, regNum);
        params.put(1062, String.valueOf(taxation));
        params.put(1057, String.valueOf(agent));
        params.put(1001, (flags & 4) != 0 ? "1" : "0");
        params.put(1193, gambling ? "1" : "0");
        params.put(1126, lottery ? "1" : "0");
        params.put(1207, excise ? "1" : "0");
        params.put(1290, String.valueOf(signs | (excise ? 64 : 0) | (gambling ? 1024 : 0) | (lottery ? 2048 : 0)));
        regs.add(params);
        opModes.add(flags);
        ffd = ffdVersion;
        fnState = FISCAL;
        user = name;
        document(state == READY ? "Registration" : "Registration change");
    }

    public int FNGetRegistrationsMade(ExceptionCallback cb) {
        return regs.size();
    }

    public String GetRegistrationParameter(int number, int tag, ExceptionCallback cb) {
        if (fail(cb, number < 1 || number > regs.size(), "No registration number " + number)) {
            return "";
        }
        return regs.get(number - 1).getOrDefault(tag, "");
    }

    public int FNGetOpModeByNum(int number, ExceptionCallback cb) {
        return fail(cb, number < 1 || number > regs.size(), "No registration number " + number) ? 0 : opModes.get(number - 1);
    }

    public void CloseFiscalMode(ExceptionCallback cb) {
        if (fiscal(cb) && !fail(cb, dayOpen, "The day is open") && noReceipt(cb)) {
            document("FN closed");
            fnState = CLOSED;
        }
    }

    // FN and device data

    public String GetSerial(ExceptionCallback cb) { return "0491230000001234"; }
    public String FNGetNumber(ExceptionCallback cb) { return "9999078900004321"; }
    public String FNGetSoftwareVersion(ExceptionCallback cb) { return "fn-debug 2.0"; }
    public int FNGetFirmwareType(ExceptionCallback cb) { return 0; } // debug FN, so FNResetDebug works
    public int FNGetState(ExceptionCallback cb) { return fnState; }
    public String FNGetLifetime(ExceptionCallback cb) { return iso(lifetime()); }
    public int GetKktFfdVersion(ExceptionCallback cb) { return 4; }
    public int FNGetFnFfdVersion(ExceptionCallback cb) { return 4; }

    /** Urgent replacement in the last 3 days of the FN's life, exhaustion in its last 30 days. */
    public int FNGetWarningFlags(ExceptionCallback cb) {
        long days = (lifetime().getTime() - System.currentTimeMillis()) / 86400000L;
        return days < 3 ? 0x01 : days < 30 ? 0x02 : 0;
    }

    public int GetCurrentFfdVersion(ExceptionCallback cb) {
        return fail(cb, regs.isEmpty(), "FN is not registered") ? 0 : ffd;
    }

    public int FNGetLastFDNum(ExceptionCallback cb) { return fd; }
    public long FNGetLastFiscalSign(ExceptionCallback cb) { return fpd; }

    public String FNGetLastDocDateTime(ExceptionCallback cb) {
        return fail(cb, lastDoc == null, "No fiscal documents") ? "" : iso(lastDoc);
    }

    // Day and reports

    public void OpenDay(String name, ExceptionCallback cb) {
        if (fiscal(cb) && !fail(cb, dayOpen, "The day is already open") && noReceipt(cb)) {
            user = name;
            dayOpen = true;
            day++;
            receiptNo = 0;
            dayCounters.clear();
            dayStart = new Date();
            document("Day " + day + " opened");
        }
    }

    public void CloseDay(String name, ExceptionCallback cb) {
        if (!fail(cb, !dayOpen, "The day is closed") && noReceipt(cb)) {
            user = name;
            document("Day " + day + " closed, receipts " + receiptNo);
            dayOpen = false;
        }
    }

    public int GetDayState(ExceptionCallback cb) { return dayOpen ? 1 : 0; }
    public int GetDayNumber(ExceptionCallback cb) { return day; }
    public int GetDayLastReceiptNumber(ExceptionCallback cb) { return receiptNo; }
    public String GetDayPayTotal(int counter, ExceptionCallback cb) { return String.valueOf(dayCounters.getOrDefault(counter, 0.0)); }
    public int GetDayPayCount(int counter, ExceptionCallback cb) { return dayCounters.getOrDefault(counter, 0.0).intValue(); }
    public String GetPayTotal(int counter, ExceptionCallback cb) { return String.valueOf(counters.getOrDefault(counter, 0.0)); }

    public String GetDayOpenDateTime(ExceptionCallback cb) {
        return fail(cb, !dayOpen, "The day is closed") ? "" : iso(dayStart);
    }

    public void PrintXReport(ExceptionCallback cb) {
        if (noReceipt(cb)) {
            print("X report, day " + day + ", cashier " + user + ", counters " + new TreeMap<>(dayCounters));
        }
    }

    public void PrintCalculationsReport(ExceptionCallback cb) {
        if (fiscal(cb) && noReceipt(cb)) {
            document("Calculations report, FD made " + fd);
        }
    }

    public void SelfTest(ExceptionCallback cb) {
        if (noReceipt(cb)) {
            print("Self test: KKT " + GetSerial(cb) + ", FN " + FNGetNumber(cb) + (extendedTest ? ", FN state " + fnState + ", valid till " + iso(lifetime()) : ""));
        }
    }

    // Receipts

    public int GetRecState(ExceptionCallback cb) {
        return recState;
    }

    public void OpenRec(int type, ExceptionCallback cb) {
        if (!noReceipt(cb) || type != UNFISCAL && (!fiscal(cb) || fail(cb, !dayOpen, "The day is closed"))) {
            return;
        }
        recType = type;
        recState = 0;
        total = 0;
        pays = new double[5];
        basis = null;
        sign = type == 1 || type == 4 || type == PAY_IN || type == 0x15 || type == 0x18 ? 1 : -1;
        header.forEach(this::print);
        print("Receipt type " + type + " " + takeTags());
    }

    /**
     * align is ignored here; the text is logged as given.
     */
    public void PrintLine(int align, String text, ExceptionCallback cb) {
        if (!fail(cb, recType == NONE, "No receipt is open")) {
            print(text);
        }
    }

    /**
     * align is ignored here.
     */
    public void PrintQRCode(String text, int align, ExceptionCallback cb) {
        if (!fail(cb, recType == NONE, "No receipt is open")) {
            print("[QR " + text + "]");
        }
    }

    public void PrintRecItem(String quantity, String price, String name, String section, ExceptionCallback cb) {
        double q = num(quantity), p = num(price);
        if (fail(cb, recType == NONE || recState != 0, "No receipt is open for items")
                || fail(cb, !(q > 0 && p >= 0), "Wrong quantity or price")) {
            return;
        }
        double sum = Math.round(q * p * 100) / 100.0;
        total += sum;
        // The rate set by SetItemTaxes is only logged, and only while SetShowTaxes is on; no item
        // tax is computed or kept, while a real receipt records each item's rate.
        print(name + " " + quantity + " x " + price + " = " + sum + (showTaxes ? " tax " + itemTax : "") + " section " + section + " " + takeTags());
    }

    public void PrintRecTotal(ExceptionCallback cb) {
        if (!fail(cb, recType == NONE || recState != 0, "No receipt is open for items")) {
            recState = 1;
            print("TOTAL " + total);
        }
    }

    public void PrintRecItemPay(int type, String sum, String label, ExceptionCallback cb) {
        double value = num(sum);
        if (!fail(cb, recType == NONE || recState != 1, "Receipt total is not printed")
                && !fail(cb, Double.isNaN(value) || type < 0 || type > 4, "Wrong payment")) {
            pays[type] += value;
            print(label + " " + sum);
        }
    }

    /**
     * Only logs the tax sums; they are not added to any counter or checked against the items,
     * while a real FN records the receipt's tax sums in the document.
     */
    public void SetSumTaxes(int[] taxNums, String[] taxSums, ExceptionCallback cb) {
        if (!fail(cb, recType == NONE, "No receipt is open") && !fail(cb, taxNums.length != taxSums.length, "Tax lists differ")) {
            for (int i = 0; i < taxNums.length; i++) {
                print("VAT " + taxNums[i] + ": " + taxSums[i]);
            }
        }
    }

    /** Fills an open independent correction receipt (type 0x13); corrType is 1 sell, 2 sell refund, 3 buy, 4 buy refund. */
    public void FNMakeCorrectionRec(int corrType, String cash, String cashless, String advance, String credit, String other, int tax, int reason, String docName, String docDate, String docNum, ExceptionCallback cb) {
        // The tax argument is ignored in this stub, and docName and docDate are only logged, while
        // a real correction receipt records them.
        double[] sums = {num(cash), num(cashless), num(credit), num(advance), num(other)};
        double sum = sums[0] + sums[1] + sums[2] + sums[3] + sums[4];
        if (fail(cb, recType != CORRECTION || recState != 0, "No correction receipt is open")
                || fail(cb, corrType < 1 || corrType > 4 || Double.isNaN(sum), "Wrong correction type or sum")
                || fail(cb, reason == 1 && docNum.isEmpty(), "The order number is missing")) {
            return;
        }
        pays = sums;
        total = sum;
        recState = 1;
        basis = docNum;
        sign = corrType == 1 || corrType == 4 ? 1 : -1;
        print("Correction " + corrType + ", reason " + reason + ", " + docName + " " + docNum + " " + docDate + ", total " + sum);
    }

    /** The basis of a correction receipt of types 0x15-0x18 (a correction of sell, buy, refunds). */
    public void AddCorrectionRecItem1_1(int reason, String docDate, String docNum, ExceptionCallback cb) {
        if (!fail(cb, recType < 0x15 || recState != 0, "No correction receipt is open")) {
            basis = docNum;
            print("Correction basis " + reason + " " + docNum + " " + docDate);
        }
    }

    public void RecVoid(ExceptionCallback cb) {
        if (!fail(cb, recType == NONE, "No receipt is open")) {
            if (recType != UNFISCAL) {
                add(16, 1, true);
            }
            print("CANCELLED");
            tags.clear();
            accepted.clear();
            recType = NONE;
            recState = 2;
        }
    }

    /**
     * Closes the receipt. A fiscal receipt needs its total and payments covering it; an overpayment
     * is change given from the cash payment, and the cash it takes out must be in the drawer.
     */
    public void CloseRec(ExceptionCallback cb) {
        if (fail(cb, recType == NONE, "No receipt is open")) {
            return;
        }
        if (recType != UNFISCAL) {
            double paid = pays[0] + pays[1] + pays[2] + pays[3] + pays[4];
            double cash = sign * (pays[0] - (paid - total));
            if (fail(cb, recState != 1, "Receipt total is not printed")
                    || fail(cb, paid < total - 0.005, "Payments " + paid + " are less than the total " + total)
                    || fail(cb, drawer() + cash < -0.005, "Not enough cash in the drawer")
                    || fail(cb, basis == null && recType >= 0x15, "The correction basis is missing")) {
                return;
            }
            int type = recType;
            pays[0] -= paid - total;
            for (int i = 0; i < 5; i++) { // cash paid in or out changes the drawer, not the day's payments
                add(PAY_COUNTER[i], sign * pays[i], type != PAY_IN && type != PAY_OUT);
            }
            add(type == 1 ? 1 : type == 3 ? 2 : type == 2 ? 3 : type == 4 ? 4 : type == PAY_IN ? 10 : type == PAY_OUT ? 11 : 18, 1, true);
            print(takeTags());
            if (type != PAY_IN && type != PAY_OUT) {
                receiptNo++;
                document("Receipt " + receiptNo + " type " + type + ", total " + total);
                accepted.forEach((c, status) -> {
                    if (status == 1 || status == 2) sold.add(c); else if (status == 3 || status == 4) sold.remove(c);
                });
            }
            accepted.clear();
        }
        recType = NONE;
        recState = 2;
    }

    private double drawer() {
        return counters.getOrDefault(5, 0.0);
    }

    // Marking codes

    private static boolean gs1(String code) {
        return code.matches("01\\d{14}21[^\u001D]+(\u001D.*)?");
    }

    /** Answers {status, failure reason}: 3/0 checked and valid, 1/1 no crypto tail to check, 0/2 not a GS1 code. */
    public byte[] SendMarkupCodeFnCheck(String markCode, int codeType, int offset91, int offset92, ExceptionCallback cb) {
        if (fail(cb, (Integer.parseInt(lastReg().getOrDefault(1290, "0")) & 256) == 0, "Marking is not registered")) {
            return null;
        }
        code = markCode;
        oismRequest = null;
        // Only the presence of a 93 or 92 group is checked, unlike a real FN, which verifies the
        // crypto check itself; any well-formed GS1 code with such a group gets status 3.
        boolean tail = markCode.contains("\u001D93") || markCode.contains("\u001D92");
        fnCheck = !gs1(markCode) ? new byte[] {0, 2} : tail ? new byte[] {3, 0} : new byte[] {1, 1};
        return fnCheck.clone();
    }

    public void SendMarkupCodeOismCheck(int processingMode, int plannedStatus, String quantity, String measureUnit, String numerator, String denominator, ExceptionCallback cb) {
        if (!fail(cb, code == null, "No marking code was checked by the FN")
                && !fail(cb, GetOismHost(cb).isEmpty(), "The OISM server is not set")) {
            oismRequest = new int[] {processingMode, plannedStatus};
            oismTime = new Date();
        }
    }

    /**
     * Answers through the callback: checkResult bits 0-1 from the FN check, bit 2 OISM checked,
     * bit 3 OISM confirms; the OISM confirms a sale of a code not sold yet and a return of a sold one.
     */
    public void GetMarkupCodeOismResult(ExceptionCallback cb, IOismResultCallback callback) {
        if (fail(cb, oismRequest == null, "No OISM check was requested")) {
            return;
        }
        boolean known = gs1(code);
        int planned = oismRequest[1];
        // The answer is decided here from the in-memory set of sold codes, with nothing sent to
        // the OISM host, unlike the real core, which asks that server.
        boolean ok = known && (planned == 1 || planned == 2 ? !sold.contains(code) : planned != 3 && planned != 4 || sold.contains(code));
        try {
            callback.OismResult(fnCheck[0] | 4 | (ok ? 8 : 0), (known ? 1 : 0) | (ok ? 2 : 0), iso(oismTime), String.valueOf(oismRequest[0]),
                    known ? "GS1" : "UNKNOWN", ok ? "1" : "2", known ? code.substring(2, 16) : "", known ? "0" : "1");
        } catch (Exception e) {
            cb.Fail(e.getMessage());
        }
    }

    /** Accepts (true) or declines the checked code; an accepted code changes its status when the receipt closes. */
    public void SaveMarkupCodeCheckResult(boolean save, ExceptionCallback cb) {
        if (!fail(cb, code == null, "No marking code was checked by the FN")) {
            if (save) {
                accepted.put(code, oismRequest != null ? oismRequest[1] : 255);
            }
            code = null;
            oismRequest = null;
        }
    }
}
