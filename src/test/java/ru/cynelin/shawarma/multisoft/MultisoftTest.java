/*
 * Drives the Multisoft fiscal-register wrapper through a full lifecycle: connect, reset and
 * register the fiscal storage (FN), then open a day, move cash in and out, and issue sale and
 * correction receipts. It also covers reports, marking-code checks and closing the FN. Some state
 * lives in static fields, registrationData and purchase, which setUp replaces so that each test
 * starts connected, reset and with empty purchase and correction data. Printed output is logged
 * under the tag "FiscalCore", which printed() collects, and failures are explained by
 * getLastErrMsg after a false return. Order matters: registration comes before a day, a day before
 * receipts, and an open receipt blocks printing and closing the day.
 */
package ru.cynelin.shawarma.multisoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.cynelin.shawarma.atol.Atol;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.AgentTag;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.CorrectionReason;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.CorrectionRecType;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.Counter;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.FfdVersion;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.OperationType;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.RecType;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.RegParamsChangeCode;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.TaxCode;
import ru.cynelin.shawarma.multisoft.MultisoftEnums.TaxNum;

@RunWith(RobolectricTestRunner.class)
public class MultisoftTest {
    /**
     * The ASCII group separator inside marking codes; position data writes it as the text "<GS>",
     * and printed tag 1163 carries the real character.
     */
    private static final String GS = "\u001D";
    private Multisoft ms;

    @Before
    public void setUp() {
        ms = new Multisoft();
        // Disconnecting first means connect always starts from the disconnected state, whatever
        // earlier tests left behind.
        ms.disconnect();
        assertTrue(ms.connect(RuntimeEnvironment.getApplication()));
        assertTrue(ms.reset());
        // registrationData is static, so it is replaced to stop registration settings from one
        // test reaching the next.
        Multisoft.registrationData = new Atol.RegistrationData();
        ms.resetPurchase();
        ms.resetCorrectionData();
        // Clears the captured log, so printed() shows only this test's output.
        ShadowLog.clear();
    }

    private static String printed() {
        StringBuilder text = new StringBuilder();
        // Joins every FiscalCore log message with a newline, so tests can use contains or endsWith
        // on the whole printout.
        ShadowLog.getLogsForTag("FiscalCore").forEach(item -> text.append(item.msg).append('\n'));
        return text.toString();
    }

    private void register(int ffd, boolean marking) {
        ms.setOrganizationVATIN("7701234567");
        ms.setRegistrationNumber("0000000001012345");
        // Taxation types form a bit mask; only Common and Patent are registered, so a receipt with
        // Simplified is refused later with "Taxation 2 is not registered".
        ms.setTaxationTypes(TaxCode.Common.code | TaxCode.Patent.code);
        ms.setFfdVersion(ffd);
        ms.setMarkingSign(marking);
        assertTrue(ms.registration("Admin"));
    }

    private void open(int type) {
        ms.setPurchaseCashier("Ivanov", "12");
        ms.setPurchaseType(type, false);
        ms.setPurchaseTaxes(TaxCode.Common.code);
        assertTrue(ms.openPurchase());
    }

    /**
     * Sells one unit at price, paid with cash alone; && stops at the first failing step, so short
     * payments leave the receipt open for the caller to cancel.
     */
    private boolean sale(double price, double cash) {
        open(RecType.Sell.type);
        ms.resetPosition();
        ms.setPositionMainParam("Shawarma", price, 1, 1);
        return ms.registerPosition("1") && ms.registerPayments(cash, 0, 0, 0, 0, 0) && ms.closePurchase();
    }

    private long count(Counter counter) {
        return ms.getCountersPurchaseCount(counter.type);
    }

    @Test
    public void connectAndDisconnect() {
        assertTrue(ms.isConnected());
        ms.disconnect();
        assertFalse(ms.isConnected());
        // While disconnected, queries return false with the disconnect message; after
        // reconnecting, the message is cleared to "".
        assertFalse(ms.queryShiftStatus());
        assertEquals("Multisoft service is disconnected!", ms.getLastErrMsg());
        assertFalse(ms.openShift("Ivanov", "12"));
        assertEquals("Multisoft service is disconnected!", ms.getLastErrMsg());
        assertTrue(ms.connect(RuntimeEnvironment.getApplication()));
        assertTrue(ms.queryShiftStatus());
        assertEquals("", ms.getLastErrMsg());
    }

    @Test
    public void shiftAndCash() {
        register(FfdVersion.FFD_1_05.version, false);
        long now = System.currentTimeMillis() / 1000;
        assertTrue(ms.openShift("Ivanov", "12"));
        assertTrue(ms.queryShiftStatus());
        assertTrue(ms.isShiftOpened());
        assertEquals(1, ms.getShiftNumber());
        // The open date is in seconds and must lie within 5 s of now.
        assertTrue(Math.abs(ms.getOpenShiftDate() - now) < 5);
        assertTrue(printed().contains("Day 1 opened, cashier Ivanov 12"));

        assertTrue(ms.cashIncome("Petrov", "1000"));
        assertTrue(ms.cashOutcome("Petrov", "300.5"));
        // 1000 - 300.5 = 699.5 in the drawer; the 100 cash sale below brings it to 799.5.
        assertEquals(699.5, ms.getCashInDrawer(), 0.001);
        assertEquals(1, count(Counter.PAID_IN));
        assertEquals(1, count(Counter.PAID_OUT));
        assertTrue(sale(100, 100));
        assertEquals(799.5, ms.getCashInDrawer(), 0.001);
        assertEquals(100, ms.getCountersPayments(Counter.CASH.type), 0.001);

        assertTrue(ms.xReport("Sidorov"));
        assertTrue(printed().contains("X report, day 1, cashier Sidorov"));
        assertTrue(ms.calcStateReport("Sidorov"));
        assertTrue(ms.techReport());
        assertTrue(printed().contains("Self test"));
        assertTrue(ms.closeShift("Ivanov", "12"));
        assertTrue(ms.queryShiftStatus());
        assertFalse(ms.isShiftOpened());
        // a new day starts its counters from zero; the drawer keeps its cash
        assertTrue(ms.openShift("Ivanov", "12"));
        assertTrue(ms.queryShiftStatus());
        assertEquals(2, ms.getShiftNumber());
        assertEquals(0, count(Counter.SELL));
        assertEquals(799.5, ms.getCashInDrawer(), 0.001);
    }

    @Test
    public void saleReceipt() {
        register(FfdVersion.FFD_1_2.version, false);
        assertTrue(ms.openShift("Ivanov", "12"));
        ms.setPurchaseBuyersData("buyer@example.com", "Petrov", "500100732259");
        open(RecType.Sell.type);
        assertTrue(ms.isDocOpened());
        ms.resetPosition();
        // A quantity of 1.5 at 250 prints as "1.500 x 250.0 = 375.0", with three decimals for
        // quantity.
        ms.setPositionMainParam("Shawarma", 250.0, 1.5, 1);
        ms.setPositionAgentSign(AgentTag.CommissionAgent.value);
        ms.setPositionAgentData("Moscow", "7700000001", "Operator", "payment", "+7901", "+7902", "+7903");
        ms.setPositionProvidersData("+79001234567", "Supplier", "7700000002");
        ms.setPositionProductCode("4600000000017");
        // The "<GS>" text is replaced by the group-separator character in the printed tag 1163.
        ms.setPositionProductCode_1163("0104600000000017215abc<GS>93dGVz");
        assertTrue(ms.registerPosition("1"));
        ms.resetPosition();
        ms.setPositionMainParam("Tea", 100.0, 0.25, 1);
        ms.setExcise(5.0);
        ms.setCountryOriginCode("643");
        ms.setPositionDeclarationNumber("10702070/010101/0000001");
        ms.setIndustryPropIdentifierFOIV("030");
        ms.setIndustryPropValue("mode=1");
        assertTrue(ms.registerPosition("2"));
        String items = printed();
        assertTrue(items.contains("Shawarma 1.500 x 250.0 = 375.0"));
        // Agent data and supplier data print as numbered tags; the CommissionAgent sign prints as
        // 1222=32.
        assertTrue(items.contains("1026=Operator") && items.contains("1222=32") && items.contains("1226=7700000002"));
        assertTrue(items.contains("1162=4600000000017") && items.contains("1163=0104600000000017215abc" + GS + "93dGVz"));
        assertTrue(items.contains("Tea 0.250 x 100.0 = 25.0"));
        assertTrue(items.contains("1229=5.0") && items.contains("1230=643") && items.contains("1262=030") && items.contains("1265=mode=1"));

        // The total is 375 + 25 = 400; the card pays 150, and the sixth argument, -50, is taken
        // off the 300 cash, so the cash counter and the drawer hold 250 and 250 + 150 = 400.
        assertTrue(ms.registerPayments(300, 150, 0, 0, 0, -50));
        assertTrue(ms.closePurchase());
        assertFalse(ms.isDocOpened());
        assertTrue(printed().contains("1008=buyer@example.com") && printed().contains("1227=Petrov"));
        assertTrue(ms.getLastDocumentData());
        assertEquals(3, ms.getLastDocumentFd()); // registration, day opening, this receipt
        assertNotEquals("0", ms.getLastDocumentFpd());
        assertTrue(Math.abs(ms.getLastDocumentDate() - System.currentTimeMillis() / 1000) < 5);
        assertTrue(ms.queryStatusPurchase());
        assertEquals(1, ms.getPurchaseNumber());
        // Documents are numbered across the FN, so this first receipt of the day is document 3 but
        // purchase 1.
        assertEquals(3, ms.getDocumentNumber());
        assertEquals(250, ms.getCountersPayments(Counter.CASH.type), 0.001);
        assertEquals(150, ms.getCountersPayments(Counter.CARD.type), 0.001);
        assertEquals(1, count(Counter.SELL));
        assertEquals(250, ms.getCashInDrawer(), 0.001);

        open(RecType.Sell.type);
        // Cancelling an open receipt counts once under CANCEL; cancelling again with nothing open
        // still returns true.
        assertTrue(ms.cancelPurchase());
        assertFalse(ms.isDocOpened());
        assertEquals(1, count(Counter.CANCEL));
        assertTrue(ms.cancelPurchase()); // nothing open: nothing to cancel
    }

    @Test
    public void correctionReceipts() {
        register(FfdVersion.FFD_1_2.version, false);
        assertTrue(ms.openShift("Ivanov", "12"));
        ms.setCorrectionType(OperationType.Sell.type);
        ms.setCorrectionReason(CorrectionRecType.ByOrder.ordinal());
        ms.setCorrectionDocName("Order");
        ms.setCorrectionDocDate("01.05.2024");
        ms.setCorrectionDocNum("7");
        // The first sum is cash, so the 100 reaches the drawer; the second, 50, does not.
        ms.setPaymentSums("100", "50", "", "", "");
        ms.addTax(TaxNum._20.ordinal(), "25");
        assertTrue(ms.printPurchaseCorrection("Ivanov", TaxCode.Common.code));
        // The tax is printed by its ordinal, and _20's ordinal prints as "VAT 0".
        assertTrue(printed().contains("VAT 0: 25") && printed().contains("Order 7 01.05.2024"));
        assertEquals(1, count(Counter.CORRECTION));
        assertEquals(100, ms.getCashInDrawer(), 0.001);

        // the correction number turns the next sale into a sell correction
        assertTrue(sale(40, 40));
        // purchase is static, so the receipt type the sale actually used can be read after it
        // closes; correction data that is still set makes it a SellCorrection, counted under
        // CORRECTION and not under SELL.
        assertEquals(RecType.SellCorrection.type, Multisoft.purchase.type);
        assertTrue(printed().contains("Correction basis 1 7 01.05.2024"));
        assertEquals(2, count(Counter.CORRECTION));
        assertEquals(0, count(Counter.SELL));
        ms.resetCorrectionData();
        assertTrue(sale(40, 40));
        assertEquals(1, count(Counter.SELL));

        // a correction by order needs the order's number
        ms.setCorrectionReason(CorrectionRecType.ByOrder.ordinal());
        ms.setPaymentSums("10", "", "", "", "");
        // After resetCorrectionData the document number is gone, so a correction by order is
        // refused.
        assertFalse(ms.printPurchaseCorrection("Ivanov", TaxCode.Common.code));
        assertEquals("The order number is missing", ms.getLastErrMsg());
    }

    @Test
    public void printing() {
        // Text is printed as given, including the blank line and the trailing newline.
        assertTrue(ms.printText("Hello\n\nWorld\n"));
        assertTrue(printed().endsWith("Hello\n\nWorld\n"));
        // A QR code is printed as one line of the form "[QR <text>]".
        assertTrue(ms.printQrCode("https://example.com/receipt"));
        assertTrue(printed().endsWith("[QR https://example.com/receipt]\n"));
    }

    @Test
    public void fiscalStorageAndDevice() {
        assertTrue(ms.queryStatusFs());
        assertTrue(ms.isFnConfigured());
        assertFalse(ms.getFnSerial().isEmpty() || ms.getFnVersion().isEmpty());
        assertEquals(0, ms.getFnType());
        assertFalse(ms.getFnNeedReplacement() || ms.getFnExhausted() || ms.getFnMemoryOverflow() || ms.getFnOfdTimeout() || ms.getFnCriticalError());
        assertFalse(ms.getSerialNumber().isEmpty());
        Calendar validBefore = Calendar.getInstance();
        validBefore.add(Calendar.MONTH, 36);
        // The expected date is today plus 36 months, in ddMMyy.
        assertEquals(new SimpleDateFormat("ddMMyy").format(validBefore.getTime()), ms.getFsDateValidBefore());
        assertEquals(FfdVersion.FFD_1_2.version, ms.getKktFfdVersion());
        assertEquals(FfdVersion.FFD_1_2.version, ms.getMaxFsFfdVersion());
        // Before registration this call fails with "FN is not registered"; after registration it
        // returns the registered FFD version.
        ms.getCurrentFfdVersion();
        assertEquals("FN is not registered", ms.getLastErrMsg());
        register(FfdVersion.FFD_1_2.version, false);
        assertEquals(FfdVersion.FFD_1_2.version, ms.getCurrentFfdVersion());
        assertTrue(ms.queryStatusFs());
        // Registration puts the FN into fiscal mode.
        assertTrue(ms.isFnFiscalMode());
    }

    @Test
    public void registration() {
        ms.setOrganizationName("Shawarma LLC");
        ms.setOrganizationAddress("Moscow, Lenina 1");
        ms.setPaymentsAddress("Kiosk 5");
        ms.setOrganizationEmail("shop@example.com");
        ms.setFnsUrl("www.nalog.gov.ru");
        // The agent sign is a bit mask; PayAgent and Attorney come back as getIsPayingAgent and
        // getIsAttorney, with getIsAgent also true.
        ms.setAgentSign(AgentTag.PayAgent.value | AgentTag.Attorney.value);
        ms.setEncryptionSign(true);
        ms.setInternetSign(true);
        ms.setMachineInstallationSign(true);
        ms.setMachineNumber("AUTO-7");
        ms.setGamblingSign(true);
        ms.setExciseSign(true);
        ms.setOfdName("OFD Ltd");
        ms.setOfdVATIN("7704211201");
        ms.setOfdHost("127.0.0.1");
        ms.setOfdPort(7777);
        register(FfdVersion.FFD_1_05.version, false);
        assertEquals(1, ms.getRegistrationCount());
        assertEquals(1, ms.getRegistrationFd());
        assertFalse(ms.getRegistrationDate().isEmpty());

        // Clearing the local registration data and zeroing the taxation types means
        // getTaxationTypes must read them back from the device, where Common and Patent show as
        // getIsOsn and getIsPatent.
        Multisoft.registrationData = new Atol.RegistrationData();
        ms.setTaxationTypes(0);
        assertTrue(ms.getTaxationTypes());
        assertTrue(ms.getIsOsn() && ms.getIsPatent());
        assertFalse(ms.getIsUsnIncome() || ms.getIsUsnIncomeOutcome() || ms.getIsEsn());
        assertTrue(ms.getIsAgent() && ms.getIsPayingAgent() && ms.getIsAttorney());
        assertFalse(ms.getIsBankPayingAgent() || ms.getIsBankPayingSubAgent() || ms.getIsPayingSubAgent() || ms.getCommissionAgent() || ms.getAnotherAgent());
        assertTrue(ms.getEncryptionSign() && ms.getInternetSign() && ms.getAutoModeSign() && ms.getMachineInstallationSign());
        assertFalse(ms.getOfflineModeSign() || ms.getServiceSign() || ms.getBsoSign() || ms.getLotterySign());
        assertTrue(ms.getGamblingSign() && ms.getExciseSign());
        assertEquals("AUTO-7", ms.getMachineNumber());
        assertEquals("Shawarma LLC", ms.getOrganizationName());
        assertEquals("Moscow, Lenina 1", ms.getOrganizationAddress());
        assertEquals("Kiosk 5", ms.getPaymentsAddress());
        assertEquals("shop@example.com", ms.getOrganizationEmail());
        // No separate sender email is set, and the organization email comes back as the receipt
        // sender email.
        assertEquals("shop@example.com", ms.getRecSenderEmail());
        assertEquals("www.nalog.gov.ru", ms.getFnsUrl());
        assertEquals("7701234567", ms.getOrganizationVATIN());
        assertEquals("0000000001012345", ms.getRegistrationNumber());
        assertEquals("OFD Ltd", ms.getOfdName());
        assertEquals("7704211201", ms.getOfdVATIN());
        assertEquals("127.0.0.1", ms.getOfdAddress());
        assertEquals(7777, ms.getOfdPort());

        // a change of the registration under FFD 1.2
        ms.setRegistrationChangeCode(CorrectionReason.ChangeUserAttr.ordinal());
        ms.setRegParamsChangeCode(RegParamsChangeCode.UsernameChanged.code);
        ms.setLotterySign(true);
        ms.setGamblingSign(false);
        ms.setInsuranceSign(true);
        // Re-registering under FFD 1.2 with marking raises the count to 2 and reports the 1.2
        // signs set just before, with gambling now off.
        register(FfdVersion.FFD_1_2.version, true);
        assertEquals(2, ms.getRegistrationCount());
        assertTrue(ms.getIsMarking() && ms.getLotterySign_1_2() && ms.getExciseSign_1_2() && ms.getIsInsurance());
        assertFalse(ms.getGamblingSign_1_2() || ms.getIsLombard());
        // The OFD port can still change after registration: 7777 becomes 7778.
        assertTrue(ms.setOfdSettings("127.0.0.1", 7778));
        assertEquals(7778, ms.getOfdPort());

        // Closing the FN puts it into post-fiscal mode, after which no day can open.
        assertTrue(ms.closeFs("Admin"));
        assertTrue(ms.queryStatusFs());
        assertTrue(ms.isFnPostFiscalMode());
        assertFalse(ms.openShift("Ivanov", "12"));
        assertEquals("FN is not in fiscal mode", ms.getLastErrMsg());
    }

    @Test
    public void settings() {
        // saveOptions stores 9000; the later 9002 is not saved, so it is lost when the service
        // reconnects.
        assertTrue(ms.setOismSettings("127.0.0.1", 9000));
        assertTrue(ms.setKeyServerSettings("127.0.0.1", 9001));
        assertTrue(ms.saveOptions());
        assertTrue(ms.setOismSettings("127.0.0.1", 9002));
        assertEquals(9002, ms.getOismPort());
        // a restarted service comes back with the saved options only
        ms.disconnect();
        assertTrue(ms.connect(RuntimeEnvironment.getApplication()));
        assertEquals("127.0.0.1", ms.getOismHost());
        assertEquals(9000, ms.getOismPort());

        register(FfdVersion.FFD_1_2.version, false);
        // A reset after registration keeps the FN configured but clears the registration number
        // and reports "No registration number 0".
        assertTrue(ms.reset());
        assertTrue(ms.queryStatusFs());
        assertTrue(ms.isFnConfigured());
        assertEquals("", ms.getRegistrationNumber());
        assertEquals("No registration number 0", ms.getLastErrMsg());
    }

    @Test
    public void markingCodes() {
        String code = "0104600000000017215abcdef" + GS + "93dGVz";
        register(FfdVersion.FFD_1_2.version, true);
        assertTrue(ms.openShift("Ivanov", "12"));
        assertTrue(ms.setOismSettings("127.0.0.1", 9000));
        // A code containing the separator gets FN status 3 with failure reason 0.
        assertTrue(ms.sendMarkupCodeFnCheck(code, 0, 0, 0));
        assertEquals(3, ms.getFsCheckCodeMarkStatus());
        assertEquals(0, ms.getFsCheckCodeMarkFailureReason());
        assertTrue(ms.sendMarkupCodeOismCheck(0, 1, 1, 0, 0, 0));
        assertTrue(ms.getMarkupCodeOismResult());
        assertEquals(15, ms.getOismCheckResult());
        assertEquals(1, ms.getOismResponse());
        // The commodity id is the 14 characters after the leading "01" of the code.
        assertEquals("04600000000017", ms.getOismCommodityId());
        assertEquals("GS1", ms.getOismCodeType());
        assertEquals("0", ms.getOismProcessingMode());
        assertEquals(0, ms.getOismQueryResult());
        assertFalse(ms.getOismRequestDateTime().isEmpty());
        // The check result must be saved before the sale that uses the code.
        assertTrue(ms.saveMarkupCodeCheckResult(true));
        assertTrue(sale(100, 100));

        // once sold, the OISM refuses to sell the code again
        assertTrue(ms.sendMarkupCodeFnCheck(code, 0, 0, 0));
        assertTrue(ms.sendMarkupCodeOismCheck(0, 1, 1, 0, 0, 0));
        assertTrue(ms.getMarkupCodeOismResult());
        // After the sale, the same code gets check result 7 and response 2 instead of 15 and 1.
        assertEquals(7, ms.getOismCheckResult());
        assertEquals(2, ms.getOismResponse());
    }

    @Test
    public void markingCodeRules() {
        // Without a marking registration the FN check is refused.
        assertFalse(ms.sendMarkupCodeFnCheck("0104600000000017215abc", 0, 0, 0));
        assertEquals("Marking is not registered", ms.getLastErrMsg());
        register(FfdVersion.FFD_1_2.version, true);
        // The OISM check needs an earlier FN check of a code.
        assertFalse(ms.sendMarkupCodeOismCheck(0, 1, 1, 0, 0, 0));
        assertEquals("No marking code was checked by the FN", ms.getLastErrMsg());
        // The code without the separator gets status 1 and reason 1; the 13-digit code gets status
        // 0 and reason 2 and produces no OISM result (-1).
        assertTrue(ms.sendMarkupCodeFnCheck("0104600000000017215abc", 0, 0, 0));
        assertEquals(1, ms.getFsCheckCodeMarkStatus());
        assertEquals(1, ms.getFsCheckCodeMarkFailureReason());
        assertTrue(ms.sendMarkupCodeFnCheck("4600000000017", 0, 0, 0));
        assertEquals(0, ms.getFsCheckCodeMarkStatus());
        assertEquals(2, ms.getFsCheckCodeMarkFailureReason());
        assertFalse(ms.getMarkupCodeOismResult());
        assertEquals(-1, ms.getOismCheckResult());
        // An empty host is accepted as a setting, but the OISM check is then refused.
        assertTrue(ms.setOismSettings("", 0));
        assertFalse(ms.sendMarkupCodeOismCheck(0, 1, 1, 0, 0, 0));
        assertEquals("The OISM server is not set", ms.getLastErrMsg());
        // A negative check result can be saved here, but a positive one is refused.
        assertTrue(ms.saveMarkupCodeCheckResult(false));
        assertFalse(ms.saveMarkupCodeCheckResult(true));
    }

    @Test
    public void operationsOutOfOrder() {
        // Each refusal below states the rule it breaks: no day before registration, no second
        // registration, no cash move while the day is closed, no second open day, and no closing
        // the FN while the day is open.
        assertFalse(ms.openShift("Ivanov", "12"));
        assertEquals("FN is not in fiscal mode", ms.getLastErrMsg());
        register(FfdVersion.FFD_1_05.version, false);
        assertFalse(ms.registration("Admin"));
        assertEquals("FN is already registered", ms.getLastErrMsg());
        assertFalse(ms.cashIncome("Ivanov", "100"));
        assertEquals("The day is closed", ms.getLastErrMsg());
        assertTrue(ms.openShift("Ivanov", "12"));
        assertFalse(ms.openShift("Ivanov", "12"));
        assertEquals("The day is already open", ms.getLastErrMsg());
        assertFalse(ms.closeFs("Admin"));
        assertEquals("The day is open", ms.getLastErrMsg());

        // taxation not registered
        ms.setPurchaseTaxes(TaxCode.Simplified.code);
        assertFalse(ms.openPurchase());
        assertEquals("Taxation 2 is not registered", ms.getLastErrMsg());
        // payments short of the total keep the receipt open
        assertFalse(sale(100, 60));
        assertEquals("Payments 60.0 are less than the total 100.0", ms.getLastErrMsg());
        assertTrue(ms.isDocOpened());
        // While a receipt is open, printing text and closing the day are both refused.
        assertFalse(ms.printText("text"));
        assertEquals("A receipt is open", ms.getLastErrMsg());
        assertFalse(ms.closeShift("Ivanov", "12"));
        assertTrue(ms.cancelPurchase());
        // cash taken out must be in the drawer
        assertFalse(ms.cashOutcome("Ivanov", "10"));
        assertEquals("Not enough cash in the drawer", ms.getLastErrMsg());
        // Cancelling again with nothing open still succeeds, and the day can then close.
        assertTrue(ms.cancelPurchase());
        assertTrue(ms.closeShift("Ivanov", "12"));
    }

    @Test
    public void serviceDates() {
        // the service's times are 24-hour UTC times
        assertEquals(1714566600000L, ms.getDate("2024-05-01T12:30:00.000Z").getTime());
        // The two strings are five hours apart and give times 18,000,000 ms apart, so 17:30 is
        // read on a 24-hour clock; a string in another format gives null.
        assertEquals(1714584600000L, ms.getDate("2024-05-01T17:30:00.000Z").getTime());
        assertNull(ms.getDate("01.05.2024"));
    }
}
