/*
 * Nested enums that name the integer codes and plain constants the driver code exchanges with the
 * device. Numbered enums store their code in a public final field set by a private constructor.
 * Many of those codes are single bits (0x0001, 0x0002, 0x0004 and so on), so several can be merged
 * with bitwise OR and tested with AND. Enums without a number are told apart only by name and
 * declaration order, so reordering their constants changes ordinal(). RecType is the only enum
 * here with a lookup from a device value back to a constant.
 */
package ru.cynelin.shawarma.multisoft;

@SuppressWarnings("unused")
public class MultisoftEnums {

    /**
     * The version field is a sequential index from 1 to 4 in declaration order, not the number in
     * the constant name: FFD_1_05 maps to 2. The trailing comma before the semicolon is legal
     * Java.
     */
    public enum FfdVersion {
        FFD_1_0(1),
        FFD_1_05(2),
        FFD_1_1(3),
        FFD_1_2(4),;

        public final int version;

        FfdVersion(int version) {
            this.version = version;
        }
    }

    /**
     * Carries no code, so Normal and Compact are known only by name or ordinal 0 and 1.
     */
    public enum ReceiptRenderMode {
        Normal,
        Compact
    }

    /**
     * Each reason occupies its own bit, from 0x0001 up to 0x200000, so one mask can hold several
     * reasons. For example, FnReplaced plus OfdChanged gives 0x0003.
     */
    public enum RegParamsChangeCode {
        FnReplaced(0x0001),
        OfdChanged(0x0002),
        UsernameChanged(0x0004),
        AddressChanged(0x0008),
        OfflineToOnline(0x0010),
        OnlineToOffline(0x0020),
        EcrModelChanged(0x0040),
        TaxationChanged(0x0080),
        VendingSerialChanged(0x0100),
        AutoToManual(0x0200),
        ManualToAuto(0x0400),
        ReceiptToBSO(0x0800),
        BSOToReceipt(0x1000),
        InternetToRegular(0x2000),
        RegularToInternet(0x4000),
        AgentToRegular(0x8000),
        RegularToAgent(0x10000),
        GamblingToRegular(0x20000),
        RegularToGambling(0x40000),
        LotteryToRegular(0x80000),
        RegularToLottery(0x100000),
        FfdVersionChanged(0x200000),
        /**
         * 0x80000000 sets bit 31, which as a Java int is Integer.MIN_VALUE and negative. Test it
         * with (mask & code) != 0; a check such as code > 0 is false for this constant.
         */
        OtherReason(0x80000000),;

        public final int code;

        RegParamsChangeCode(int code) {
            this.code = code;
        }
    }

    /**
     * The codes 0 and 2 are not consecutive, so send the command field, not ordinal(); UploadToSD
     * has ordinal 1.
     */
    public enum LoggerCommand {
        Rotate(0),
        UploadToSD(2);

        public final int command;

        LoggerCommand(int command) {
            this.command = command;
        }
    }

    /**
     * Both codes are negative, so they cannot come from ordinal() and must be read from value.
     */
    public enum DirectIOCmd {
        ChangeMode(-2),
        GetMode(-1);

        public final int value;

        DirectIOCmd(int value) {
            this.value = value;
        }
    }

    /**
     * No code; only the name or ordinal (OFD 0, ENVD 1) identifies a mode.
     */
    public enum Mode {
        OFD,
        ENVD
    }

    public enum TagPrintForm {
        Off,
        Short,
        Full
    }

    /**
     * Declaration order does not follow the numeric tag, and no reverse lookup exists here.
     * Turning a number back into a constant means scanning values() and comparing tag.
     */
    public enum Tag {
        ExciseTag(1207),
        ItemProperty(1212),
        PaymentProperty(1214),
        CommodityCode(1162),
        SupplierTaxId(1226),
        SupplierTelNum(1171),
        SupplierName(1225),
        AgentTagByCommodity(1222),
        OriginCode(1230),
        CustomsDeclNum(1231),
        PaymentAgentTelNum(1073),
        ProcessingOperatorTelNum(1074),
        TransferOperatorTelNum(1075),
        PaymentAgentOperation(1044),
        TransferOperatorAddress(1005),
        TransferOperatorTaxId(1016),
        TransferOperatorName(1026),
        Buyer(1227),
        BuyerTaxId(1228),
        OrgAddress(1009),
        PhysicalAddress(1187),
        VatForCommodity(1200),
        CommodityAdditionalProp(1191),
        ReceiptAdditionalProp(1192),
        AdditionalPropName(1085),
        AdditionalPropValue(1086),
        Excise(1229),
        ItemUnit(1197),
        ReceiptOperationalProperty(1270),
        OperationId(1271),
        OperationData(1272),
        OperationDateTime(1273),
        BranchReceiptProperty(1261),
        GovExecutiveId(1262),
        BasisDocDate(1263),
        BasisDocNum(1264),
        BranchPropertyValue(1265),
        MarkedCommodityCode(1163),
        MeasurementUnit(2108),

        DayOpenReportAdditionalItem(1276),
        DayOpenReportAdditionalData(1277),
        CustomerBirthDate(1243),
        CustomerNationality(1244),
        IdentityDocCode(1245),
        IdentityDocData(1246),
        CustomerAddress(1254),

        RegistrationReportAdditionalItem(1274),
        RegistrationReportAdditionalData(1275),
        DayCloseReportAdditionalItem(1278),
        DayCloseReportAdditionalData(1279),

        FnCloseReportAdditionalItem(1282),
        FnCloseReportAdditionalData(1283),
        PaymentStatusDocAdditionalItem(1280),
        PaymentStatusDocAdditionalData(1281),
        BranchItemProperty(1260);

        public final int tag;

        Tag(int tag) {
            this.tag = tag;
        }
    }

    /**
     * The type codes skip 8 and 9, so Code128 sends 10 while its ordinal is 8.
     */
    public enum BarCode {
        UpcA(0),
        UpcE(1),
        Ean13(2),
        Ean8(3),
        Code39(4),
        Itf(5),
        Codabar(6),
        Code93(7),
        Code128(10);

        public final int type;

        BarCode(int type) {
            this.type = type;
        }
    }

    /**
     * Codes 12 and 13 are unused, so ordinal and type agree only up to PAID_OUT. From X_REPORT on
     * they differ: X_REPORT has ordinal 12 but type 14.
     */
    public enum Counter {
        VOID(0),
        SELL(1),
        SELL_REFUND(2),
        BUY(3),
        BUY_REFUND(4),
        CASH(5),
        CARD(6),
        BANK(7),
        TARE(8),
        VOUCHER(9),
        PAID_IN(10),
        PAID_OUT(11),
        X_REPORT(14),
        Z_REPORT(15),
        CANCEL(16),
        NUMBER(17),
        CORRECTION(18);

        public final int type;

        Counter(int type) {
            this.type = type;
        }
    }

    public enum Align {
        Left,
        Center,
        Right
    }

    /**
     * Name and ordinal only: Opened 0, Total 1, Closed 2.
     */
    public enum RecState {
        Opened,
        Total,
        Closed
    }

    public enum CutType {
        Off,
        Full,
        Partial
    }

    /**
     * Five reasons with no device code; ordinal runs from Register 0 to ChangeKKTSettings 4.
     */
    public enum CorrectionReason {
        Register,
        ChangeFN,
        ChangeOFD,
        ChangeUserAttr,
        ChangeKKTSettings
    }

    /**
     * None is zero, meaning no bit set. Each other agent kind is one bit, so a value such as 0x05
     * holds BankPayAgent and PayAgent together.
     */
    public enum AgentTag {
        None(0x00000000),
        BankPayAgent(0x00000001),
        BankPaySubAgent(0x00000002),
        PayAgent(0x00000004),
        PaySubAgent(0x00000008),
        Attorney(0x00000010),
        CommissionAgent(0x00000020),
        Agent(0x00000040);

        public final int value;

        AgentTag(int value) {
            this.value = value;
        }
    }

    public enum CorrectionRecType {
        Independent,
        ByOrder
    }

    /**
     * type equals ordinal plus one, from Sell 1 to BuyRefund 4.
     */
    public enum OperationType {
        Sell(1),
        SellRefund(2),
        Buy(3),
        BuyRefund(4);

        public final int type;

        OperationType(int type) {
            this.type = type;
        }
    }

    /**
     * The codes are not in declaration order (Buy 0x02 comes after SellRefund 0x03) and they have
     * gaps, such as 0x05, 0x06 and 0x14. Converting a code back to a constant must go through
     * getEnum, not ordinal().
     */
    public enum RecType {
        Sell(0x01),
        SellRefund(0x03),
        Buy(0x02),
        BuyRefund(0x04),
        CorrectionRec(0x13), //Независимая коррекция
        PayIn(0x07),
        PayOut(0x08),
        Unfiscal(0x09),
        SellCorrection(0x15), //Коррекция по предписанию
        BuyCorrection(0x16), //Коррекция покупки по предписанию
        SellRefundCorrection(0x17), //Коррекция возврата продажи по предписанию
        BuyRefundCorrection(0x18); //Коррекция возврата покупки по предписанию

        public final int type;

        RecType(int type) {
            this.type = type;
        }

        /**
         * Scans values() linearly and returns the first constant whose type matches. getEnum(0x16)
         * returns BuyCorrection, while an unmatched code such as 0x05 also falls through to Sell.
         * The result alone therefore cannot tell an unknown code from a real 0x01.
         */
        public static RecType getEnum(int i) {
            for (RecType recType : RecType.values())
                if (recType.type == i)
                    return recType;
            return Sell;
        }
    }

    /**
     * Default is 0, meaning no mode bit set. The rest are single bits that can be combined, for
     * example Autonomous plus Automatic gives 0x0006.
     */
    public enum OperatingMode {
        Default(0x0000),
        Encryption(0x0001),
        Autonomous(0x0002),
        Automatic(0x0004),
        Service(0x0008),
        BSOMode(0x0010),
        InternetUsing(0x0020);

        public final int mode;

        OperatingMode(int mode) {
            this.mode = mode;
        }
    }

    /**
     * Eight constants with no code; callers can only use name or ordinal 0 to 7.
     */
    public enum TaxNum {
        _20,
        _10,
        _20_120,
        _10_110,
        _0,
        _NO,
        _REFUND_18,
        _REFUND_18_118
    }

    /**
     * None is 0 and each regime is one bit from 0x0001 to 0x0020, so a mask can list several
     * allowed regimes at once.
     */
    public enum TaxCode {
        None(0x0000),
        Common(0x0001), //ОСН
        Simplified(0x0002), //УСН с объектом налогообложения "доходы"
        SimplifiedWithExpense(0x0004), //УСН с объектом налогообложения "доходы минус расходы"
        ENVD(0x0008), //ЕНВД
        CommonAgricultural(0x0010), //ЕСХН
        Patent(0x0020);

        public final int code;

        TaxCode(int code) {
            this.code = code;
        }
    }

    public enum DayState {
        DayClosed,
        DayOpen
    }

    /**
     * Bit flags; NoConnection is the value 0, with no flag set.
     */
    public enum ConnectionState {
        NoConnection(0x00000000),
        ConnectionEstablished(0x00000001),
        MessageToOFDQueued(0x00000002),
        WaitingOFDReceipt(0x00000004),
        OFDCommandQueued(0x00000008),
        OFDConnectionChanged(0x00000010),
        WaitingForOFDResponse(0x00000020);

        public final int state;

        ConnectionState(int state) {
            this.state = state;
        }
    }

    public enum FirmwareTypes {
        DebugVersion,
        ReleaseVersion
    }

    /**
     * The codes are sparse (0x0007, then 0x000B, then 0x0015) and there is no reverse lookup, so
     * matching a received number means comparing against each type.
     */
    public enum DocType {
        Null(0x0000),
        FiscalSummary(0x0001),
        DayOpen(0x0002),
        CashReceipt(0x0003),
        BSO(0x0004),
        DayClose(0x0005),
        FiscalClose(0x0006),
        OFDConfirm(0x0007),
        RegistrationCorrection(0x000B),
        CalculationsReport(0x0015),
        CorrectionReceipt(0x001F),
        CorrectionBSO(0x0029);

        public final int type;

        DocType(int type) {
            this.type = type;
        }
    }

    public enum DocData {
        NoData,
        DataAcquired
    }

    public enum PayType {
        Cash,
        Card,
        Bank,
        Voucher,
        Tare
    }

    /**
     * Up to FiscalCloseReport the codes are single bits. From BSO on they are sequential values
     * 0x11 to 0x15 and 0x17, and 0x11 has the same bits as FiscalCloseReport plus
     * FiscalizationReport. These codes must therefore be compared for equality, not bit-tested.
     */
    public enum CurrentDoc {
        NoDoc(0x00),
        FiscalizationReport(0x01),
        DayOpenReport(0x02),
        CashReceipt(0x04),
        DayCloseReport(0x08),
        FiscalCloseReport(0x10),
        BSO(0x11),
        ReplacedFnRegistrationReport(0x12),
        ChangedRegistrationParamsReport(0x13),
        CorrectionCashReceipt(0x14),
        CorrectionBSO(0x15),
        CurrentCalculationStateReport(0x17);

        public final int type;

        CurrentDoc(int type) {
            this.type = type;
        }
    }

    /**
     * The flags are bits, but FatalError 0x80 is declared before 0x10, so values() order differs
     * from bit order.
     */
    public enum WarningFlag {
        OK(0x00),
        UrgentCSReplace(0x01),
        CSDepletion(0x02),
        FNMemoryOverflow(0x04),
        OFDTimeout(0x08),
        FatalError(0x80),
        FlcFailed(0x10),
        ConfigurationNeeded(0x20),
        OfdDisabled(0x40);

        public final int flag;

        WarningFlag(int flag) {
            this.flag = flag;
        }
    }

    /**
     * Each state keeps the bits of the previous one and adds the next bit: 0, 1, 3, 7, 15.
     */
    public enum FNState {
        Configuration(0x0000),
        ReadyToFiscalization(0x0001),
        FiscalMode(0x0003),
        FiscalClosed(0x0007),
        FNArchiveRead(0x000F);

        public final int state;

        FNState(int state) {
            this.state = state;
        }
    }

    /**
     * No codes here or in the next three error enums; each constant is known only by name and
     * ordinal.
     */
    public enum ExtPrinterErr {
        PaperNearEnd,
        PaperEnd,
        ErrorPrinting,
        Offline,
        CoverOpen,
        Overheat
    }

    public enum ExtHardwareErr {
        Initialization,
        Null,
        Connection,
        Timeout,
        Nack,
        Fatal
    }

    public enum ExtStatusErr {
        ServiceNotReady,
        DayOpened,
        DayClosed,
        DayOpened24h,
        DayStateDiffers,
        WrongRecState,
        NeedRecClose,
        NotEnoughCash,
        MissingProps,
        WrongRecType,
        Common,
        TotalDiffers,
        BadTimeDifference,

        MarkingCheckRestricted,
        MarkingCheckFlowViolated,
        NotificationStorageFull,
        MarkingStorageFull,
        UnverifiedMarkingCode,
        KeyUpdateQueryOver90Day,
        KeysUpdateQueryError,
        KeysUpdateQueryUnknownResponse,
        KeysUpdateQueryRepeatRequired
    }

    public enum ErrCode {
        Generic,
        WrongArgument,
        OutOfRange,
        WrongStatus,
        Hardware,
        Printer
    }
}
