package ru.inpas.opensdk;

/**
 * Stand-in for the Inpas open SDK's LoadKeyMsg: a request to load the terminal keys.
 */
public class LoadKeyMsg {

    public static class Request extends BaseRequest {

        public Request() {
            super(107);
        }
    }
}
