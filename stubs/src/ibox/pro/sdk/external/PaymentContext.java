// Stand-in for the iBox.Pro payment SDK's PaymentContext: the request of a payment.
package ibox.pro.sdk.external;

public class PaymentContext {
    PaymentController.PaymentMethod method;
    double amount;
    String description;
    PaymentController.Currency currency;
    String receiptPhone;
    String receiptEmail;
    String extID;
    boolean skipFiscalization;
    Integer ern;

    public void setMethod(PaymentController.PaymentMethod method) {
        this.method = method;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public void setSkipFiscalization(boolean skipFiscalization) {
        this.skipFiscalization = skipFiscalization;
    }

    public void setErn(int ern) {
        this.ern = ern;
    }
}
