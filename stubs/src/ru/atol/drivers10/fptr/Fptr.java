package ru.atol.drivers10.fptr;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Atol fiscal printer driver's Fptr together with the printer it drives: a plain
 * in-memory printer reached through the TCP settings JSON (nothing is dialled). Params set by id are
 * the input of the next call, which uses them up (utilFormTlv too); its results are read by id
 * until the next call. utilFormTlv packs the tag params (ids below 65536) set since the last call in
 * FFD layout: tag and length as little-endian 16-bit, then the value (text as UTF-8, a date or a
 * number as 4 bytes little-endian, a byte array as it is). The printer keeps shift, receipt and
 * document state, counters, cash in drawer, registration data, device settings and a marking code
 * check; a call out of order returns -1 with the reason in errorDescription(). Every call is
 * logged under the tag "Fptr" with its params, as a driver log shows them.
 */
public class Fptr implements IFptr {
    private static final String TAG = "Fptr";
    private static final long DAY_MS = 86400000L;
    private static final int NOTICE_CAPACITY = 100;

    private final Map<Integer, Object> in = new LinkedHashMap<>();
    private final Map<Integer, Object> out = new HashMap<>();
    private final Map<Integer, Object> reg = new HashMap<>();
    private final Map<String, Object> settings = new HashMap<>();
    private final Map<String, Object> pending = new HashMap<>();
    private final Map<String, Double> counters = new HashMap<>();
    private final Map<Long, Double> paid = new HashMap<>();
    private JSONObject json;
    private String error = "", ip = "", fpd = "";
    private boolean opened, shiftOpen;
    private Boolean markValid; // the marking code under validation, null when there is none
    private long serial, port, fsState = 1, shiftNumber, receiptType, receiptNumber, docNumber, regDoc, regCount, notices;
    private double cash, receiptSum;
    private Date shiftDate, docDate, regDate;

    public Fptr(Context context) {
    }

    @Override
    public int setSettings(String settings) {
        try {
            json = new JSONObject(settings);
            return 0;
        } catch (JSONException e) {
            error = "Bad settings: " + e.getMessage();
            return -1;
        }
    }

    @Override
    public int open() {
        ip = json == null ? "" : json.optString("IPAddress");
        port = json == null ? 0 : json.optLong("IPPort");
        if (ip.isEmpty() || port <= 0 || port > 65535) {
            error = "No IP address or port in the settings";
            return -1;
        }
        serial = Math.abs((long) (ip + ":" + port).hashCode());
        opened = true;
        return 0;
    }

    @Override public int close() { opened = false; return 0; }
    @Override public void destroy() { }
    @Override public boolean isOpened() { return opened; }
    @Override public String version() { return "10.0.0"; }
    @Override public String errorDescription() { return error; }

    @Override public void setParam(int id, long value) { in.put(id, value); }
    @Override public void setParam(int id, double value) { in.put(id, value); }
    @Override public void setParam(int id, boolean value) { in.put(id, value); }
    @Override public void setParam(int id, String value) { in.put(id, value); }
    @Override public void setParam(int id, byte[] value) { in.put(id, value); }
    @Override public void setParam(int id, Date value) { in.put(id, value); }
    @Override public long getParamInt(int id) { return out.get(id) instanceof Number ? ((Number) out.get(id)).longValue() : 0; }
    @Override public double getParamDouble(int id) { return out.get(id) instanceof Number ? ((Number) out.get(id)).doubleValue() : 0; }
    @Override public boolean getParamBool(int id) { return Boolean.TRUE.equals(out.get(id)); }
    @Override public String getParamString(int id) { return out.get(id) == null ? "" : out.get(id).toString(); }
    @Override public Date getParamDateTime(int id) { return (Date) out.get(id); }
    @Override public byte[] getParamByteArray(int id) { return (byte[]) out.get(id); }

    @Override public int operatorLogin() { return run("operatorLogin"); }
    @Override public int openShift() { return run("openShift"); }
    @Override public int report() { return run("report"); }
    @Override public int checkDocumentClosed() { return run("checkDocumentClosed"); }
    @Override public int continuePrint() { return run("continuePrint"); }
    @Override public int cashIncome() { return run("cashIncome"); }
    @Override public int cashOutcome() { return run("cashOutcome"); }
    @Override public int openReceipt() { return run("openReceipt"); }
    @Override public int registration() { return run("registration"); }
    @Override public int receiptTax() { return run("receiptTax"); }
    @Override public int receiptTotal() { return run("receiptTotal"); }
    @Override public int payment() { return run("payment"); }
    @Override public int closeReceipt() { return run("closeReceipt"); }
    @Override public int cancelReceipt() { return run("cancelReceipt"); }
    @Override public int queryData() { return run("queryData"); }
    @Override public int fnQueryData() { return run("fnQueryData"); }
    @Override public int fnOperation() { return run("fnOperation"); }
    @Override public int readDeviceSetting() { return run("readDeviceSetting"); }
    @Override public int writeDeviceSetting() { return run("writeDeviceSetting"); }
    @Override public int commitSettings() { return run("commitSettings"); }
    @Override public int printText() { return run("printText"); }
    @Override public int printBarcode() { return run("printBarcode"); }
    @Override public int utilFormTlv() { return run("utilFormTlv"); }
    @Override public int updateFnmKeys() { return run("updateFnmKeys"); }
    @Override public int cancelMarkingCodeValidation() { return run("cancelMarkingCodeValidation"); }
    @Override public int beginMarkingCodeValidation() { return run("beginMarkingCodeValidation"); }
    @Override public int getMarkingCodeValidationStatus() { return run("getMarkingCodeValidationStatus"); }
    @Override public int acceptMarkingCode() { return run("acceptMarkingCode"); }
    @Override public int declineMarkingCode() { return run("declineMarkingCode"); }

    /** Logs the call with its params, runs it, then drops the params. */
    private int run(String op) {
        StringBuilder line = new StringBuilder(op);
        for (Map.Entry<Integer, Object> e : in.entrySet()) {
            line.append(' ').append(e.getKey()).append('=');
            if (e.getValue() instanceof byte[]) {
                for (byte b : (byte[]) e.getValue()) line.append(String.format("%02x", b));
            } else {
                line.append(e.getValue());
            }
        }
        Log.i(TAG, line.toString());
        out.clear();
        String refusal = opened ? exec(op) : "Not connected";
        in.clear();
        error = refusal == null ? "" : refusal;
        if (refusal != null) Log.w(TAG, op + ": " + refusal);
        return refusal == null ? 0 : -1;
    }

    /** One call on the params in "in", answering in "out". Returns null, or why it is refused. */
    private String exec(String op) {
        boolean receipt = receiptType != 0;
        switch (op) {
            case "openShift":
                if (shiftOpen) return "The shift is already open";
                shiftOpen = true;
                shiftNumber++;
                shiftDate = new Date();
                receiptNumber = 0;
                return document(0);
            case "report": // 65546: 0 closes the shift, 1 X report, 3 calculation state report, 5 technical
                long report = lng(65546);
                if (receipt) return "A receipt is open";
                if (report == 0 && !shiftOpen) return "The shift is closed";
                if (report == 0) shiftOpen = false;
                return report == 0 || report == 3 ? document(0) : report == 1 || report == 5 ? null : "Unknown report " + report;
            case "checkDocumentClosed":
                out.put(65644, !receipt); // the last document is closed
                out.put(65709, true); // and printed
                return null;
            case "cashIncome":
            case "cashOutcome":
                double sum = num(65613);
                boolean income = op.equals("cashIncome");
                if (!shiftOpen || receipt) return "The shift is closed or a receipt is open";
                if (sum <= 0 || !income && sum > cash) return "Not enough cash in drawer";
                cash += income ? sum : -sum;
                add(income ? "in" : "out", sum);
                add(income ? "inCount" : "outCount", 1);
                return null;
            case "openReceipt": // 65545: 1 sale, 2 sale return, 4 buy, 5 buy return, 7 to 10 their corrections
                long type = lng(65545);
                if (!shiftOpen || receipt) return "The shift is closed or a receipt is open";
                if (type < 1 || type > 10 || type == 3 || type == 6) return "Wrong receipt type " + type;
                receiptType = type;
                receiptSum = 0;
                paid.clear();
                return null;
            case "registration":
            case "receiptTax":
            case "receiptTotal":
            case "payment":
            case "closeReceipt":
            case "cancelReceipt":
                return receipt ? inReceipt(op) : "No receipt is open";
            case "queryData":
                return query(lng(65587));
            case "fnQueryData":
                return fnQuery(lng(65622));
            case "fnOperation": // 65647: 0 registration, 2 re-registration, 3 closing the fiscal storage
                long mode = lng(65647);
                if (shiftOpen) return "The shift is open";
                if (fsState != (mode == 0 ? 1 : mode == 2 || mode == 3 ? 3 : -1)) return "Fiscal storage state " + fsState + " does not allow operation " + mode;
                if (mode == 3) {
                    fsState = 7;
                    return document(0);
                }
                in.remove(65647);
                reg.clear();
                reg.putAll(in);
                fsState = 3;
                regCount++;
                regDate = new Date();
                document(0);
                regDoc = docNumber;
                return null;
            case "writeDeviceSetting": // 65650 the setting, 65651 its value
                pending.put(String.valueOf(in.get(65650)), in.get(65651));
                return null;
            case "commitSettings":
                settings.putAll(pending);
                pending.clear();
                return null;
            case "readDeviceSetting":
                Object value = settings.get(String.valueOf(in.get(65650)));
                return value == null ? "Setting " + in.get(65650) + " is not set" : answer(65651, value);
            case "updateFnmKeys": // from the key server set in settings 1002 (host) and 1003 (port)
                if (String.valueOf(settings.getOrDefault("1002", "")).isEmpty() || !settings.containsKey("1003")) {
                    out.put(65861, 1L);
                    out.put(65862, "The key server is not set");
                    return "The key server is not set";
                }
                return null;
            case "cancelMarkingCodeValidation":
                markValid = null;
                return null;
            case "beginMarkingCodeValidation": // 01 + GTIN, 21 + serial, group separator, crypto tail
                String code = in.containsKey(65760) ? in.get(65760).toString() : "";
                if (markValid != null) return "A marking code validation is in progress";
                if (code.isEmpty()) return "No marking code";
                markValid = code.matches("01\\d{14}21[^\u001d]+\u001d.+");
                return null;
            case "getMarkingCodeValidationStatus":
                if (markValid == null) return "No marking code validation";
                out.put(65850, true); // ready
                out.put(65886, markValid ? 15L : 1L); // checked (1), valid (2), status checked (4), status fits (8)
                out.put(65849, markValid ? 0L : 1L);
                out.put(65887, markValid ? "" : "The marking code is malformed");
                out.put(2005, markValid ? 15L : 1L);
                out.put(2105, markValid ? 0L : 1L);
                out.put(2109, markValid ? 1L : 0L);
                return null;
            case "acceptMarkingCode":
            case "declineMarkingCode":
                if (markValid == null) return "No validated marking code";
                if (op.equals("acceptMarkingCode")) notices++; // a notification for the marking system
                markValid = null;
                return null;
            case "utilFormTlv":
                ByteArrayOutputStream tlv = new ByteArrayOutputStream();
                for (Map.Entry<Integer, Object> e : in.entrySet()) {
                    Object v = e.getValue();
                    if (e.getKey() >= 65536) continue;
                    byte[] b = v instanceof byte[] ? (byte[]) v : v instanceof Date ? le(((Date) v).getTime() / 1000, 4)
                            : v instanceof Number ? le(((Number) v).longValue(), 4) : String.valueOf(v).getBytes(StandardCharsets.UTF_8);
                    tlv.write(le(e.getKey(), 2), 0, 2);
                    tlv.write(le(b.length, 2), 0, 2);
                    tlv.write(b, 0, b.length);
                }
                return answer(65624, tlv.toByteArray());
            default: // operatorLogin, printText, printBarcode, continuePrint: the log line is the print
                return null;
        }
    }

    private String inReceipt(String op) {
        switch (op) {
            case "registration": // a position: its total, or price times quantity
                receiptSum += in.containsKey(65634) ? num(65634) : num(65632) * num(65633);
                return null;
            case "receiptTotal":
                receiptSum = num(65613);
                return null;
            case "payment": // 65564 payment type, 65565 sum
                paid.merge(lng(65564), num(65565), Double::sum);
                return null;
            case "closeReceipt":
                double paidSum = 0;
                for (double sum : paid.values()) paidSum += sum;
                if (paidSum + 0.005 < receiptSum) return "The payments do not cover the receipt total";
                if (paid.containsKey(0L)) paid.put(0L, paid.get(0L) - (paidSum - receiptSum)); // the change goes back in cash
                add("count" + receiptType, 1);
                for (Map.Entry<Long, Double> p : paid.entrySet()) add("pay" + receiptType + "/" + p.getKey(), p.getValue());
                // cash (payment type 0) comes in on a sale or buy return and goes out on a sale return or buy
                boolean outgoing = receiptType == 2 || receiptType == 4 || receiptType == 8 || receiptType == 9;
                cash += paid.getOrDefault(0L, 0.0) * (outgoing ? -1 : 1);
                receiptNumber++;
                receiptType = 0;
                return document(receiptSum);
            case "cancelReceipt":
                add("cancel" + receiptType, 1);
                add("cancelSum", receiptSum);
                receiptType = 0;
                return null;
            default: // receiptTax
                return null;
        }
    }

    /** queryData, 65587: what to answer. Counters by receipt type read it from 65545. */
    private String query(long what) {
        long type = lng(65545);
        switch ((int) what) {
            case 1: return answer(65613, cash);
            case 7: return answer(65613, counter("pay" + type + "/" + lng(65564)));
            case 8: return answer(65613, counter("in"));
            case 9: return answer(65625, counter("inCount"));
            case 10: return answer(65613, counter("out"));
            case 11: return answer(65625, counter("outCount"));
            case 26: return answer(65625, counter("count" + type));
            case 29: return answer(65613, counter("cancelSum"));
            case 31: return answer(65625, counter("cancel" + type));
            case 14: // shift: 0 closed, 1 open, 2 open for more than 24 hours
                out.put(65592, !shiftOpen ? 0L : System.currentTimeMillis() - shiftDate.getTime() > DAY_MS ? 2L : 1L);
                out.put(65599, shiftNumber);
                return answer(65590, shiftDate);
            case 15:
                out.put(65545, receiptType);
                out.put(65597, receiptNumber);
                return answer(65598, docNumber);
            case 16: return answer(65559, String.format("%014d", serial));
            case 18: return answer(65601, 48L); // characters a line
            case 46: // the network settings it is reached by
                out.put(65778, ip);
                out.put(65779, "255.255.255.0");
                out.put(65780, ip.replaceAll("\\.\\d+$", ".1"));
                out.put(65776, 5000L);
                out.put(65781, port);
                return answer(65777, false);
            default: return "Unknown data " + what;
        }
    }

    /** fnQueryData, 65622: what to answer from the fiscal storage. */
    private String fnQuery(long what) {
        switch ((int) what) {
            case 0: // one registered tag, 65623, read back from 65624
                if (regCount == 0) return "Not registered";
                return answer(65624, reg.getOrDefault((int) lng(65623), ""));
            case 2: // state: 1 ready for registration, 3 fiscal mode, 7 closed (to be replaced)
                out.put(65559, String.format("99990%011d", serial));
                out.put(65636, "fn-1.2");
                out.put(65635, 1L);
                out.put(65648, fsState);
                out.put(65720, fsState == 7 ? 1L : 0L);
                return answer(65686, fsState == 7);
            case 3:
                if (regCount == 0) return "Not registered";
                out.put(65598, regDoc);
                out.put(65638, regCount);
                return answer(65590, regDate);
            case 5:
                if (docNumber == 0) return "No documents";
                out.put(65598, docNumber);
                out.put(65626, fpd);
                return answer(65590, docDate);
            case 7: // the device and storage support FFD 1.05 to 1.2; the current one is the registered one
                out.put(65627, 120L);
                out.put(65628, 120L);
                out.put(65819, 120L);
                out.put(65693, 120L);
                out.put(65692, 105L);
                return answer(65629, reg.getOrDefault(1209, 0L));
            case 8: // valid for 400 days from registration
                return answer(65590, new Date((regDate == null ? System.currentTimeMillis() : regDate.getTime()) + 400 * DAY_MS));
            case 9:
                if (regCount == 0) return "Not registered";
                out.putAll(reg);
                return null;
            case 21: return answer(65869, notices >= NOTICE_CAPACITY ? 1L : 0L);
            default: return "Unknown storage data " + what;
        }
    }

    /** A fiscal document: numbered, dated and signed from its number, sum and the device serial. */
    private String document(double sum) {
        docNumber++;
        docDate = new Date();
        fpd = Long.toString((docNumber * 2654435761L + Math.round(sum * 100) + serial) & 0xFFFFFFFFL);
        return null;
    }

    private String answer(int id, Object value) {
        out.put(id, value);
        return null;
    }

    private double num(int id) { return in.get(id) instanceof Number ? ((Number) in.get(id)).doubleValue() : 0; }
    private long lng(int id) { return (long) num(id); }
    private void add(String key, double value) { counters.merge(key, value, Double::sum); }
    private double counter(String key) { return counters.getOrDefault(key, 0.0); }

    private static byte[] le(long value, int size) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (value >> (8 * i));
        return b;
    }
}
