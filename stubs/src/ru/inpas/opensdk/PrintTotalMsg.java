package ru.inpas.opensdk;

/**
 * Stand-in for the Inpas open SDK's PrintTotalMsg: a request to print the totals report.
 */
public class PrintTotalMsg {

    public static class Request extends BaseRequest {

        public Request() {
            super(108);
        }

        public void setReprintType(int reprintType) {
            params.putInt("reprintType", reprintType);
        }
    }
}
