package com.skytech.smartskyposlib.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.skytech.smartskyposlib.TransactionParams;
import com.skytech.smartskyposlib.TransactionResult;
import com.skytech.smartskypos.SmartSkyPosService;

/**
 * Stand-in for the SmartSkyPos payment screen. It takes the "transactionParams" and "type"
 * ("payment", "cancel" or "refund") extras, has the terminal carry the operation out as if the card
 * were presented, and finishes with RESULT_OK and the "transactionResult" extra.
 */
public class SkyPaymentActivityV2 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TransactionParams params = getIntent().getParcelableExtra("transactionParams");
        TransactionResult result = SmartSkyPosService.process(getIntent().getStringExtra("type"), params);
        setResult(RESULT_OK, new Intent().putExtra("transactionResult", result));
        finish();
    }
}
