package com.bradaza.cywjavalib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The Activity the engine's Java side runs in. It hands itself to CYWUtil, so the static plug-ins
 * reach it as their context, and passes activity results on to the billing plug-in.
 */
public class CYWActivity extends Activity {
    /**
     * Holds the latest created activity. It stays null until onCreate has run.
     */
    public static CYWActivity _activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _activity = this;
        // Called after super.onCreate, so plug-ins only get an activity that has been created.
        CYWUtil.GetInstance().SetContext(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to the billing plug-in first.
        if (CYWInAppBilling.OnActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }
}
