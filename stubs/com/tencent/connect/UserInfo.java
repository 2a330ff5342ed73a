/*
 * Stand-in for the QQ SDK's user-info call. The QQ sign-in service can't be reached here, so the
 * profile is answered from the token: an error without access token or open id, else a profile.
 */
package com.tencent.connect;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(IUiListener listener) {
        if (TextUtils.isEmpty(token.getAccessToken()) || TextUtils.isEmpty(token.getOpenId())) {
            listener.onError(new UiError(100030, "用户未登录", "no access token or open id"));
            return;
        }
        try {
            // Only ret and a nickname come back here, while the QQ SDK's answer from QQ's servers
            // holds more profile fields.
            listener.onComplete(new JSONObject().put("ret", 0).put("nickname", "QQ用户" + token.getOpenId()));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage(), null));
        }
    }
}
