/*
 * Builds a type-102 cancel request whose setters fill the extras Bundle.
 */
package ru.inpas.opensdk;

/**
 * Stand-in for the Inpas open SDK's CancelMsg: a request to cancel an earlier operation.
 */
public class CancelMsg {

    public static class Request extends ReversalRequest {

        public Request() {
            super(102);
        }

        public void setVoucherNo(int voucherNo) {
            params.putInt("voucherNo", voucherNo);
        }

        public int getVoucherNo() {
            return params.getInt("voucherNo");
        }

        public void setOperType(int operType) {
            params.putInt("operType", operType);
        }

        public void setOriginalAmount(int originalAmount) {
            params.putInt("originalAmount", originalAmount);
        }

        public int getOriginalAmount() {
            return params.getInt("originalAmount");
        }
    }
}
