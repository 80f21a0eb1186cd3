/*
 * Callbacks through which NewPay reports payment data or connection-error text.
 */
package ru.cynelin.shawarma.newPay;

public interface PaymentListener {
    void onPaymentComplete(String data);
    void onConnectionError(String data);
}
