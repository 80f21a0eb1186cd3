package ru.inpas.opensdk;

/** Stand-in for the Inpas open SDK's fields of a request that refers to an earlier operation. */
public abstract class ReversalRequest extends PaymentRequest {

    ReversalRequest(int transType) {
        super(transType);
    }

    public void setCurrency(String currency) {
        params.putString("currencyCode", currency);
    }

    public void setAuthCode(String authCode) {
        params.putString("authCode", authCode);
    }

    public void setOrgRefNo(String orgRefNo) {
        params.putString("orgRefNo", orgRefNo);
    }

    public String getOrgRefNo() {
        return params.getString("orgRefNo");
    }
}
