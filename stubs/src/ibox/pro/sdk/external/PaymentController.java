// Stand-in for the iBox.Pro payment SDK's PaymentController, with its card reader and bank server: a singleton that
// keeps the reader's state (type, address, enabled, connected, batch) and the server's (merchant accounts, SoftPOS
// access codes, transactions) in memory. Reader events, results and errors reach the listener from the reader's own
// thread, in order; every result is built from the request (amount, ids, ERN) and that state.
package ibox.pro.sdk.external;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ibox.pro.sdk.external.entities.APIAuthResult;
import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.Account;
import ibox.pro.sdk.external.entities.TransactionItem;

public class PaymentController {

    public enum ReaderType {
        P17, SOFTPOS, TTK;

        public boolean isTTK() {
            return this == TTK;
        }
    }

    public enum ReaderEvent {
        CONNECTED, DISCONNECTED, START_INIT, INIT_SUCCESSFULLY, INIT_FAILED, SWIPE_CARD, EMV_TRANSACTION_STARTED,
        NFC_TRANSACTION_STARTED, WAITING_FOR_CARD, PAYMENT_CANCELED, EJECT_CARD, BAD_SWIPE, LOW_BATTERY, CARD_TIMEOUT,
        CARD_INFO_RECEIVED, PIN_TIMEOUT
    }

    public enum PaymentError {
        SERVER_ERROR, CONNECTION_ERROR, EMV_NOT_ALLOWED, EMV_ZERO_TRAN_EMV, NFC_NOT_ALLOWED, EMV_CANCEL, EMV_DECLINED,
        EMV_ERROR, EMV_TERMINATED, EMV_CARD_ERROR, EMV_DEVICE_ERROR, EMV_CARD_BLOCKED, EMV_CARD_NOT_SUPPORTED,
        NO_SUCH_TRANSACTION, TRANSACTION_NULL_OR_EMPTY, INVALID_INPUT_TYPE, INVALID_AMOUNT, TTK_FAILED, EXT_APP_FAILED,
        NFC_LIMIT_EXCEEDED, SWIPE_NOT_ALLOWED, BLOCKLISTED, RESUBMIT_FAILED, DEFERRED_FAILED, INTERNAL_ERROR
    }

    public enum PaymentMethod { CARD }

    public enum Currency { RUB }

    public enum ReverseAction { CANCEL, RETURN }

    public enum PaymentInputType { }

    public static boolean DEBUG = false;

    private static final String TAG = "PaymentController";
    private static final String USB_ADDRESS = "usb_mode";
    private static final String BANK_NAME = "Stand-in acquiring bank";
    /** Above this amount the card holder's verification is asked for: signature and the TVR's floor-limit bit. */
    private static final double NO_CVM_LIMIT = 3000;
    /** The card the stand-in reader reads. */
    private static final TransactionItem.Card CARD = new TransactionItem.Card("411111", "411111******1111", "12/30");

    private static final PaymentController instance = new PaymentController();

    public static PaymentController getInstance() {
        return instance;
    }

    private final ExecutorService readerThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ibox-reader");
        thread.setDaemon(true);
        return thread;
    });
    private final Random random = new Random();

    // reader
    private PaymentControllerListener listener;
    private ReaderType readerType = ReaderType.P17;
    private String readerAddress;
    private Hashtable<String, Object> readerParams = new Hashtable<>();
    private volatile boolean enabled;
    private volatile boolean connected;
    private volatile boolean paymentInProgress;
    private boolean singleStepEMV;
    private boolean repeatOnError;
    private String clientProductCode;
    private String operationId;
    /** Payments since the reader was enabled; disabling the reader closes the batch, after which they are returned, not cancelled. */
    private final Set<String> batch = new HashSet<>();

    // bank server
    private String login;
    private String password;
    private Account account;
    private final Map<String, String> passwords = new HashMap<>();
    private final Set<String> accessCodes = new HashSet<>();
    private final Map<String, TransactionItem> transactions = new HashMap<>();
    /** Payments not reversed yet. */
    private final Set<String> reversible = new HashSet<>();
    private int sequence;

    private PaymentController() {
    }

    public Set<BluetoothDevice> getBluetoothDevices(Context context) {
        return context.getSystemService(BluetoothManager.class).getAdapter().getBondedDevices();
    }

    public synchronized void setReaderType(Context context, ReaderType type, String address) throws PaymentControllerException {
        if (type == ReaderType.P17 && !USB_ADDRESS.equals(address)) {
            boolean paired = false;
            for (BluetoothDevice device : getBluetoothDevices(context)) {
                paired |= device.getAddress().equals(address);
            }
            if (!paired) {
                throw new PaymentControllerException("Reader " + address + " is not paired");
            }
        }
        readerType = type;
        readerAddress = address;
    }

    public synchronized ReaderType getReaderType() {
        return readerType;
    }

    public synchronized void setCustomReaderParams(Hashtable<String, Object> params) {
        readerParams = params;
    }

    public void setPaymentControllerListener(PaymentControllerListener listener) {
        this.listener = listener;
    }

    /** Starts the reader's initialisation; a SoftPOS reader initialises only with an access code the server issued. */
    public void enable() {
        enabled = true;
        final PaymentControllerListener to = listener;
        // No reader is contacted here. Initialisation succeeds at once for P17 and TTK, and for
        // SOFTPOS only with an access code from startSoftposRegistration. The SDK instead connects
        // to and configures the real device.
        readerThread.execute(() -> {
            to.onReaderEvent(ReaderEvent.START_INIT, null);
            Map<String, String> info = new HashMap<>();
            synchronized (this) {
                connected = readerType != ReaderType.SOFTPOS || accessCodes.contains(readerParams.get("AccessCode"));
                info.put("Terminal", terminalName());
            }
            to.onReaderEvent(connected ? ReaderEvent.INIT_SUCCESSFULLY : ReaderEvent.INIT_FAILED, info);
        });
    }

    public synchronized void disable() {
        enabled = false;
        batch.clear();
        if (connected) {
            connected = false;
            final PaymentControllerListener to = listener;
            readerThread.execute(() -> to.onReaderEvent(ReaderEvent.DISCONNECTED, null));
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isPaymentInProgress() {
        return paymentInProgress;
    }

    public void readerBeep(int count) throws PaymentControllerException {
        if (!connected) {
            throw new PaymentControllerException("Reader is not connected");
        }
        // Only logs the beep count, and no reader sounds; the iBox.Pro SDK drives the connected
        // reader's buzzer instead.
        Log.d(TAG, "beep x" + count);
    }

    public synchronized void setSingleStepEMV(boolean value) {
        singleStepEMV = value;
    }

    public synchronized void setRepeatOnError(boolean value) {
        repeatOnError = value;
    }

    public synchronized void setClientProductCode(String code) {
        clientProductCode = code;
    }

    public synchronized String getClientProductCode() {
        return clientProductCode;
    }

    public synchronized void setCredentials(String login, String password) {
        this.login = login;
        this.password = password;
    }

    /** Signs in: a merchant account is opened on a login's first sign-in, later ones need the same password. */
    public synchronized APIAuthResult auth(Context context) throws PaymentControllerException {
        if (login == null || login.isEmpty()) {
            throw new PaymentControllerException("Credentials are not set");
        }
        // A login not seen before is accepted with the password given, which opens an account for
        // it. The iBox.Pro server instead checks the credentials against merchants already
        // registered there.
        passwords.putIfAbsent(login, password);
        account = null;
        if (passwords.get(login).equals(password)) {
            int at = login.indexOf('@');
            String name = at < 0 ? login : login.substring(0, at);
            String merchant = String.format("%07d", Math.floorMod(login.hashCode(), 10000000));
            HashMap<PaymentMethod, Map<String, String>> acquirers = new HashMap<>();
            acquirers.put(PaymentMethod.CARD, Collections.singletonMap(BANK_NAME, merchant));
            account = new Account(BANK_NAME, name, "ИП " + name, "+7900" + merchant,
                    "https://" + login.substring(at + 1), acquirers, new ArrayList<>());
        }
        return new APIAuthResult(account, new ArrayList<>());
    }

    /** Issues an access code for this device's SoftPOS terminal to the signed-in merchant. */
    public synchronized void startSoftposRegistration(RegistrationCallback callback) throws PaymentControllerException {
        if (account == null) {
            throw new PaymentControllerException("Not authorized");
        }
        // The SoftPOS access code is drawn locally from a random number rather than issued by the
        // iBox.Pro server.
        final String code = String.format("%08d", random.nextInt(100000000));
        accessCodes.add(code);
        readerThread.execute(() -> callback.onFinished(code));
    }

    public synchronized void initPaymentSession() {
        operationId = UUID.randomUUID().toString();
    }

    public synchronized void startPayment(Context context, PaymentContext request) throws PaymentControllerException {
        start();
        final String id = operationId;
        final PaymentControllerListener to = listener;
        // The payment is approved at once with the fixed CARD, with no card presented and no PIN
        // entry or bank round trip. The SDK instead waits for a real card and the acquirer's
        // answer.
        readerThread.execute(() -> {
            to.onTransactionStarted(id);
            to.onReaderEvent(ReaderEvent.WAITING_FOR_CARD, null);
            to.onReaderEvent(ReaderEvent.EMV_TRANSACTION_STARTED, null);
            TransactionItem item = null;
            PaymentError error = null;
            String message = "Not authorized";
            synchronized (this) {
                if (account == null) {
                    error = PaymentError.SERVER_ERROR;
                } else if (request.amount <= 0) {
                    error = PaymentError.EMV_ZERO_TRAN_EMV;
                    message = "Zero amount";
                } else {
                    item = record(id, "Оплата", request.amount, request.ern);
                    reversible.add(id);
                    batch.add(id);
                }
            }
            finish(to, item, error, message);
        });
    }

    public synchronized APIGetHistoryResult getTransactionByID(Context context, String id) {
        List<TransactionItem> found = new ArrayList<>();
        TransactionItem item = transactions.get(id);
        if (item != null) {
            boolean open = reversible.contains(id);
            item.setReversible(open && batch.contains(id), open && !batch.contains(id));
            found.add(item);
        }
        return new APIGetHistoryResult(account != null, found);
    }

    public synchronized void reversePayment(Context context, ReversePaymentContext request) throws PaymentControllerException {
        start();
        final String id = operationId;
        final PaymentControllerListener to = listener;
        readerThread.execute(() -> {
            to.onTransactionStarted(id);
            TransactionItem item = null;
            PaymentError error = null;
            String message = "Not authorized";
            synchronized (this) {
                if (account == null) {
                    error = PaymentError.SERVER_ERROR;
                } else if (!reversible.remove(request.transactionID)) {
                    error = PaymentError.NO_SUCH_TRANSACTION;
                    message = "No payment " + request.transactionID + " to reverse";
                } else {
                    double amount = request.returnAmount != null ? request.returnAmount
                            : transactions.get(request.transactionID).getAmount();
                    batch.remove(request.transactionID);
                    item = record(id, request.action == ReverseAction.CANCEL ? "Отмена" : "Возврат", amount, request.ern);
                }
            }
            finish(to, item, error, message);
        });
    }

    private void start() throws PaymentControllerException {
        if (!connected) {
            throw new PaymentControllerException("Reader is not connected");
        }
        paymentInProgress = true;
    }

    private void finish(PaymentControllerListener to, TransactionItem item, PaymentError error, String message) {
        paymentInProgress = false;
        if (item != null) {
            to.onFinished(new PaymentResultContext(item, item.getAmount() > NO_CVM_LIMIT));
        } else {
            to.onError(error, message, error.ordinal());
        }
    }

    private String terminalName() {
        return readerType + " " + (readerAddress != null ? readerAddress : readerParams.get("AccessCode"));
    }

    private TransactionItem record(String id, String operation, double amount, Integer ern) {
        sequence++;
        Date date = new Date();
        HashMap<String, String> emv = new HashMap<>();
        emv.put("TVR", amount > NO_CVM_LIMIT ? "0000008000" : "0000000000");
        emv.put("AID", "A0000000031010");
        emv.put("APN", "VISA");
        TransactionItem item = new TransactionItem(id, date, terminalName(),
                String.valueOf(ern != null ? ern : sequence),
                String.format("%06d", Math.floorMod((id + amount).hashCode(), 1000000)), CARD,
                new SimpleDateFormat("yyDDD").format(date) + String.format("%07d", sequence), emv, operation, amount);
        transactions.put(id, item);
        return item;
    }
}
