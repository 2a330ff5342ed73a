/*
 * Passes QQ's share callbacks on to the page's Cordova callback: whichever of the three outcomes
 * comes first settles it, with a debug log line tagged by type.
 */
package com.lorsabex.hcmobile.plugins.qq;

import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

/**
 * Hands QQ's answer to a share to the page: QQ's JSON on completion, the error message on error.
 */
public class QqShareListener implements IUiListener {

    private final CallbackContext callbackContext;
    private final String type;

    public QqShareListener(CallbackContext callbackContext, String type) {
        this.callbackContext = callbackContext;
        this.type = type;
    }

    @Override
    public void onComplete(Object o) {
        Log.d("qq_plugin", type + " complete: " + o);
        // Tencent's onActivityResultData, as shown, passes the parsed response object here, e.g.
        // {"ret":0}, and the page receives it unchanged.
        callbackContext.success((JSONObject) o);
    }

    @Override
    public void onError(UiError uiError) {
        Log.d("qq_plugin", type + " error: " + uiError.errorMessage);
        callbackContext.error(uiError.errorMessage);
    }

    @Override
    public void onCancel() {
        Log.d("qq_plugin", type + " cancel");
        // A cancel also reaches the page as an error, with a fixed message in place of QQ's own.
        callbackContext.error("用户取消了分享");
    }
}
