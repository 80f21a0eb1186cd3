// Stand-in for the iBox.Pro payment SDK's Account: the merchant account the server returns on sign-in.
package ibox.pro.sdk.external.entities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ibox.pro.sdk.external.PaymentController;

public class Account {
    private final String bankName;
    private final String clientName;
    private final String clientLegalName;
    private final String clientPhone;
    private final String clientWeb;
    private final HashMap<PaymentController.PaymentMethod, Map<String, String>> acquirersByMethods;
    private final List<LinkedCard> linkedCards;

    public Account(String bankName, String clientName, String clientLegalName, String clientPhone, String clientWeb,
                   HashMap<PaymentController.PaymentMethod, Map<String, String>> acquirersByMethods,
                   List<LinkedCard> linkedCards) {
        this.bankName = bankName;
        this.clientName = clientName;
        this.clientLegalName = clientLegalName;
        this.clientPhone = clientPhone;
        this.clientWeb = clientWeb;
        this.acquirersByMethods = acquirersByMethods;
        this.linkedCards = linkedCards;
    }

    public String getBankName() {
        return bankName;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientLegalName() {
        return clientLegalName;
    }

    public String getClientPhone() {
        return clientPhone;
    }

    public String getClientWeb() {
        return clientWeb;
    }

    public HashMap<PaymentController.PaymentMethod, Map<String, String>> getAcquirersByMethods() {
        return acquirersByMethods;
    }

    public List<LinkedCard> getLinkedCards() {
        return linkedCards;
    }
}
