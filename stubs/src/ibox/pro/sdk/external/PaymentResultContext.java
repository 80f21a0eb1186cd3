// Stand-in for the iBox.Pro payment SDK's PaymentResultContext: the result of a finished payment or reversal.
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.TransactionItem;

public class PaymentResultContext {
    private TransactionItem transactionItem;
    private boolean requiresSignature;

    public PaymentResultContext() {
    }

    PaymentResultContext(TransactionItem transactionItem, boolean requiresSignature) {
        this.transactionItem = transactionItem;
        this.requiresSignature = requiresSignature;
    }

    public String getTranId() {
        return transactionItem == null ? null : transactionItem.getID();
    }

    public TransactionItem getTransactionItem() {
        return transactionItem;
    }

    public boolean isRequiresSignature() {
        return requiresSignature;
    }
}
