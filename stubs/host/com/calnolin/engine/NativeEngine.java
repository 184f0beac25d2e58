/*
 * Stand-in for the native game engine, which is not rebuilt. Through the Robolectric shadows below
 * (listed in robolectric.properties) it hears every native* callback of SideMenu, SpinScreen and
 * CYWInAppBilling, keeps each call in order with its arguments and prints it as one line.
 */
package com.calnolin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

public final class NativeEngine {
    // Each call as name(argument,argument,...)
    public static final List<String> calls = new ArrayList<String>();

    static void hear(String name, String... args) {
        String call = name + "(" + String.join(",", args) + ")";
        calls.add(call);
        System.out.println("native " + call);
    }

    @Implements(className = "com.calnolin.platform.sidemenu.SideMenu", isInAndroidSdk = false)
    public static class SideMenuNatives {
        @Implementation
        protected static void nativeSideMenuButtonCallback(String tappedbutton) {
            hear("nativeSideMenuButtonCallback", tappedbutton);
        }

        @Implementation
        protected static void nativeSideMenuTapCallback() {
            hear("nativeSideMenuTapCallback");
        }
    }

    @Implements(className = "com.calnolin.bestbetvideopoker.SpinScreen", isInAndroidSdk = false)
    public static class SpinScreenNatives {
        @Implementation
        protected static void nativeJSCallBack(String jsResult) {
            hear("nativeJSCallBack", jsResult);
        }

        @Implementation
        protected static void nativeGameLoaded() {
            hear("nativeGameLoaded");
        }
    }

    @Implements(className = "com.bradaza.cywjavalib.CYWInAppBilling", isInAndroidSdk = false)
    public static class BillingNatives {
        @Implementation
        protected static void nativeProductsLoadedCallBack() {
            hear("nativeProductsLoadedCallBack");
        }

        @Implementation
        protected static void nativeProductsLoadFailedCallBack(String sErrMessage) {
            hear("nativeProductsLoadFailedCallBack", sErrMessage);
        }

        @Implementation
        protected static void nativeProductPurchasedCallBack(String sProductId) {
            hear("nativeProductPurchasedCallBack", sProductId);
        }

        @Implementation
        protected static void nativeProductPurchaseFailedCallBack(String sErrMessage) {
            hear("nativeProductPurchaseFailedCallBack", sErrMessage);
        }

        @Implementation
        protected static void nativeProductPurchaseCancelledCallBack(String sErrMessage) {
            hear("nativeProductPurchaseCancelledCallBack", sErrMessage);
        }

        @Implementation
        protected static void nativeProductRestoreFailedCallBack(String sErrMessage) {
            hear("nativeProductRestoreFailedCallBack", sErrMessage);
        }

        @Implementation
        protected static void nativeProductReceiptAdapterCallBack(String product, String reciept,
                String signature, String ReceiptInfoList) {
            hear("nativeProductReceiptAdapterCallBack", product, reciept, signature, ReceiptInfoList);
        }
    }
}
