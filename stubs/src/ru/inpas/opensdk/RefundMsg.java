package ru.inpas.opensdk;

/**
 * Stand-in for the Inpas open SDK's RefundMsg: a refund request.
 */
public class RefundMsg {

    public static class Request extends ReversalRequest {

        public Request() {
            super(103);
        }

        public void setOrgAmount(int orgAmount) {
            params.putInt("originalAmount", orgAmount);
        }

        public int getOrgAmount() {
            return params.getInt("originalAmount");
        }
    }
}
