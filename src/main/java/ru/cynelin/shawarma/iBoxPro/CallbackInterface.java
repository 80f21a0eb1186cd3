/*
 * Groups the callback contracts that payment code implements to receive reader events, payment
 * errors with their message and code, and either a final payment result or an error message.
 */
package ru.cynelin.shawarma.iBoxPro;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.PaymentResultContext;

public interface CallbackInterface {
    interface ReaderConnectedInterface {
        void checkIsConnected(PaymentController.ReaderEvent readerEvent);
    }

    interface PaymentErrorInterface {
        void setPaymentError(PaymentController.PaymentError paymentError, String stringError, int errorCode);
    }

    interface PaymentResultInterface {
        void setPaymentResult(PaymentResultContext paymentResult);
        void setPaymentError(String errorMessage);
    }
}
