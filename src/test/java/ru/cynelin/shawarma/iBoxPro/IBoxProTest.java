/*
 * Drives the IBoxPro model through a card-payment session. The session connects a reader over
 * Bluetooth, USB, TTK or softpos, logs in, pays and reverses, and reads the results from slip
 * getters that describe the last operation. State carries across calls: a connected reader and a
 * login allow payments, and each payment or reversal replaces the slip. Connecting another reader
 * closes the previous reader's batch, which turns a later reversal into a return. The refused
 * calls tested here return false; payment and login refusals also leave text in
 * getLastErrorMessage.
 */
package ru.cynelin.shawarma.iBoxPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class IBoxProTest {

    /**
     * The credentials the model accepts; the last test shows a different password being refused.
     */
    private static final String LOGIN = "cafe@shawarma.ru";
    private static final String PASSWORD = "secret";

    private final Context context = RuntimeEnvironment.getApplication();
    private final IBoxPro box = new IBoxPro();

    @Test
    public void modelConnectsBluetoothReaderSignsInPaysAndCancels() {
        String reader = "00:11:22:33:44:55";
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        // connectBtP17 succeeds for this address only because it is among the adapter's bonded
        // devices; the last test's unbonded address is refused.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(reader)));

        assertTrue(box.connectBtP17(context, reader));
        assertTrue(box.isReaderConnected());
        assertTrue(box.login(context, LOGIN, PASSWORD));
        assertEquals("Stand-in acquiring bank", box.getBankName());
        assertEquals("cafe", box.getClientName());
        // For this login the client name is the part before '@', and the legal name prefixes it
        // with "ИП ".
        assertEquals("ИП cafe", box.getClientLegalName());
        assertTrue(box.getClientPhone().matches("\\+7900\\d{7}"));
        assertEquals("https://shawarma.ru", box.getClientWeb());

        assertTrue(box.pay(context, 3500.5, "+79001234567", "guest@mail.ru"));
        String id = box.getSlipTransactionID();
        assertEquals(3500.5, box.getSlipAmount(), 0);
        assertEquals("Оплата", box.getSlipOperation());
        // The terminal name combines the reader kind and the Bluetooth address that was connected.
        assertEquals("P17 " + reader, box.getSlipTerminalName());
        assertTrue(box.getSlipRRN().matches("\\d{12}"));
        assertTrue(box.getSlipAcquirerApprovalCode().matches("\\d{6}"));
        assertFalse(box.getSlipInvoice().isEmpty());
        assertEquals("411111 411111******1111 12/30", box.getSlipCardIin() + " "
                + box.getSlipCardPanMasked() + " " + box.getSlipCardExpireDate());
        assertTrue(box.isSlipIsRequiresSignature());
        assertEquals("0000008000 A0000000031010 VISA",
                box.getSlipEmvTVR() + " " + box.getSlipEmvAID() + " " + box.getSlipEmvAPN());
        // Slip dates use the two-digit pattern dd.dd.dd dd:dd:dd.
        assertTrue(box.getSlipDate().matches("\\d\\d\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // Reversed in the same open batch, the payment is cancelled ("Отмена") for its full 3500.5
        // under a new transaction id; compare the closed-batch return further down.
        assertTrue(box.reverse(context, id, "+79001234567", ""));
        assertEquals("Отмена", box.getSlipOperation());
        assertEquals(3500.5, box.getSlipAmount(), 0);
        assertNotEquals(id, box.getSlipTransactionID());
        assertFalse(box.isErrorContained());

        box.disableReader();
        assertFalse(box.isReaderConnected());
    }

    @Test
    public void laterPaymentsEnableTheReaderAgainAndAClosedBatchIsReturnedOnce() {
        assertTrue(box.connectUsbP17(context));
        assertTrue(box.login(context, LOGIN, PASSWORD));
        // Two payments, 100 then 200; the slip holds only the later one, so the first id must be
        // saved beforehand.
        assertTrue(box.pay(context, 100, "", ""));
        String first = box.getSlipTransactionID();
        assertTrue(box.pay(context, 200, "", ""));
        assertEquals(200, box.getSlipAmount(), 0);

        // connecting another reader disables the first one, which closes its batch
        assertTrue(box.connectTTK(context));
        // The first payment's batch was closed by the reader switch, so its reversal becomes a
        // return ("Возврат") of 100 rather than a cancel.
        assertTrue(box.reverse(context, first, "", ""));
        assertEquals("Возврат", box.getSlipOperation());
        assertEquals(100, box.getSlipAmount(), 0);

        // A second reversal of the same id is refused, so a payment from a closed batch can be
        // returned only once.
        assertFalse(box.reverse(context, first, "", ""));
        assertEquals("impossible to make cancel or return transaction", box.getLastErrorMessage());
    }

    @Test
    public void softposConnectsWithTheCodeItsRegistrationDelivers() {
        assertTrue(box.login(context, LOGIN, PASSWORD));
        // Registration needs a login and yields an eight-digit code; setAccessCode with that code
        // must come before connectSoftpos, and the slip then names "SOFTPOS " plus the code.
        String code = box.softposRegistration();
        assertTrue(code.matches("\\d{8}"));
        box.setAccessCode(code);
        assertTrue(box.connectSoftpos(context));
        assertTrue(box.pay(context, 10, "", ""));
        assertEquals("SOFTPOS " + code, box.getSlipTerminalName());
    }

    @Test
    public void refusalsAndPaymentErrorsFillTheLastErrorMessage() {
        assertTrue(box.connectUsbP17(context));
        assertTrue(box.login(context, LOGIN, PASSWORD));
        // A zero amount is refused before any payment, with isErrorContained set and a Russian
        // message.
        assertFalse(box.pay(context, 0, "", ""));
        assertTrue(box.isErrorContained());
        assertEquals("Попытка провести транзакцию на нулевую сумму", box.getLastErrorMessage());

        // A failed login also ends the earlier session: payment and softpos registration then fail
        // with "Not authorized", and registration returns an empty code.
        assertFalse(box.login(context, LOGIN, "wrong"));
        assertFalse(box.pay(context, 10, "", ""));
        assertEquals("Not authorized", box.getLastErrorMessage());
        assertEquals("", box.softposRegistration());
        assertEquals("Not authorized", box.getLastErrorMessage());

        // The address is not bonded, so the connection fails and no reader stays connected.
        assertFalse(box.connectBtP17(context, "66:55:44:33:22:11"));
        assertFalse(box.isReaderConnected());
    }
}
