// Stand-in for the iBox.Pro payment SDK's PaymentControllerException: a controller call that was refused.
package ibox.pro.sdk.external;

public class PaymentControllerException extends Exception {
    public PaymentControllerException(String message) {
        super(message);
    }
}
