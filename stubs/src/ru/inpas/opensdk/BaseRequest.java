package ru.inpas.opensdk;

import android.os.Bundle;

/**
 * Stand-in for the Inpas open SDK's request base: a request type code and the fields set on it,
 * kept as they will be sent to the payment app. The codes 101 (sale), 102 (cancel) and 103
 * (refund) are the response types the project checks; the others are this stand-in's own.
 */
public abstract class BaseRequest {

    final int transType;
    final Bundle params = new Bundle();

    BaseRequest(int transType) {
        this.transType = transType;
    }
}
