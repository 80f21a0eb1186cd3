// Stand-in for the iBox.Pro payment SDK's APIAuthResult: the server's answer to a sign-in; valid when it carries an account.
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

public class APIAuthResult {
    private final Account account;
    private final ArrayList<PaymentProductItem> products;

    public APIAuthResult(Account account, ArrayList<PaymentProductItem> products) {
        this.account = account;
        this.products = products;
    }

    public boolean isValid() {
        return account != null;
    }

    public Account getAccount() {
        return account;
    }

    public ArrayList<PaymentProductItem> getProducts() {
        return products;
    }
}
