package ru.inpas.opensdk;

/** Stand-in for the Inpas open SDK's fields of a request that moves money: amount and e-receipt contacts. */
public abstract class PaymentRequest extends BaseRequest {

    PaymentRequest(int transType) {
        super(transType);
    }

    public void setAmount(int amount) {
        params.putInt("amount", amount);
    }

    public int getAmount() {
        return params.getInt("amount");
    }

    public void setPhoneNumber(String phoneNumber) {
        params.putString("phoneNumber", phoneNumber);
    }

    public String getPhoneNumber() {
        return params.getString("phoneNumber");
    }

    public void setMailAddress(String mailAddress) {
        params.putString("mailAddress", mailAddress);
    }

    public String getMailAddress() {
        return params.getString("mailAddress");
    }
}
