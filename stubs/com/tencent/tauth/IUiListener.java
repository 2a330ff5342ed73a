/*
 * Stand-in for the QQ SDK's listener interface (the QQ SDK is served by no registry here).
 */
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError uiError);

    void onCancel();
}
