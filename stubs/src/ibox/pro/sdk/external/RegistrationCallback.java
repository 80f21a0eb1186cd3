// Stand-in for the iBox.Pro payment SDK's RegistrationCallback: the result of a SoftPOS terminal registration.
package ibox.pro.sdk.external;

public interface RegistrationCallback {
    void onFinished(String accessCode);

    void onFailed(String error);
}
