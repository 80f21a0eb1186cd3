package ru.inpas.opensdk;

/**
 * Stand-in for the Inpas open SDK's SettleMsg: a settlement request.
 */
public class SettleMsg {

    public static class Request extends BaseRequest {

        public Request() {
            super(105);
        }
    }
}
