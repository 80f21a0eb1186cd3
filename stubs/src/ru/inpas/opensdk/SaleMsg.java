package ru.inpas.opensdk;

/**
 * Stand-in for the Inpas open SDK's SaleMsg: a sale request.
 */
public class SaleMsg {

    public static class Request extends PaymentRequest {

        public Request() {
            super(101);
        }

        public void setCurrencyCode(String currencyCode) {
            params.putString("currencyCode", currencyCode);
        }

        public String getCurrencyCode() {
            return params.getString("currencyCode");
        }
    }
}
