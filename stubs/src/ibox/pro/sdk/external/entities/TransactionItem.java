// Stand-in for the iBox.Pro payment SDK's TransactionItem: one transaction as the server keeps it, with its card.
package ibox.pro.sdk.external.entities;

import java.util.Date;
import java.util.HashMap;

public class TransactionItem {

    public static class Card {
        private final String iin;
        private final String panMasked;
        private final String exp;

        public Card(String iin, String panMasked, String exp) {
            this.iin = iin;
            this.panMasked = panMasked;
            this.exp = exp;
        }

        public String getIin() {
            return iin;
        }

        public String getPanMasked() {
            return panMasked;
        }

        public String getExp() {
            return exp;
        }
    }

    private final String id;
    private final Date date;
    private final String terminalName;
    private final String invoice;
    private final String approvalCode;
    private final Card card;
    private final String rrn;
    private final HashMap<String, String> emvData;
    private final String operation;
    private final double amount;
    private boolean canCancel;
    private boolean canReturn;

    public TransactionItem(String id, Date date, String terminalName, String invoice, String approvalCode, Card card,
                           String rrn, HashMap<String, String> emvData, String operation, double amount) {
        this.id = id;
        this.date = date;
        this.terminalName = terminalName;
        this.invoice = invoice;
        this.approvalCode = approvalCode;
        this.card = card;
        this.rrn = rrn;
        this.emvData = emvData;
        this.operation = operation;
        this.amount = amount;
    }

    /** Set by the server when the transaction is looked up. */
    public void setReversible(boolean canCancel, boolean canReturn) {
        this.canCancel = canCancel;
        this.canReturn = canReturn;
    }

    public String getID() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public String getInvoice() {
        return invoice;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    public Card getCard() {
        return card;
    }

    public String getRRN() {
        return rrn;
    }

    public HashMap<String, String> getEMVData() {
        return emvData;
    }

    public String getOperation() {
        return operation;
    }

    public double getAmount() {
        return amount;
    }

    public boolean canCancel() {
        return canCancel;
    }

    public boolean canReturn() {
        return canReturn;
    }
}
