package com.bradaza.cywjavalib;

import android.content.Context;

/**
 * Process-wide access to the running CYWActivity and the app's settings.
 */
public class CYWUtil {
    private static CYWUtil instance;
    private Context context;

    /**
     * Created lazily on first call. The context stays null until CYWActivity.onCreate passes
     * itself in.
     */
    public static CYWUtil GetInstance() {
        if (instance == null)
            instance = new CYWUtil();
        return instance;
    }

    void SetContext(CYWActivity activity) {
        context = activity;
    }

    public Context GetContext() {
        return context;
    }

    /**
     * The app's Play licence key, from the string resource base64_encoded_public_key.
     */
    public String GetBase64EncodedPublicKey() {
        // getIdentifier gives 0 when no such string exists, and getString then throws
        // Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier(
                "base64_encoded_public_key", "string", context.getPackageName()));
    }
}
