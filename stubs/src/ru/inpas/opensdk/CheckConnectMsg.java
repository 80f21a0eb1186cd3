package ru.inpas.opensdk;

/**
 * Stand-in for the Inpas open SDK's CheckConnectMsg: a request to check the connection to the host.
 */
public class CheckConnectMsg {

    public static class Request extends BaseRequest {

        public Request() {
            super(104);
        }
    }
}
