/*
 * Wraps the PaymentController singleton in blocking calls that pick and enable a card reader,
 * register a SOFTPOS terminal, log in, and pay or reverse a card payment. Most of these calls
 * return only after a callback or a timeout. Each waiting method holds the monitor of a callback
 * object and waits on it. The controller's listener writes the outcome into shared fields and
 * calls notify on that same object: reader initialisation wakes enableReader, payment results and
 * errors wake pay and reverse, and registration results wake softposRegistration. Callers read
 * outcomes from the last error message, which is empty when no error is recorded, and from the
 * Slip getters. A reader must be set through a connect method before paying, and login fills
 * account details kept in static fields that every instance shares.
 */
package ru.cynelin.shawarma.iBoxPro;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import ibox.pro.sdk.external.PaymentContext;
import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.PaymentControllerException;
import ibox.pro.sdk.external.PaymentControllerListener;
import ibox.pro.sdk.external.PaymentResultContext;
import ibox.pro.sdk.external.RegistrationCallback;
import ibox.pro.sdk.external.ReversePaymentContext;
import ibox.pro.sdk.external.entities.APIAuthResult;
import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.Account;
import ibox.pro.sdk.external.entities.LinkedCard;
import ibox.pro.sdk.external.entities.PaymentProductItem;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class IBoxPro {

    private static final String TAG = "[IBOX_PRO]";

    /**
     * Holds the bonded Bluetooth devices whose name contains MPOS, refilled on each
     * searchBluetoothReaders call. The field is static, so the list is shared by all instances.
     */
    private static ArrayList<BluetoothDevice> m_bondedDevices = new ArrayList<>();
    /**
     * Holds the SOFTPOS access code given to setAccessCode. setReader sends it to the controller
     * as the AccessCode custom reader parameter when it switches to SOFTPOS.
     */
    private static String m_accessCode = "";
    /**
     * Holds the linked cards of the logged-in account. Each login that gets past auth replaces it
     * with a new empty list, and initAccount then appends the account's cards.
     */
    private static List<LinkedCard> m_linkedCards;

    /**
     * Keeps only the devices the controller reports that have a non-null name containing MPOS. The
     * shared list is cleared first so results never pile up across calls. The returned array is
     * filled by toArray, so a later scan does not change an array already handed out.
     */
    private BluetoothDevice[] searchBluetoothReaders(Context context) {
        Log.d(TAG, "searchBluetoothReaders");

        m_bondedDevices.clear();
        ActivityCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT");

        for (BluetoothDevice device : PaymentController.getInstance().getBluetoothDevices(context))
        {
            // The null check comes first because contains would throw on a device that reports no
            // name.
            if (device.getName()!=null && device.getName().contains("MPOS")) {
                Log.d(TAG, "searchBluetoothReaders type: " + device.getType() + " name: " + device.getName() + " address:" + device.getAddress());
                m_bondedDevices.add(device);
            }
        }
        Log.d(TAG, "searchBluetoothReaders: "+m_bondedDevices.size()+" found");

        BluetoothDevice[] result = new BluetoothDevice[m_bondedDevices.size()];
        return m_bondedDevices.toArray(result);
    }

    /**
     * Asks the controller directly; enableReader uses this to judge success after its wait.
     */
    public boolean isReaderConnected() {
        return PaymentController.getInstance().isConnected();
    }

    /**
     * Registers the listener, enables the controller and blocks up to 30000 ms on
     * m_readerConnectedCallback. That callback receives every reader event from onReaderEvent and
     * notifies only on INIT_SUCCESSFULLY. The result is the controller's connection state after
     * the wake or the timeout, so a reader that connects just as the wait runs out still counts.
     * An interrupt yields false.
     */
    private boolean enableReader() {
        Log.d(TAG, "enableReader");

        boolean result = false;
        // The monitor is taken before enable so an INIT_SUCCESSFULLY notify raised during enabling
        // cannot be lost: checkIsConnected must wait for this monitor until wait releases it.
        synchronized(m_readerConnectedCallback) {
            try {
                // The listener is set on every enable, so the reader events that end the wait
                // below reach this instance's callbacks.
                PaymentController.getInstance().setPaymentControllerListener(m_paymentControllerListener);
                PaymentController.getInstance().enable();

                Log.d(TAG, "enableReader reader waiting...");
                m_readerConnectedCallback.wait(30000);

                result = isReaderConnected();
            } catch (InterruptedException e) {
                Log.e(TAG, "enableReader Ops! " + e.getMessage());
            }
            Log.d(TAG, "enableReader: "+(result ? "success" : "failed!"));
        }
        return result;
    }

    /**
     * Disables only when the controller reports it is enabled; otherwise it just logs a warning,
     * so it can be called before any reader was set.
     */
    public void disableReader() {
        Log.d(TAG, "disableReader");

        if(PaymentController.getInstance().isEnabled()) {
            PaymentController.getInstance().disable();
        }
        else {
            Log.w(TAG, "disableReader: reader is not enabled!");
        }
    }

    /**
     * Switches the controller to the given reader type and address, then enables it and waits for
     * initialisation. It returns false at once while a payment is in progress. On success the
     * reader beeps once and isFirstPayment is set, so the next pay or reverse skips re-enabling
     * the reader just enabled here.
     */
    private boolean setReader(Context context, PaymentController.ReaderType readerType, String address) {
        Log.d(TAG, "setReader type: "+readerType+" address: "+address);

        boolean result = !PaymentController.getInstance().isPaymentInProgress();
        if (result)
        {
            try {
                // Disabling first means enableReader below starts the new reader type from a
                // disabled controller.
                disableReader();

                PaymentController.getInstance().setReaderType(context, readerType, address);
                // Only SOFTPOS receives custom parameters: the code last given to setAccessCode,
                // under the key AccessCode.
                if(readerType == PaymentController.ReaderType.SOFTPOS)
                {
                    Hashtable<String, Object> params = new Hashtable<String, Object>();
                    params.put("AccessCode", m_accessCode);
                    PaymentController.getInstance().setCustomReaderParams(params);
                }

                // From here the outcome depends on whether the reader finished initialising within
                // enableReader's 30000 ms wait.
                result = enableReader();
                if(result)
                {
                    PaymentController.getInstance().readerBeep(1);
                    isFirstPayment = true;
                }
            } catch (PaymentControllerException e) {
                Log.e(TAG, "setReader Ops! " + e.getMessage());

                result = false;
            }
        }
        Log.d(TAG, "setReader: "+(result ? "success" : "failed!"));

        return result;
    }

    /**
     * Selects a Bluetooth P17 reader at the given device address. Success means the reader
     * finished initialising within the enable wait.
     */
    public boolean connectBtP17(Context context, String bt_address) {
        Log.d(TAG, "connectBtP17 address: "+bt_address);

        boolean result = setReader(context, PaymentController.ReaderType.P17, bt_address);
        Log.d(TAG, "connectBtP17: "+(result ? "success" : "failed!"));

        return result;
    }

    public boolean connectUsbP17(Context context) {
        Log.d(TAG, "connectUsbP17");

        // The literal usb_mode goes in the address slot in place of a Bluetooth address.
        boolean result = setReader(context, PaymentController.ReaderType.P17, "usb_mode");
        Log.d(TAG, "connectUsbP17: "+(result ? "success" : "failed!"));

        return result;
    }

    /////////// registration of the SoftPOS terminal (begin)

    public class RegistrationCallbackWrapper implements RegistrationCallback {
        /**
         * The wrapper's own code, separate from the outer static m_accessCode. softposRegistration
         * clears it before each run and reads it after the wait.
         */
        private String m_accessCode = "";

        /**
         * Stores the code and wakes softposRegistration, which waits on this wrapper's monitor.
         * The waiter only reads the code after it gets the monitor back when this block ends.
         */
        @Override
        public void onFinished(String accessCode) {
            synchronized(this) {
                m_accessCode = accessCode;
                Log.d(TAG, "RegistrationCallback onFinished accessCode: "+m_accessCode);

                notify();
            }
        }

        /**
         * Clears the code and wakes the waiter, so softposRegistration returns empty. The failure
         * text is only logged and never reaches the last error message.
         */
        @Override
        public void onFailed(String s) {
            synchronized(this) {
                Log.e(TAG, "RegistrationCallback onFailed: " + s);

                m_accessCode = "";
                notify();
            }
        }

        public String getAccessCode() {
            return m_accessCode;
        }
    }
    /**
     * One wrapper per instance, reused for every registration; its monitor is the one
     * softposRegistration waits on.
     */
    private RegistrationCallbackWrapper m_registrationCallback = new RegistrationCallbackWrapper();

    /**
     * Last error text of the latest operation; empty means no error. pay, reverse and
     * softposRegistration clear it on entry, and the payment callbacks and exception handlers fill
     * it.
     */
    private String m_errorMessage = "";
    public void setLastErrorMessage(String value) {
        m_errorMessage = value;
    }
    public String getLastErrorMessage() {
        return m_errorMessage;
    }
    /**
     * True whenever any error text is stored; pay and reverse treat this as failure after their
     * waits.
     */
    public boolean isErrorContained() {
        return !getLastErrorMessage().isEmpty();
    }

    /**
     * Starts SOFTPOS registration and blocks on the wrapper's monitor, then returns the access
     * code or an empty string. The last error message is set only when the controller throws or
     * the wait is interrupted. The returned code is not stored here; a caller must pass it to
     * setAccessCode for connectSoftpos to use it.
     */
    public String softposRegistration() {
        Log.d(TAG, "softposRegistration");

        String result = "";
        setLastErrorMessage("");
        try {
            synchronized(m_registrationCallback) {
                // Cleared under the monitor before starting, so a code left by an earlier run
                // cannot be returned when this one times out. The callbacks cannot write until
                // wait releases the monitor.
                m_registrationCallback.m_accessCode = "";
                PaymentController.getInstance().startSoftposRegistration(m_registrationCallback);
                // Registration may take up to 600000 ms (ten minutes). The result is whatever the
                // wrapper holds afterwards: the code from onFinished, or empty after onFailed or
                // when the wait runs out.
                m_registrationCallback.wait(600000);
                result = m_registrationCallback.getAccessCode();
            }
        } catch (PaymentControllerException | InterruptedException e) {
            setLastErrorMessage(e.getMessage());
            Log.e(TAG, "softposRegistration Ops! "+getLastErrorMessage());
        }
        Log.d(TAG, "softposRegistration: "+(!result.isEmpty() ? "success" : "failed!"));

        return result;
    }

    /**
     * Stores the code for setReader's SOFTPOS switch and also gives it to the controller as the
     * client product code, which pay reads back and logs before each payment.
     */
    public void setAccessCode(String value)
    {
        if(m_accessCode != value)
        {
            Log.d(TAG, "setAccessCode: " + value);

            m_accessCode = value;
            PaymentController.getInstance().setClientProductCode(m_accessCode);
        }
    }

    /////////// registration of the SoftPOS terminal (end)

    public boolean connectSoftpos(Context context) {
        // SOFTPOS takes no address; the access code from setAccessCode travels as a custom
        // parameter instead.
        Log.d(TAG, "connectSoftpos");

        boolean result = setReader(context, PaymentController.ReaderType.SOFTPOS, null);
        Log.d(TAG, "connectSoftpos: "+(result ? "success" : "failed!"));

        return result;
    }

    public boolean connectTTK(Context context) {
        Log.d(TAG, "connectTTK");

        // The TTK reader is reached through the fixed host and port string placed in the address
        // slot.
        boolean result = setReader(context, PaymentController.ReaderType.TTK, "127.0.0.1:43888"/*ip_address*/);
        Log.d(TAG, "connectTTK: "+(result ? "success" : "failed!"));

        return result;
    }

    /**
     * Account and product list from the latest successful login, static and so shared across
     * instances. Slip.init reads m_account only for logging.
     */
    private static Account m_account;
    private static ArrayList<PaymentProductItem> m_products;

    /**
     * Sets credentials and authenticates synchronously; no callback wait is involved. A valid
     * result fills the account fields, linked cards and product list. A null result is logged as a
     * lost connection and an invalid one as bad credentials. Both return false and leave account
     * data from an earlier login in place.
     */
    public boolean login(Context context, String login, String password)
    {
        Log.d(TAG, "login");

        boolean result = false;
        try {
            PaymentController.getInstance().setCredentials(login, password);

            APIAuthResult authResult = PaymentController.getInstance().auth(context);

            // Must run before initAccount, which appends to this list and would otherwise find
            // null on the first login.
            m_linkedCards  = new ArrayList<LinkedCard>();

            // The null check comes first because isValid cannot be called on a missing result.
            result = authResult!=null && authResult.isValid();
            if (result)
            {
                m_account = authResult.getAccount();
                initAccount(authResult.getAccount());
                m_products = authResult.getProducts();
                Log.d(TAG, "login Products: "+m_products);
            }
            else {
                if(authResult==null) {
                    Log.e(TAG, "login: Connection lost!");
                }
                else {
                    if (!authResult.isValid()) {
                        Log.e(TAG, "login: Invalid credentials!");
                    }
                }
            }
        } catch (PaymentControllerException e) {
            Log.e(TAG, "login Ops! "+e.getMessage());
            result = false;
        }

        Log.d(TAG, "login: "+(result ? "success" : "failed!"));

        return result;
    }

    private static String m_bankName;
    private static String m_clientName;
    private static String m_clientLegalName;
    private static String m_clientPhone;
    private static String m_clientWeb;
    private static HashMap<PaymentController.PaymentMethod, Map<String, String>> m_acquirersByMethods;
    /**
     * Copies the bank and client details and the acquirer map into static fields that the getters
     * read; a null account leaves them as they were. Linked cards are appended to the list that
     * login has just recreated, so this method relies on that list being non-null.
     */
    private void initAccount(Account account)
    {
        if (account != null)
        {
            Log.d(TAG, "initAccount");

            m_bankName = account.getBankName();
            Log.d(TAG, "initAccount BankName: "+m_bankName);
            m_clientName = account.getClientName();
            Log.d(TAG, "initAccount ClientName: "+m_clientName);
            m_clientLegalName = account.getClientLegalName();
            Log.d(TAG, "initAccount ClientLegalName: "+m_clientLegalName);
            m_clientPhone = account.getClientPhone();
            Log.d(TAG, "initAccount ClientPhone: "+m_clientPhone);
            m_clientWeb = account.getClientWeb();
            Log.d(TAG, "initAccount ClientWeb: "+m_clientWeb);
            m_acquirersByMethods = account.getAcquirersByMethods();
            Log.d(TAG, "initAccount AcquirersByMethods: "+m_acquirersByMethods);

            if (account.getLinkedCards() != null) {
                m_linkedCards.addAll(account.getLinkedCards());
                Log.d(TAG, "login LinkedCards: "+m_linkedCards);
            }
        }
    }

    public String getBankName() {
        return m_bankName;
    }

    public String getClientName() {
        return m_clientName;
    }

    public String getClientLegalName() {
        return m_clientLegalName;
    }

    public String getClientPhone() {
        return m_clientPhone;
    }

    public String getClientWeb() {
        return m_clientWeb;
    }

    /**
     * Receipt data of the last payment result, flattened into plain fields so the getSlip getters
     * never touch SDK objects. reset sets every string to empty, the amount to zero and the date
     * to the current time.
     */
    private class Slip
    {
        public String transactionID;

        public Date date = null;

        public String terminalName;

        public String invoice;

        public String acquirerApprovalCode;

        public String cardIin;
        public String cardPanMasked;

        public String cardExpireDate;

        public String operation;

        public double amount;

        public boolean isRequiresSignature;

        public String emvTVR;
        public String emvAID;
        public String emvAPN;

        public String RRN;

        /**
         * pay calls this before every payment, so an RRN left by an earlier payment cannot make a
         * new one look successful.
         */
        public void reset() {
            transactionID = "";
            date = new Date();
            terminalName = "";
            invoice = "";
            acquirerApprovalCode = "";
            cardIin = "";
            cardPanMasked = "";
            cardExpireDate = "";
            operation = "";
            amount = 0;
            isRequiresSignature = false;
            emvTVR = "";
            emvAID = "";
            emvAPN = "";
            RRN = "";
    }

        Slip() { reset(); }

        /**
         * Fills the fields from a payment result, starting from reset so nothing of the previous
         * result survives; a null result leaves the defaults. Card, EMV and amount fields come
         * from the transaction item, and the signature flag comes from the result itself. A
         * NullPointerException, for example from a missing card object, is caught and logged.
         * Fields assigned before it keep their values and the rest keep their defaults, including
         * isRequiresSignature, which is read last.
         */
        public void init(PaymentResultContext paymentResult) {
            try {
                reset();

                if (paymentResult != null)
                {
                    Log.d(TAG, "Slip init");

                    transactionID = paymentResult.getTranId();

                    Log.d(TAG, "transactionID: " + transactionID);

                    TransactionItem item = paymentResult.getTransactionItem();
                    if (item != null)
                    {
                        // The account is only logged here; none of its values goes into the slip.
                        if (m_account != null) {
                            Log.d(TAG, "bankName " + m_account.getBankName());
                            Log.d(TAG, "clientName " + m_account.getClientName());
                            Log.d(TAG, "clientLegalName " + m_account.getClientLegalName());
                            Log.d(TAG, "clientPhone " + m_account.getClientPhone());
                            Log.d(TAG, "clientWeb " + m_account.getClientWeb());
                        }

                        date = item.getDate();
                        Log.d(TAG, "date: " + date.toString());

                        terminalName = item.getTerminalName();
                        Log.d(TAG, "terminalName: " + terminalName);

                        invoice = item.getInvoice();
                        Log.d(TAG, "invoice: " + invoice);

                        acquirerApprovalCode = item.getApprovalCode();
                        Log.d(TAG, "acquirerApprovalCode: " + acquirerApprovalCode);

                        cardIin = item.getCard().getIin();
                        Log.d(TAG, "cardIin: " + cardIin);
                        cardPanMasked = item.getCard().getPanMasked();
                        Log.d(TAG, "cardPanMasked: " + cardPanMasked);
                        cardExpireDate = item.getCard().getExp();
                        Log.d(TAG, "cardExpireDate: " + cardExpireDate);

                        RRN = item.getRRN();
                        Log.d(TAG, "RRN: " + RRN);

                        // Each EMV tag is copied only when its key is present, so a missing tag
                        // keeps its empty default.
                        HashMap<String, String> emvData = item.getEMVData();
                        if (emvData != null) {
                            if (emvData.containsKey("TVR"))
                            {
                                emvTVR = emvData.get("TVR");
                                Log.d(TAG, "emvTVR: " + emvTVR);
                            }
                            if (emvData.containsKey("AID"))
                            {
                                emvAID = emvData.get("AID");
                                Log.d(TAG, "emvAID: " + emvAID);
                            }
                            if (emvData.containsKey("APN"))
                            {
                                emvAPN = emvData.get("APN");
                                Log.d(TAG, "emvAPN: " + emvAPN);
                            }
                        }

                        operation = item.getOperation();
                        Log.d(TAG, "operation: " + operation);

                        amount = item.getAmount();
                        Log.d(TAG, "amount: " + amount);
                    }

                    isRequiresSignature = paymentResult.isRequiresSignature();
                    Log.d(TAG, "isRequiresSignature: " + isRequiresSignature);
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "Slip init Ops! "+e.getMessage());
            }
        }
    }
    /**
     * Created in the constructor and afterwards only changed in place by reset and init, so the
     * getters can dereference it at any time.
     */
    private Slip m_slip;

    /**
     * All slip getters read the state left by the last reset or init: before any payment the
     * strings are empty and the amount is 0.
     */
    public String getSlipTransactionID() {
        return m_slip.transactionID;
    }

    /**
     * Two-digit day, month and year separated by dots, then 24-hour time with seconds. The
     * formatter is static and shared by all instances.
     */
    private final static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
    /**
     * Before any result arrives, this formats the time of the last reset.
     */
    public String getSlipDate() {
        return simpleDateFormat.format(m_slip.date);
    }

    public String getSlipTerminalName() {
        return m_slip.terminalName;
    }

    public String getSlipInvoice() {
        return m_slip.invoice;
    }

    public String getSlipAcquirerApprovalCode() {
        return m_slip.acquirerApprovalCode;
    }

    public String getSlipCardIin() {
        return m_slip.cardIin;
    }
    public String getSlipCardPanMasked() {
        return m_slip.cardPanMasked;
    }

    public String getSlipCardExpireDate() {
        return m_slip.cardExpireDate;
    }

    public String getSlipRRN() {
        return m_slip.RRN;
    }

    public String getSlipOperation() {
        return m_slip.operation;
    }

    public double getSlipAmount() {
        return m_slip.amount;
    }

    public boolean isSlipIsRequiresSignature() {
        return m_slip.isRequiresSignature;
    }

    public String getSlipEmvTVR() {
        return m_slip.emvTVR;
    }

    public String getSlipEmvAID() {
        return m_slip.emvAID;
    }

    public String getSlipEmvAPN() {
        return m_slip.emvAPN;
    }

    /**
     * Creates the slip first because every slip getter dereferences it. The controller settings
     * belong to the singleton, so every new instance applies them again, including the DEBUG flag.
     */
    public IBoxPro()
    {
        m_slip = new Slip();
        PaymentController.getInstance().setSingleStepEMV(true);
        PaymentController.getInstance().setRepeatOnError(false);

        PaymentController.DEBUG = true;
    }

    /**
     * Passed as the external ID of every payment and reversal; it stays empty until
     * setApplicationUuid is called.
     */
    private static String m_applicationUuid = "";

    public void setApplicationUuid(String value) {
        m_applicationUuid = value;
    }

    /**
     * True right after setReader has enabled a reader. The first pay or reverse after that clears
     * it without re-enabling. Every later one calls enableReader first and may wait up to 30000 ms
     * again.
     */
    private static boolean isFirstPayment = true;

    /**
     * Starts a card payment in RUB and blocks up to 60000 ms for the listener. It returns false
     * without starting when a payment is already in progress. It also returns false after a
     * timeout, an error reported through the callbacks, or a controller exception, whose text
     * becomes the last error message. Success needs both an empty error message and a non-empty
     * RRN in the slip that the result filled.
     */
    public boolean pay(Context context, double amount, String receiptPhone, String receiptEmail) {
        boolean result = false;
        setLastErrorMessage("");
        m_slip.reset();
        try {
            if(!PaymentController.getInstance().isPaymentInProgress()) {
                // The monitor is held from setup through startPayment. setPaymentResult and the
                // error callback lock the same object, so they cannot notify before wait releases
                // it, and no notification is lost.
                synchronized(m_paymentResultCallback) {
                    final PaymentContext paymentContext = new PaymentContext();
                    paymentContext.setMethod(PaymentController.PaymentMethod.CARD);
                    paymentContext.setAmount(amount);
                    paymentContext.setDescription("Оплата чека (Старт на Android)");
                    paymentContext.setCurrency(PaymentController.Currency.RUB);
                    paymentContext.setReceiptPhone(receiptPhone);
                    paymentContext.setReceiptEmail(receiptEmail);
                    paymentContext.setExtID(m_applicationUuid);
                    paymentContext.setSkipFiscalization(true); // eliminate the generation of receipt
                    if (PaymentController.getInstance().getReaderType().isTTK())
                    {
                        // Random ERN for TTK: Math.random in [0, 1) times 999999999, plus 1,
                        // truncated, gives 1 to 999999999. For example, 0.5 gives 500000000.5,
                        // stored as 500000000.
                        paymentContext.setErn((int)(Math.random()*999999999+1));
                    }

                    // Re-enables the reader before every payment except the first after setReader;
                    // the payment starts whatever enableReader returns.
                    if (!isFirstPayment)
                    {
                        enableReader();
                    }
                    isFirstPayment = false;

                    // Opens a new payment session right before the start; the access code read
                    // back is only logged.
                    PaymentController.getInstance().initPaymentSession();
                    String accessCode = PaymentController.getInstance().getClientProductCode();
                    Log.d(TAG, "accessCode: "+accessCode);

                    PaymentController.getInstance().startPayment(context, paymentContext);

                    // A timeout with no callback leaves the slip reset and its RRN empty, so the
                    // check below reports failure.
                    m_paymentResultCallback.wait(60000);
                    result = !isErrorContained() && !m_slip.RRN.isEmpty();
                }
            }
        } catch (PaymentControllerException | InterruptedException e) {
            setLastErrorMessage(e.getMessage());
            Log.e(TAG, "pay Ops! "+getLastErrorMessage());
        }
        Log.d(TAG, "pay: "+(result ? "success" : "failed!"));

        return result;
    }

    /**
     * Looks up the transaction by ID, then cancels it when the history allows that, otherwise
     * returns it when a return is allowed, blocking up to 60000 ms like pay. When neither is
     * allowed it sets a fixed error message and returns false at once. The slip is refilled only
     * if a result arrives; otherwise it keeps its earlier data.
     */
    public boolean reverse(Context context, String transactionId, String receiptPhone, String receiptEmail) {
        boolean result = false;

        boolean canCancel = false, canReturn = false;
        APIGetHistoryResult historyResult = PaymentController.getInstance().getTransactionByID(context, transactionId);
        // Only the first transaction returned decides which actions are allowed.
        if (historyResult.isValid() && !historyResult.getTransactions().isEmpty()) {
            TransactionItem item = historyResult.getTransactions().get(0);
            canCancel = item.canCancel();
            canReturn = item.canReturn();
        }
        if(canCancel || canReturn) {
            Log.d(TAG, (canCancel ? "cancel" : "return") + " transactionID: "+transactionId);

            setLastErrorMessage("");
            try {
                if (!PaymentController.getInstance().isPaymentInProgress()) {
                    synchronized(m_paymentResultCallback) {
                        final ReversePaymentContext reversePaymentContext = new ReversePaymentContext();
                        reversePaymentContext.setTransactionID(transactionId);
                        // CANCEL wins whenever it is allowed, even when RETURN is allowed too.
                        reversePaymentContext.setAction(canCancel ? PaymentController.ReverseAction.CANCEL : PaymentController.ReverseAction.RETURN);
                        reversePaymentContext.setReturnAmount(null);
                        reversePaymentContext.setCurrency(PaymentController.Currency.RUB);
                        reversePaymentContext.setReceiptPhone(receiptPhone);
                        reversePaymentContext.setReceiptEmail(receiptEmail);
                        reversePaymentContext.setExtID(m_applicationUuid);
                        if (PaymentController.getInstance().getReaderType().isTTK())
                        {
                            // Same ERN range as in pay: 1 to 999999999.
                            reversePaymentContext.setErn((int)(Math.random()*999999999+1));
                        }

                        // Shares isFirstPayment with pay, so a reversal right after setReader also
                        // skips re-enabling.
                        if (!isFirstPayment)
                        {
                            enableReader();
                        }
                        isFirstPayment = false;

                        PaymentController.getInstance().initPaymentSession();
                        // Cleared so that a wait that runs out with no callback is not taken for
                        // a result.
                        m_paymentResult = null;
                        PaymentController.getInstance().reversePayment(context, reversePaymentContext);

                        m_paymentResultCallback.wait(60000);
                        // Unlike pay, no RRN is checked here; the error text and whether a result
                        // arrived decide the result.
                        result = !isErrorContained() && m_paymentResult != null;
                    }
                }
            } catch (PaymentControllerException | InterruptedException e) {
                setLastErrorMessage(e.getMessage());
                Log.e(TAG, "revert Ops! "+getLastErrorMessage());
            }
        }
        else {
            // Also reached when the lookup is invalid or finds no transactions, because both flags
            // then stay false.
            setLastErrorMessage("impossible to make cancel or return transaction");
            return false;
        }
        Log.d(TAG, "revert: "+(result ? "success" : "failed!"));

        return result;
    }

    ///////////////// callbacks

    private PaymentResultContext m_paymentResult = new PaymentResultContext();

    /**
     * Both the outcome sink and the monitor that pay and reverse wait on: a notify on this object
     * wakes whichever of them is waiting. onFinished and the error callback both end up here.
     */
    private CallbackInterface.PaymentResultInterface m_paymentResultCallback = new CallbackInterface.PaymentResultInterface() {

        // Stores the result, rebuilds the slip from it, then wakes the waiter. The slip is
        // complete before notify, so pay sees the final RRN once it wakes.
        @Override
        public void setPaymentResult(PaymentResultContext paymentResultIn) {
            synchronized(this) {
                m_paymentResult = paymentResultIn;
                m_slip.init(m_paymentResult);

                notify();
            }
        }

        // onReaderEvent calls this for cancel, bad-swipe and timeout events. The message becomes
        // the last error and wakes the waiter, which then reports failure.
        @Override
        public void setPaymentError(String errorMessage) {
            synchronized(this) {
                Log.e(TAG, "setPaymentError: "+errorMessage);

                setLastErrorMessage(errorMessage);

                notify();
            }
        }
    };

    /**
     * Turns the controller's error into a Russian message for the user and wakes pay or reverse.
     * It locks m_paymentResultCallback instead of itself because that is the monitor they wait on,
     * and notify may only be called while holding it. A null error keeps the controller's own
     * text.
     */
    private CallbackInterface.PaymentErrorInterface m_paymentErrorCallback = new CallbackInterface.PaymentErrorInterface() {
        @Override
        public void setPaymentError(PaymentController.PaymentError error, String errorMessage, int errorCode) {

            synchronized(m_paymentResultCallback) {
                if (error == null) {
                    setLastErrorMessage(errorMessage);
                } else {
                    switch (error) {
                        case SERVER_ERROR: //!!! - server errors

                            // An empty server message is replaced by a generic failure text,
                            // because an empty last error would count as success.
                            if (errorMessage.isEmpty()) {
                                setLastErrorMessage("Ошибка выполнения транзакции");
                            } else {
                                setLastErrorMessage(errorMessage);
                            }
                            break;

                        case CONNECTION_ERROR: //!!! - server connection errors
                            setLastErrorMessage("Ошибка соединения с сервером");
                            break;
                        //!!! - general errors
                        case EMV_NOT_ALLOWED:
                            setLastErrorMessage("Чиповые транзакции не разрешены");
                            break;
                        case EMV_ZERO_TRAN_EMV:
                            setLastErrorMessage("Попытка провести транзакцию на нулевую сумму");
                            break;
                        case NFC_NOT_ALLOWED:
                            setLastErrorMessage("NFC транзакции не разрешены");
                            break;
                        case EMV_CANCEL:
                            setLastErrorMessage("Транзакция отменена");
                            break;
                        case EMV_DECLINED:
                            setLastErrorMessage("Транзакция отклонена");
                            break;
                        case EMV_ERROR:
                            setLastErrorMessage("Общая ошибка EMV");
                            break;
                        case EMV_TERMINATED:
                            setLastErrorMessage("Транзакция прервана");
                            break;
                        case EMV_CARD_ERROR:
                            setLastErrorMessage("Ошибка карты");
                            break;
                        case EMV_DEVICE_ERROR:
                            setLastErrorMessage("Ошибка ридера");
                            break;
                        case EMV_CARD_BLOCKED:
                            setLastErrorMessage("Карта заблокирована");
                            break;
                        case EMV_CARD_NOT_SUPPORTED:
                            setLastErrorMessage("Карта не поддерживается");
                            break;
                        case NO_SUCH_TRANSACTION:
                            setLastErrorMessage("Транзакция не была найдена, либо не уникальна");
                            break;
                        case TRANSACTION_NULL_OR_EMPTY:
                            setLastErrorMessage("Ошибка создания транзакции");
                            break;
                        case INVALID_INPUT_TYPE:
                            setLastErrorMessage("Неправильный тип ввода");
                            break;
                        case INVALID_AMOUNT:
                            setLastErrorMessage("Сумма возврата/отмены превышает остаток транзакции");
                            break;
                        case TTK_FAILED:
                            // The controller's message is appended in parentheses here and in the
                            // other formatted cases; DEFERRED_FAILED has only a fixed text.
                            setLastErrorMessage(String.format("Ошибка оплаты через устройство (%s)", errorMessage));
                            break;
                        case EXT_APP_FAILED:
                            setLastErrorMessage(String.format("Ошибка оплаты через внешнее приложение (%s)", errorMessage));
                            break;
                        case NFC_LIMIT_EXCEEDED:
                            setLastErrorMessage("Превышен лимит по бесконтактной оплате");
                            break;
                        case SWIPE_NOT_ALLOWED:
                            setLastErrorMessage("Транзакция магнитной лентой не разрешена");
                            break;
                        case BLOCKLISTED:
                            setLastErrorMessage("Карта в черном списке");
                            break;
                        case RESUBMIT_FAILED:
                            setLastErrorMessage(String.format("Ошибка подтверждения операции (%s)", errorMessage));
                            break;
                        case DEFERRED_FAILED:
                            setLastErrorMessage(String.format("Ошибка формирования данных отложенной\nавторизации"));
                            break;
                        case INTERNAL_ERROR:
                            setLastErrorMessage(String.format("Непредвиденная ошибка выполнения операции (%s)", errorMessage));
                            break;
                        // Any error without its own case gets a generic EMV message.
                        default:
                            setLastErrorMessage("Ошибка EMV");
                            break;
                    }

                }

                Log.e(TAG, "setPaymentError msg: " + getLastErrorMessage());

                m_paymentResultCallback.notify();
            }
        }
    };


    /**
     * Wakes enableReader, which waits on this object, only on INIT_SUCCESSFULLY. Every other event
     * passes without effect, so after INIT_FAILED enableReader keeps waiting until its 30000 ms
     * timeout.
     */
    private CallbackInterface.ReaderConnectedInterface m_readerConnectedCallback = new CallbackInterface.ReaderConnectedInterface() {

        @Override
        public void checkIsConnected(PaymentController.ReaderEvent event) {

            synchronized(this) {
                if (event != null) {
                    switch (event) {
                        case CONNECTED:     // ридер подключен
                            break;
                        case DISCONNECTED:  // ридер отключен
                            break;
                        case START_INIT:    // начало инициализации ридера
                            break;
                        case INIT_SUCCESSFULLY:     // инициализация завершена успешно
                            notify();
                            break;
                        case INIT_FAILED:   // возникла ошибка инициализации
                            break;
                        case SWIPE_CARD:    // обнаружено проведение магнитной полосой
                            break;
                        case EMV_TRANSACTION_STARTED:   // начата чиповая транзакция
                            break;
                        case NFC_TRANSACTION_STARTED:   // начата бесконтактная транзакция
                            break;
                        case WAITING_FOR_CARD:// ожидание проведения магнитной полосой или вставки чиповой карты
                            break;
                        case PAYMENT_CANCELED:  // отмена платежа пользователем
                            break;
                        case EJECT_CARD:
                            break;
                        case BAD_SWIPE:
                            break;
                        case LOW_BATTERY:
                            break;
                        case CARD_TIMEOUT:
                            break;
                        case CARD_INFO_RECEIVED:
                            break;
                        case PIN_TIMEOUT:
                            break;
                    }
                }
            }
        }
    };


    /**
     * Registered by every enableReader call. It turns controller events into calls on the callback
     * objects above; all its other methods only log and return fixed answers.
     */
    private PaymentControllerListener m_paymentControllerListener = new PaymentControllerListener() {

        @Override
        public void onTransactionStarted(String operationID) {
            Log.d(TAG, "onTransactionStarted transactionID: "+operationID);
        }

        @Override
        public void onFinished(PaymentResultContext paymentResult) {
            Log.d(TAG, "onFinished");

            // Clearing the last error before handing over the result means pay and reverse judge a
            // finished operation by the result alone, even if an error text was set earlier in the
            // same session.
            setLastErrorMessage("");
            m_paymentResultCallback.setPaymentResult(paymentResult);
        }

        @Override
        public void onError(PaymentController.PaymentError error, String errorMessage, int errorCode) {
            Log.e(TAG, "onError");

            // Delegates to the error callback, which maps the error to a message and wakes the
            // waiter; the mapping uses only error and errorMessage.
            m_paymentErrorCallback.setPaymentError(error, errorMessage, errorCode);
        }


        // Logs a message for each event. PAYMENT_CANCELED, BAD_SWIPE, CARD_TIMEOUT and PIN_TIMEOUT
        // also end a waiting pay or reverse as failures through setPaymentError. Every non-null
        // event is then passed to the reader callback, which lets INIT_SUCCESSFULLY end the wait
        // in enableReader.
        @Override
        public void onReaderEvent(PaymentController.ReaderEvent event, Map<String, String> params) {
            Log.w(TAG, "onReaderEvent");

            if(event != null)
            {
                String msg = "";
                switch(event)
                {
                    case CONNECTED:     // ридер подключен
                        msg = "Считыватель карт был подключен";
                        break;
                    case DISCONNECTED:  // ридер отключен
                        msg = "Считыватель карт был отключен";
                        break;
                    case START_INIT:    // начало инициализации ридера
                        msg = "Начало инициализации";
                        break;
                    case INIT_SUCCESSFULLY:     // инициализация завершена успешно
                        msg = "Инициализация завершена успешно"+"\n"+"ReaderInfo: "+params;
                        break;
                    case INIT_FAILED:   // возникла ошибка инициализации
                        msg = "Произошла ошибка инициализации";
                        break;
                    case SWIPE_CARD:    // обнаружено проведение магнитной полосой
                        msg = "Обнаружено проведение магнитной полосой";
                        break;
                    case EMV_TRANSACTION_STARTED:   // начата чиповая транзакция
                        msg = "Начата чиповая транзакция";
                        break;
                    case NFC_TRANSACTION_STARTED:   // начата бесконтактная транзакция
                        msg = "Начата NFC транзакция";
                        break;
                    case WAITING_FOR_CARD:      // ожидание проведения магнитной полосой или вставки чиповой карты
                        msg = "Ожидание проведения магнитной полосой или вставки"+"\n"+"чиповой карты";
                        break;
                    case PAYMENT_CANCELED:
                        msg = "Платеж отменен пользователем";
                        m_paymentResultCallback.setPaymentError(msg);
                        break;
                    case EJECT_CARD:
                        msg = "Извлеките карту";
                        break;
                    case BAD_SWIPE:
                        msg = "Не удалось считать данные магнитной ленты";
                        m_paymentResultCallback.setPaymentError(msg);
                        break;
                    case LOW_BATTERY:
                        msg = "Уровень заряда батареи считывателя карт менее 10%";
                        break;
                    case CARD_TIMEOUT:
                        msg = "Превышен таймаут ожидания карты";
                        m_paymentResultCallback.setPaymentError(msg);
                        break;
                    case CARD_INFO_RECEIVED:
                        msg = "Получена информация о карте"+"\n"+"CardInfo: "+params;
                        break;
                    case PIN_TIMEOUT:
                        msg = "Превышен таймаут ожидания ввода PIN";
                        m_paymentResultCallback.setPaymentError(msg);
                        break;

                }
                Log.w(TAG, "onReaderEvent: "+msg);

                m_readerConnectedCallback.checkIsConnected(event);
            }

        }

        // Answers 0 for any application list, without asking the user.
        @Override
        public int onSelectApplication(List<String> apps)
        {
            Log.d(TAG, "onSelectApplication");
            return 0;
        }

        // Answers false for any offered schedule; onScheduleCreationFailed and
        // onCancellationTimeout below also answer false.
        @Override
        public boolean onConfirmSchedule(List<Map.Entry<Date, Double>> schedule, double amount)
        {
            Log.d(TAG, "onConfirmSchedule");
            return false;
        }

        @Override
        public boolean onScheduleCreationFailed(PaymentController.PaymentError error, String errorMessage, int errorCode)
        {
            Log.d(TAG, "onScheduleCreationFailed");
            return false;
        }

        @Override
        public boolean onCancellationTimeout()
        {
            Log.d(TAG, "onCancellationTimeout");
            return false;
        }

        // This and the remaining callbacks down to the NFC power results only log and return.
        @Override
        public void onPinRequest()
        {
            Log.d(TAG, "onPinRequest");
        }

        @Override
        public void onPinEntered()
        {
            Log.d(TAG, "onPinEntered");
        }

        @Override
        public void onAutoConfigUpdate(double progress)
        {
            Log.d(TAG, "onAutoConfigUpdate");
        }

        @Override
        public void onAutoConfigFinished(boolean success, String configJson, boolean configStored)
        {
            Log.d(TAG, "onAutoConfigFinished");
        }

        @Override
        public void onBatteryState(double level)
        {
            Log.d(TAG, "onBatteryState");
        }

        // Answers null for any list of available input types.
        @Override
        public PaymentController.PaymentInputType onSelectInputType(List<PaymentController.PaymentInputType> availableInputTypes)
        {
            Log.d(TAG, "onSelectInputType");
            return null;
        }

        @Override
        public void onSwitchedToCNP()
        {
            Log.d(TAG, "onSwitchedToCNP");
        }

        @Override
        public void onSearchMifareCard(Hashtable<String, String> a_hash)
        {
            Log.d(TAG, "onSearchMifareCard");
        }

        @Override
        public void onVerifyMifareCard(boolean success)
        {
            Log.d(TAG, "onVerifyMifareCard");
        }

        @Override
        public void onWriteMifareCard(boolean success)
        {
            Log.d(TAG, "onWriteMifareCard");
        }

        @Override
        public void onReadMifareCard(Hashtable<String, String> a_hash)
        {
            Log.d(TAG, "onReadMifareCard");
        }

        @Override
        public void onOperateMifareCard(Hashtable<String, String> a_hash)
        {
            Log.d(TAG, "onOperateMifareCard");
        }

        @Override
        public void onTransferMifareData(String data)
        {
            Log.d(TAG, "onTransferMifareData");
        }

        @Override
        public void onFinishMifareCard(boolean success)
        {
            Log.d(TAG, "onFinishMifareCard");
        }

        @Override
        public void onReturnPowerOnNFCResult(boolean is_success)
        {
            Log.d(TAG, "onReturnPowerOnNFCResult");
        }

        @Override
        public void onReturnNFCApduResult(boolean is_success, String apdu_result, int apdu_len)
        {
            Log.d(TAG, "onReturnNFCApduResult");
        }

        @Override
        public void onReturnPowerOffNFCResult(boolean is_success)
        {
            Log.d(TAG, "onReturnPowerOffNFCResult");
        }

    };

}
