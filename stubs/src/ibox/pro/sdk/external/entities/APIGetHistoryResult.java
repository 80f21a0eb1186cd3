// Stand-in for the iBox.Pro payment SDK's APIGetHistoryResult: the server's answer to a transaction look-up.
package ibox.pro.sdk.external.entities;

import java.util.List;

public class APIGetHistoryResult {
    private final boolean valid;
    private final List<TransactionItem> transactions;

    public APIGetHistoryResult(boolean valid, List<TransactionItem> transactions) {
        this.valid = valid;
        this.transactions = transactions;
    }

    public boolean isValid() {
        return valid;
    }

    public List<TransactionItem> getTransactions() {
        return transactions;
    }
}
