package ru.inpas.opensdk;

import android.content.Intent;

/**
 * Stand-in for the Inpas open SDK's ITransAPI: the link to the Inpas payment app. doTrans hands a
 * request to the payment app; onResult turns the app's answer into a response.
 */
public interface ITransAPI {

    void doTrans(BaseRequest request);

    BaseResponse onResult(int requestCode, int resultCode, Intent data);
}
