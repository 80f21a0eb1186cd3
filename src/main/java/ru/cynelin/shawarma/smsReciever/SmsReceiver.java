/*
 * Receives the SMS Retriever broadcast, pulls a four-digit code out of a successfully retrieved
 * message and hands it to native code. A timeout status is only logged, and other status codes and
 * intent actions are ignored.
 */
package ru.cynelin.shawarma.smsReciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Класс обертка для BroadcastReceiver.
 */
public class SmsReceiver extends BroadcastReceiver {
    private static final String TAG = SmsReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if(SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Log.i(TAG, "onReceive");

            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

            switch(status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                    Log.i(TAG, "onReceive message received");
                    sendCynelinCodeToModel(getCodeFromSms(message));
                    break;

                case CommonStatusCodes.TIMEOUT:
                    Log.e(TAG, "onReceive timeout!");
                    break;
            }
        }
    }

    /**
     * Получить вшитый код в смс
     * @param smsBody - это само смс сообщение
     * @return код
     */
    private String getCodeFromSms(String smsBody) {
        // Matches at least one character, one whitespace, exactly four digits, one whitespace and
        // at least one more character; for example "Your code 4821 for login" yields "4821". With
        // DOTALL the dots also cross line breaks, and the greedy leading part makes the last
        // fitting four-digit group win.
        final String regexPattern = "^.{1,}\\s{1}(?<code>\\d{4})\\s{1}.{1,}$";

        Pattern pattern = Pattern.compile(regexPattern, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(smsBody);

        // group(1) is the named group code, the only capturing group; with no match an empty
        // string is passed on.
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Отослать форматированый код в модель.
     * @param code - принимает код из смс.
     */
    private static native void sendCynelinCodeToModel(String code);
}
