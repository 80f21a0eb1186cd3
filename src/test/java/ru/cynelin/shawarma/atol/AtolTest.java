package ru.cynelin.shawarma.atol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AtolTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test method, so each test gets its own Atol and no
     * connection or builder state carries over between tests.
     */
    private final Atol atol = new Atol();

    @Before
    public void setUp() {
        // Every other call in these tests depends on this connection, as the first test shows by
        // repeating calls after disconnecting.
        assertTrue(atol.connect(context, "127.0.0.1", 5555));
        // Clears both builders so setters left from an earlier test cannot leak into the next
        // openPurchase or registerPosition.
        atol.resetPurchase();
        atol.resetPosition();
    }

    @After
    public void tearDown() {
        atol.disconnect();
    }

    @Test
    public void connectsOverTcpAndEveryCallNeedsTheConnection() {
        assertTrue(atol.isConnected());
        assertFalse(atol.getVersion().isEmpty());

        // Once disconnected, the getters fall back to neutral values instead of failing: an empty
        // string for the version and serial, 0 for the cash, -1 for the OFD port, and false for
        // actions such as xReport.
        atol.disconnect();
        assertFalse(atol.isConnected());
        assertEquals("", atol.getVersion());
        assertFalse(atol.xReport());
        assertEquals(0, atol.getCashInDrawer(), 0);
        assertEquals(-1, atol.getOfdPort());
        assertEquals("", atol.getSerialNumber());

        // An empty host refuses to connect, leaves the object disconnected and records a non-empty
        // last error message.
        assertFalse(atol.connect(context, "", 5555));
        assertFalse(atol.isConnected());
        assertFalse(atol.xReport());
        assertFalse(atol.getLastErrMsg().isEmpty());
    }

    @Test
    public void shiftOpensMovesCashAndCloses() {
        // The first shift of a run is number 1, and its open date must lie within 5 seconds of the
        // current time in epoch seconds.
        assertTrue(atol.openShift("Ivanov", "7"));
        assertTrue(atol.queryShiftStatus());
        assertTrue(atol.isShiftOpened());
        assertFalse(atol.isShift24h());
        assertEquals(1, atol.getShiftNumber());
        assertTrue(Math.abs(atol.getOpenShiftDate() - System.currentTimeMillis() / 1000) < 5);

        // The 500 cash-in minus the 200 cash-out leaves 300 in the drawer before the receipt of
        // 430 is paid with 500 in cash.
        assertTrue(atol.cashIncome(500));
        assertTrue(atol.cashOutcome(200));
        assertEquals(300, atol.getCashInDrawer(), 0.001);
        receipt(1, 430);
        assertTrue(atol.registerPayments(500, 0, 0, 0, 0));
        assertTrue(atol.closePurchase());
        assertEquals(300 + 430, atol.getCashInDrawer(), 0.001); // the change of 70 goes back

        // The status is queried again after closeShift so that isShiftOpened reflects the closed
        // shift.
        assertTrue(atol.closeShift("Ivanov", "7"));
        assertTrue(atol.queryShiftStatus());
        assertFalse(atol.isShiftOpened());
    }

    @Test
    public void saleReceiptSendsItsDataAndAdvancesTheNumbers() {
        assertTrue(atol.openShift("Ivanov", "7"));
        // All receipt-level setters come before openPurchase, whose single openReceipt call
        // carries them.
        atol.setPurchaseCashier("Ivanov", "7");
        atol.setPurchaseType(1, true);
        atol.setPurchaseBuyersData("+79990000000", "Petrov", "7707083893");
        atol.setPurchaseTaxes(1);
        atol.setPurchaseAddUserReq("table", "5");
        assertTrue(atol.openPurchase());
        String open = logged("openReceipt");
        // The log must show purchase type 1 as 65545=1, the buyer's 7707083893 under 1228, and the
        // user requisite as one nested value. For example, tlv(1085, "table") gives 3d04 0500
        // 7461626c65, followed by tlv(1086, "5").
        assertTrue(open, open.contains(" 65545=1 ") && open.contains(" 1228=7707083893 ")
                && open.contains(" 1084=" + tlv(1085, "table") + tlv(1086, "5") + " ") && open.contains(" 65572=true"));

        // Position setters precede registerPosition; the price 250 and quantity 2 are logged as
        // 250.0 and 2.0.
        atol.setPositionMainParam("Shawarma", 250, 2, 6);
        atol.setPositionMeasure("pcs");
        atol.setIndustryPropIdentifierFOIV("030");
        atol.setIndustryPropDocFoundationDate("26.03.2022");
        atol.setIndustryPropDocFoundationNumber("477");
        atol.setIndustryPropValue("v");
        atol.setPositionAgentSign(16);
        atol.setPositionAgentData("Moscow", "7728168971", "Operator", "pay", "+71", "+72", "+73");
        atol.setPositionProvidersData("+74", "Provider", "7705034202");
        atol.setExcise(10);
        atol.setCountryOriginCode("643");
        atol.setPositionProductCode("0123");
        assertTrue(atol.registerPosition());
        String position = logged("registration");
        // The product code "0123" appears as the hex of its ASCII bytes (30313233). Agent and
        // provider data go out as chains of tlv values, and the line has to end with a 1231=
        // carrying no value.
        assertTrue(position, position.startsWith("registration 65631=Shawarma 65632=250.0 65633=2.0 65569=6 ")
                && position.contains(" 1162=30313233 ") && position.contains(" 1197=pcs ")
                && position.contains(" 1260=" + tlv(1262, "030") + tlv(1263, "26.03.2022") + tlv(1264, "477") + tlv(1265, "v") + " ")
                && position.contains(" 1222=16 1223=" + tlv(1005, "Moscow") + tlv(1016, "7728168971") + tlv(1026, "Operator")
                        + tlv(1044, "pay") + tlv(1073, "+71") + tlv(1074, "+72") + tlv(1075, "+73") + " ")
                && position.contains(" 1224=" + tlv(1171, "+74") + tlv(1225, "Provider") + " 1226=7705034202 ")
                && position.endsWith(" 1229=10.0 1230=643 1231="));

        // The receipt-wide tax, the total of 500 and the split payment of 300 + 200 must each
        // succeed before closePurchase.
        assertTrue(atol.registerPurchaseTax(0, 6));
        assertTrue(atol.registerTotal(500));
        assertTrue(atol.registerPayments(300, 200, 0, 0, 0));
        assertTrue(atol.closePurchase());

        // getLastDocumentData fills the last-document getters. The shift opening was document 1
        // and this receipt is document 2, while the purchase number counts receipts only. The
        // drawer ends at 300 because only the first payment slot adds cash.
        assertTrue(atol.getLastDocumentData());
        assertEquals(2, atol.getLastDocumentFd());
        assertFalse(atol.getLastDocumentFpd().isEmpty());
        assertTrue(Math.abs(atol.getLastDocumentDate() - System.currentTimeMillis() / 1000) < 5);
        assertTrue(atol.queryStatusPurchase());
        assertFalse(atol.isDocOpened());
        assertEquals(1, atol.getPurchaseNumber());
        assertEquals(2, atol.getDocumentNumber());
        assertEquals(300, atol.getCashInDrawer(), 0.001);
    }

    @Test
    public void receiptIsCancelledAndCorrectionReceiptsKeepTheirType() {
        assertTrue(atol.openShift("Ivanov", "7"));
        // After the 40 receipt is cancelled no receipt is open, so closePurchase fails.
        receipt(1, 40);
        assertTrue(atol.cancelPurchase());
        assertFalse(atol.closePurchase());
        assertTrue(atol.queryStatusPurchase());
        assertFalse(atol.isDocOpened());

        atol.resetPurchase();
        // Setting type 2 with correction data makes the openReceipt log show 65545=8, and that
        // stored type 8 is what the later reopen reuses.
        atol.setPurchaseType(2, false);
        atol.setCorrectionData(1, "42", 5, 2, 2024);
        assertTrue(atol.openPurchase());
        String open = logged("openReceipt");
        // The 1174 value must be a nested entry with header 9a04 0400, meaning a 4-byte value,
        // then any 8 hex digits, then tlv(1179, "42") = 9b0402003432. The four value bytes are
        // deliberately not pinned.
        assertTrue(open, open.matches(".* 65545=8 1173=1 1174=9a040400[0-9a-f]{8}" + tlv(1179, "42") + " .*"));
        assertTrue(atol.cancelPurchase());
        // openPurchase again without setPurchaseType: purchase.type is now 8
        assertTrue(atol.openPurchase());
        assertTrue(logged("openReceipt").contains(" 65545=8 "));
    }

    @Test
    public void reportsAndPrinting() {
        // The reports run without an open shift, and afterwards the last document number read back
        // is 1.
        assertTrue(atol.xReport());
        assertTrue(atol.techReport());
        assertTrue(atol.calcStateReport());
        assertTrue(atol.getLastDocumentData());
        assertEquals(1, atol.getLastDocumentFd());
        assertTrue(atol.printText("Thank you"));
        assertTrue(logged("printText").contains(" 65536=Thank you "));
        // A QR code is logged as a printBarcode call carrying the text and 65577=11.
        assertTrue(atol.printQrCode("t=20240305T1200&s=500.00"));
        assertTrue(logged("printBarcode").contains(" 65576=t=20240305T1200&s=500.00 65577=11"));
        // continuePrintRoutine returns nothing, so the test only checks that a continuePrint log
        // line exists.
        atol.continuePrintRoutine();
        assertNotNull(logged("continuePrint"));
    }

    @Test
    public void fiscalStorageDeviceDataAndCounters() {
        // queryStatusFs runs first because it fills the FN getters: a 16-character serial, type 1,
        // configured, and not yet in fiscal mode.
        assertTrue(atol.queryStatusFs());
        assertEquals(16, atol.getFnSerial().length());
        assertFalse(atol.getFnVersion().isEmpty());
        assertEquals(1, atol.getFnType());
        assertTrue(atol.isFnConfigured());
        assertFalse(atol.isFnFiscalMode() || atol.getFnNeedReplacement() || atol.getFnCriticalError());
        // The Wi-Fi configuration reports the same address and port the test connected to.
        assertTrue(atol.queryWiFiCfg());
        assertEquals("127.0.0.1", atol.getWiFiIp());
        assertEquals(5555, atol.getWiFiPort());
        assertEquals(14, atol.getSerialNumber().length());
        assertFalse(atol.getFsDateValidBefore().isEmpty());
        assertEquals(48, atol.readLineWidth());
        assertEquals(0, atol.isNotificationMemoryFull());

        assertTrue(atol.openShift("Ivanov", "7"));
        assertTrue(atol.cashIncome(1000));
        assertTrue(atol.cashOutcome(400));
        receipt(1, 500);
        assertTrue(atol.registerPayments(300, 200, 0, 0, 0));
        assertTrue(atol.closePurchase());
        receipt(2, 100);
        assertTrue(atol.registerPayments(100, 0, 0, 0, 0));
        assertTrue(atol.closePurchase());
        receipt(1, 50);
        assertTrue(atol.cancelPurchase());

        // The payment counters hold only the type 1 sale's 300 and 200, not the 100 paid on the
        // type 2 receipt. The cancelled 50 counts as one type 1 cancellation. The drawer traces as
        // 1000 - 400 + 300 - 100 = 800, so the type 2 receipt takes cash out.
        assertEquals(300, atol.getCountersPayments(0), 0.001);
        assertEquals(200, atol.getCountersPayments(1), 0.001);
        assertEquals(1, atol.getCountersPurchaseCount(1));
        assertEquals(1, atol.getCountersPurchaseCount(2));
        assertEquals(1, atol.getCountersCancellationPurchaseCount(1));
        assertEquals(0, atol.getCountersCancellationPurchaseCount(2));
        assertEquals(50, atol.getCountersCancellationSum(), 0.001);
        assertEquals(1, atol.getCountersInsertionCount());
        assertEquals(1000, atol.getCountersInsertionSum(), 0.001);
        assertEquals(1, atol.getCountersReserveCount());
        assertEquals(400, atol.getCountersReserveSum(), 0.001);
        assertEquals(1000 - 400 + 300 - 100, atol.getCashInDrawer(), 0.001);
    }

    @Test
    public void registrationIsSentReadBackRenewedAndClosed() {
        // The sender email stays empty until a registration has set it.
        assertEquals("", atol.getRecSenderEmail());
        assertTrue(atol.queryStatusFs());
        atol.setTaxationTypes(0x11);
        atol.setAgetSign(4);
        atol.setFfdVersion(120);
        atol.setInternetSign(true);
        atol.setMarkingSign(true);
        atol.setOfflineModeSign(false);
        atol.setFnsUrl("fns");
        atol.setOrganizationName("Cynelin LLC");
        atol.setOrganizationVATIN("7707083893");
        atol.setOrganizationEmail("shop");
        atol.setRegistrationNumber("0000000001012345");
        atol.setOfdVATIN("7704211201");
        atol.setOfdName("OFD");
        assertTrue(atol.registration());
        assertEquals("shop", atol.getRecSenderEmail());

        // The builder values are zeroed first, so the values asserted after queryRegistrationData
        // come from the stored registration: 0x11 reads as OSN and ESN, and agent sign 4 reads as
        // agent and paying agent.
        atol.setTaxationTypes(0);
        atol.setAgetSign(0);
        atol.setMarkingSign(false);
        assertTrue(atol.queryRegistrationData());
        assertEquals(0x11, atol.getTaxationTypes());
        assertTrue(atol.getIsOsn() && atol.getIsEsn() && !atol.getIsUsnIncome());
        assertEquals(4, atol.getAgentSign());
        assertTrue(atol.getIsAgent() && atol.getIsPayingAgent() && !atol.getIsAttorney());
        assertTrue(atol.getInternetSign() && atol.getMarkingSign() && !atol.getBsoSign());
        assertEquals(120, atol.getFfdVersion());
        assertEquals("Cynelin LLC", atol.getOrganizationName());
        assertEquals("fns", atol.getFnsUrl());
        assertEquals("7704211201", atol.getOfdVATIN());
        assertTrue(atol.getLastRegistrationData());
        assertEquals(1, atol.getRegistrationFd());
        assertEquals(1, atol.getRegistrationCount());
        assertFalse(atol.getRegistrationDate().isEmpty());

        // registration() picks re-registration only once queryStatusFs has seen the fiscal mode
        assertFalse(atol.registration());
        assertTrue(atol.queryStatusFs());
        assertTrue(atol.isFnFiscalMode());
        // Re-registering with offline mode on reads back the OFD VATIN as twelve zeros and an
        // empty FNS URL and email, and it raises the registration count to 2.
        atol.setOfflineModeSign(true);
        assertTrue(atol.registration());
        assertTrue(atol.queryRegistrationData());
        assertTrue(atol.getOfflineModeSign());
        assertEquals("000000000000", atol.getOfdVATIN());
        assertEquals("", atol.getFnsUrl());
        assertEquals("", atol.getOrganizationEmail());
        assertTrue(atol.getLastRegistrationData());
        assertEquals(2, atol.getRegistrationCount());

        // After closeFs, the FN reports post-fiscal mode and needs replacement.
        assertTrue(atol.closeFs());
        assertTrue(atol.queryStatusFs());
        assertTrue(atol.isFnPostFiscalMode() && atol.getFnNeedReplacement());
    }

    @Test
    public void settingsAreWrittenAndReadBack() {
        // Before anything is written, the OFD port reads -1 and the OISM host reads empty.
        assertEquals(-1, atol.getOfdPort());
        assertEquals("", atol.getHostOISM());
        // Each setter is checked by reading the value back through its matching getter.
        assertTrue(atol.setOfdSettings("127.0.0.1", 7000));
        assertEquals("127.0.0.1", atol.getOfdAddress());
        assertEquals(7000, atol.getOfdPort());
        assertTrue(atol.setDefaultSnoSettings(2));
        assertEquals(2, atol.getDefaultSnoSettings());
        assertTrue(atol.setHostOISM("127.0.0.1"));
        assertTrue(atol.setPortOISM(7001));
        assertTrue(atol.setHostOKP("localhost"));
        assertTrue(atol.setPortOKP(7002));
        assertEquals("127.0.0.1", atol.getHostOISM());
        assertEquals(7001, atol.getPortOISM());
        assertEquals("localhost", atol.getHostOKP());
        assertEquals(7002, atol.getPortOKP());
        assertTrue(atol.setValidateMarkWithFnmOnly(true));
        assertTrue(atol.setOfdAutoChannel());
    }

    @Test
    public void ffdVersionsAndKeyUpdate() {
        // The FFD versions read -1 until requestFfdVersions fills them.
        assertEquals(-1, atol.getMaxFfdKktVer());
        assertTrue(atol.requestFfdVersions());
        assertEquals(120, atol.getMaxFfdKktVer());
        assertEquals(120, atol.getMaxFsFfdVer());
        assertEquals(0, atol.getCurFfdKktVer());

        // Without an OKP host and port, updateFnmKeys fails with error code 1 and a description;
        // once both are set, it succeeds.
        assertFalse(atol.updateFnmKeys());
        assertEquals(1, atol.getUpdateFnmKeysErrCode());
        assertFalse(atol.getUpdateFnmKeysErrCodeDescription().isEmpty());
        assertTrue(atol.setHostOKP("localhost") && atol.setPortOKP(7002));
        assertTrue(atol.updateFnmKeys());
    }

    @Test
    public void markingCodeIsCheckedThenAcceptedOrDeclined() {
        assertTrue(atol.checkCodeMark("0104601234567890215abcde<GS>93dGVz", 2, 0.5, 11, 10));
        assertEquals(15, atol.getFsCheckCodeMarkStatus());
        assertEquals(0, atol.getValidationError());
        assertEquals(15, atol.getRequestResult());
        assertEquals(0, atol.getRequestResultCode());
        assertEquals(1, atol.getGoodsStatusInfo());
        String begin = logged("beginMarkingCodeValidation");
        assertTrue(begin, begin.contains(" 65760=0104601234567890215abcde\u001d93dGVz 65846=2 65633=0.5 65851=11 ")
                && begin.endsWith(" 65853=0.5/10"));
        // A checked code can be accepted only once; a second accept with no new check fails, and
        // decline below behaves the same way.
        assertTrue(atol.acceptMarkingCode());
        assertFalse(atol.acceptMarkingCode());

        // no group separator: the code is malformed; status 1 sends no quantity
        assertTrue(atol.checkCodeMark("0104601234567890215abcde93dGVz", 1, 1, 0, 0));
        // The code without a group separator still passes checkCodeMark but reports validation
        // error 1. Status 1 leaves the 65633 quantity out of the log.
        assertEquals(1, atol.getValidationError());
        assertFalse(atol.getValidationErrorDescription().isEmpty());
        assertFalse(logged("beginMarkingCodeValidation").contains(" 65633="));
        assertTrue(atol.declineMarkingCode());
        assertFalse(atol.declineMarkingCode());
    }

    @Test
    public void outOfOrderCallsAreRefused() {
        // Without an open shift, closeShift, cashIncome, openPurchase and closeFs are refused, and
        // the refusal leaves an error message.
        assertFalse(atol.closeShift("Ivanov", "7"));
        assertFalse(atol.getLastErrMsg().isEmpty());
        assertFalse(atol.cashIncome(100));
        atol.setPurchaseType(1, false);
        assertFalse(atol.openPurchase());
        assertFalse(atol.closeFs());

        // With the shift open, reopening it, a cash-out of 1, the receipt steps with no open
        // receipt, and purchase type 3 are all refused.
        assertTrue(atol.openShift("Ivanov", "7"));
        assertFalse(atol.openShift("Ivanov", "7"));
        assertFalse(atol.cashOutcome(1));
        assertFalse(atol.registerPosition());
        assertFalse(atol.registerPayments(10, 0, 0, 0, 0));
        assertFalse(atol.closePurchase());
        assertFalse(atol.cancelPurchase());
        atol.setPurchaseType(3, false);
        assertFalse(atol.openPurchase());

        atol.setPurchaseType(1, false);
        // While a receipt is open, a second openPurchase, an X report, closing the shift and
        // accepting a marking code are all refused.
        assertTrue(atol.openPurchase());
        assertFalse(atol.openPurchase());
        assertFalse(atol.xReport());
        assertFalse(atol.closeShift("Ivanov", "7"));
        assertFalse(atol.acceptMarkingCode());
    }

    /** Opens a receipt of the type with one position at the price. */
    private void receipt(int type, double price) {
        // The purchase is reset first because its settings, the type included, persist between
        // receipts, as the correction test shows.
        atol.resetPurchase();
        atol.setPurchaseType(type, false);
        assertTrue(atol.openPurchase());
        atol.resetPosition();
        atol.setPositionMainParam("Tea", price, 1, 6);
        assertTrue(atol.registerPosition());
    }

    /** The last driver call of that name, as the driver logged it with its params. */
    private static String logged(String call) {
        // Only the last matching line is kept, and null is returned when none matches.
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Fptr")) {
            // Appending a space lets a message that is only the call name match "call ", while a
            // call whose name merely begins with the same letters does not.
            if ((item.msg + " ").startsWith(call + " ")) last = item.msg;
        }
        return last;
    }

    /** One FFD TLV in hex: tag and length little-endian 16-bit, then the ASCII value. */
    private static String tlv(int tag, String value) {
        // For example, tlv(1179, "42") starts 9b04 for tag 0x049b and 0200 for length 2, then
        // appends 3432. The length counts chars, so it matches the byte count only for ASCII
        // values.
        StringBuilder hex = new StringBuilder(String.format("%02x%02x%02x%02x", tag & 0xff, tag >> 8, value.length() & 0xff, value.length() >> 8));
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
