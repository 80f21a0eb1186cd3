package ru.inpas.opensdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Inpas open SDK's TransAPIFactory: makes an ITransAPI that starts the Inpas
 * payment app for a result with the request's fields as extras ("transType" names the request)
 * and builds a TransResponse from the extras of the Intent the app returns.
 */
public class TransAPIFactory {

    /** Action the payment app answers to. */
    public static final String ACTION_TRANS = "ru.inpas.opensdk.action.TRANS";

    public static ITransAPI createTransAPI(final Activity activity) {
        return new ITransAPI() {
            @Override
            public void doTrans(BaseRequest request) {
                Intent intent = new Intent(ACTION_TRANS);
                intent.putExtras(request.params);
                intent.putExtra("transType", request.transType);
                activity.startActivityForResult(intent, request.transType);
            }

            @Override
            public BaseResponse onResult(int requestCode, int resultCode, Intent data) {
                Bundle extras = data != null ? data.getExtras() : null;
                return new TransResponse(extras != null ? extras : new Bundle());
            }
        };
    }
}
