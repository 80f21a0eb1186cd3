package ru.inpas.opensdk;

/**
 * Stand-in for the Inpas open SDK's PrintTransMsg: a request to print a receipt again: the last one, or the one with a given number.
 */
public class PrintTransMsg {

    public static class Request extends BaseRequest {

        public Request() {
            super(109);
        }

        public void setReceiptNo(int receiptNo) {
            params.putInt("receiptNo", receiptNo);
        }

        public int getReceiptNo() {
            return params.getInt("receiptNo");
        }
    }
}
