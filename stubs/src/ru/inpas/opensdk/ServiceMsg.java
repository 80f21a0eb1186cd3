package ru.inpas.opensdk;

/**
 * Stand-in for the Inpas open SDK's ServiceMsg: a service operation request (its type says which).
 */
public class ServiceMsg {

    public static class Request extends BaseRequest {

        public Request() {
            super(110);
        }

        public void setServiceType(int serviceType) {
            params.putInt("serviceType", serviceType);
        }
    }
}
