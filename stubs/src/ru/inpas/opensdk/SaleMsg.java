package ru.inpas.opensdk;

/**
 * Stand-in for the Inpas open SDK's SaleMsg: a sale request.
 */
public class SaleMsg {

    public static class Request extends BaseRequest {

        public Request() {
            super(101);
        }

        public void setAmount(int amount) {
            params.putInt("amount", amount);
        }

        public int getAmount() {
            return params.getInt("amount");
        }

        public void setCurrencyCode(String currencyCode) {
            params.putString("currencyCode", currencyCode);
        }

        public String getCurrencyCode() {
            return params.getString("currencyCode");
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
}
