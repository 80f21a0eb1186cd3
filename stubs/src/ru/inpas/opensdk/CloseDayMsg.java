package ru.inpas.opensdk;

/**
 * Stand-in for the Inpas open SDK's CloseDayMsg: a request to close the day.
 */
public class CloseDayMsg {

    public static class Request extends BaseRequest {

        public Request() {
            super(106);
        }
    }
}
