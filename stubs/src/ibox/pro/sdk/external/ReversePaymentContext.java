// Stand-in for the iBox.Pro payment SDK's ReversePaymentContext: the request to cancel or return a payment.
package ibox.pro.sdk.external;

public class ReversePaymentContext {
    String transactionID;
    PaymentController.ReverseAction action;
    Double returnAmount;
    PaymentController.Currency currency;
    String receiptPhone;
    String receiptEmail;
    String extID;
    Integer ern;

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public void setAction(PaymentController.ReverseAction action) {
        this.action = action;
    }

    /** A null amount reverses the whole payment. */
    public void setReturnAmount(Double returnAmount) {
        this.returnAmount = returnAmount;
    }

    public void setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
    }

    public void setReceiptPhone(String receiptPhone) {
        this.receiptPhone = receiptPhone;
    }

    public void setReceiptEmail(String receiptEmail) {
        this.receiptEmail = receiptEmail;
    }

    public void setExtID(String extID) {
        this.extID = extID;
    }

    public void setErn(int ern) {
        this.ern = ern;
    }
}
