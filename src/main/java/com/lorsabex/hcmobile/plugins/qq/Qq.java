/*
 * Bridges Cordova JavaScript calls to the QQ SDK: it reports whether QQ is installed, shares text,
 * images, music, videos and web pages, logs in to fetch the user's profile, and clears the saved
 * login on logout. execute creates the shared static Tencent client on first use, restores any
 * token saved in SharedPreferences, reads the first argument as a JSON string and dispatches by
 * action name. Login is an RxJava chain that first gets a token through Tencent.login and then
 * requests the profile. Share methods resolve local or remote files behind a permission request
 * and finally call shareToQQ on the UI thread. SDK screen results come back through
 * onActivityResult, which passes them to whichever listener field was set last, so each listener
 * must be assigned before its SDK call starts.
 */
package com.lorsabex.hcmobile.plugins.qq;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lorsabex.hcmobile.HcmobileApp;
import com.lorsabex.hcmobile.net.Downloader;
import com.lorsabex.hcmobile.util.FileUtil;
import com.lorsabex.hcmobile.util.JsonUtil;
import com.lorsabex.hcmobile.util.Util;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin class. The Tencent client is static, so every instance shares it. The two
 * listener fields belong to the instance that started the SDK screen.
 */
public class Qq extends CordovaPlugin {


    /**
     * Created on the first execute call and never reset, so the app key from the Cordova config is
     * read once per process. Every later action reuses this client, including the token held in
     * its memory.
     */
    private static Tencent mTencent;
    /**
     * Name of the private SharedPreferences file that holds the login. The next constant is the
     * key under which the full token JSON from the login callback is stored.
     */
    private static final String powyin_tencent_key_for_login = "app_tencent_key_for_login";
    private static final String powyin_tencent_key_for_login_token = "app_tencent_key_for_login_token";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Entry point for every JavaScript call. It returns true for the share actions and getAuth,
     * including when isInstall has already reported an error. isQQAppInstalled, logout and any
     * unknown action fall through to return false.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Runs on the first call only. It builds the client and, if an earlier login saved its
        // token JSON, restores access_token, expires_in and openid so that getQQToken carries them
        // without a new login.
        if (mTencent == null) {
            mTencent = Tencent.createInstance(Util.getCordovaConfigTag("share_qq_appKey", "value"), HcmobileApp.getApplication());
            SharedPreferences sharedPreferences = cordova.getActivity().getSharedPreferences(powyin_tencent_key_for_login, Context.MODE_PRIVATE);
            String qqToken = sharedPreferences.getString(powyin_tencent_key_for_login_token, null);
            String access_token = JsonUtil.getString(qqToken, "access_token");
            String expires_in = JsonUtil.getString(qqToken, "expires_in");
            String openId = JsonUtil.getString(qqToken, "openid");
            try {
                // All three values must be non-empty. A partial or missing saved token leaves the
                // client without a token, and any exception from the SDK setters is only printed.
                if (!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(expires_in) && !TextUtils.isEmpty(openId)) {
                    mTencent.setAccessToken(access_token, expires_in);
                    mTencent.setOpenId(openId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Every action passes its parameters as one JSON object in args[0], and toString gives the
        // string form that JsonUtil.getString parses. With no argument the JSONException is
        // swallowed, qqParamLink stays null, and each share method answers with the 获取参数异常 error.
        String qqParamLink = null;
        try {
            qqParamLink = args.get(0).toString();
        } catch (Exception e) {
        }
        Log.d("qq_plugin", "share info: " + qqParamLink);

        // Registers this plugin to receive onActivityResult. Results from the QQ login and share
        // screens reach qqLoginListener and qqShareListener only through that callback.
        cordova.setActivityResultCallback(this);
        switch (action) {
            // Answers with the strings "true" or "false" through success, never through error, so
            // the JavaScript side must compare the text.
            case "isQQAppInstalled":
                if (mTencent.isQQInstalled(cordova.getActivity())) {
                    callbackContext.success("true");
                } else {
                    callbackContext.success("false");
                }
                break;

            case "shareText":
                // When QQ is missing, isInstall has already sent the 没有安装QQ error, so returning
                // true only tells Cordova the action was handled.
                if (!isInstall(callbackContext)) {
                    return true;
                }
                shareText(qqParamLink, callbackContext);
                return true;

            case "shareImage":
                if (!isInstall(callbackContext)) {
                    return true;
                }
                shareImage(qqParamLink, callbackContext);
                return true;

            case "shareMusic":
                if (!isInstall(callbackContext)) {
                    return true;
                }
                shareMusic(qqParamLink, callbackContext);
                return true;

            case "shareVideo":
                if (!isInstall(callbackContext)) {
                    return true;
                }
                shareVideo(qqParamLink, callbackContext);
                return true;

            case "shareWebpage":
                if (!isInstall(callbackContext)) {
                    return true;
                }
                shareWebpage(qqParamLink, callbackContext);
                return true;

            // getAuth needs QQ installed and then starts the login chain. Its answer arrives later
            // from the observer in login, not from this return value.
            case "getAuth":
                if (!isInstall(callbackContext)) {
                    return true;
                }
                login(args, callbackContext);
                return true;

            // Clears the whole preferences file, so the token is not restored after the next
            // process start. The token already set on the static client stays for the rest of this
            // process.
            case "logout":
                SharedPreferences sharedPreferences = cordova.getActivity().getSharedPreferences(powyin_tencent_key_for_login, Context.MODE_PRIVATE);
                sharedPreferences.edit().clear().apply();
                if (callbackContext != null) {
                    callbackContext.success("登出成功");
                } else {
                    callbackContext.success("还没有登陆");
                }
                break;
        }
        return false;
    }


    /**
     * Shared precondition for the share and auth actions. It reports 没有安装QQ through error and
     * returns false, leaving the caller to stop.
     */
    private boolean isInstall(CallbackContext callbackContext) {
        boolean qq_installed = mTencent.isQQInstalled(cordova.getActivity());
        if (!qq_installed) {
            callbackContext.error("没有安装QQ");
            return false;
        }
        return true;
    }

    /**
     * Subscribes to getUserInfo, so one getAuth call runs the login and then the profile request.
     * The merged JSON, or the error message, goes back to the same callbackContext. The Disposable
     * from onSubscribe is not kept, so the chain cannot be cancelled from here.
     */
    private void login(JSONArray args, final CallbackContext callbackContext) {
        SingleObserver<JSONObject> jsonObjectSingleObserver = new SingleObserver<JSONObject>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(JSONObject value) {
                notifySuccess(value);
            }

            // Answers only when a callback context exists, and sends the profile as a JSON object
            // rather than as a string.
            public void notifySuccess(JSONObject value) {
                if (callbackContext != null) {
                    Log.d("qq_plugin", "login success");
                    callbackContext.success(value);
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                if (callbackContext != null) {
                    Log.d("qq_plugin", e.getMessage());
                    callbackContext.error(e.getMessage());
                }
            }
        };
        // Subscribing is what starts Tencent.login; nothing happens before this line runs.
        getUserInfo().subscribe(jsonObjectSingleObserver);
    }

    /**
     * Replaced by each getQqToken subscription and read by onActivityResult for the login and api
     * request codes. If a second getAuth starts before the first finishes, results go to the newer
     * listener.
     */
    private IUiListener qqLoginListener;


    /**
     * Wraps Tencent.login in a Single. The SDK listener emits the login JSON on success, and turns
     * onError and onCancel into RuntimeException errors carrying the SDK message or 用户主动取消了授权.
     */
    private Single<JSONObject> getQqToken() {
        SingleOnSubscribe<JSONObject> singleOnSubscribe = new SingleOnSubscribe<JSONObject>() {
            // Kept in a field so the listener callbacks can reach it. Setting it to null after the
            // first terminal event makes any later callback on the same listener do nothing, so
            // each subscription gets one result.
            SingleEmitter<JSONObject> emitter;

            @Override
            public void subscribe(SingleEmitter<JSONObject> newEmitter) throws Exception {
                this.emitter = newEmitter;
                qqLoginListener = new IUiListener() {
                    @Override
                    public void onComplete(Object o) {
                        try {
                            // The SDK result is cast to JSONObject. If access_token, expires_in or
                            // openid is missing, getString throws, the catch below handles it, and
                            // the Single fails.
                            JSONObject jsonObject = (JSONObject) o;
                            final String userToken = jsonObject.getString("access_token");
                            final String expires_in = jsonObject.getString("expires_in");
                            final String openId = jsonObject.getString("openid");
                            if (!TextUtils.isEmpty(userToken) && !TextUtils.isEmpty(expires_in) && !TextUtils.isEmpty(openId)) {
                                mTencent.setAccessToken(userToken, expires_in);
                                mTencent.setOpenId(openId);
                            }

                            // The whole login JSON is saved even when one of its values is empty.
                            // execute reads it back on its next first call and applies it only if
                            // all three values are non-empty.
                            SharedPreferences sharedPreferences = cordova.getActivity().getSharedPreferences(powyin_tencent_key_for_login, Context.MODE_PRIVATE);
                            sharedPreferences.edit().putString(powyin_tencent_key_for_login_token, jsonObject.toString()).apply();

                            if (emitter != null) {
                                emitter.onSuccess(jsonObject);
                            }

                            emitter = null;
                        } catch (Exception e) {
                            if (emitter != null) {
                                emitter.onError(e);
                            }
                            emitter = null;
                        }
                    }

                    @Override
                    public void onError(UiError uiError) {
                        if (emitter != null) {
                            // The SDK error text becomes the exception message, which the observer
                            // in login passes to callbackContext.error.
                            emitter.onError(new RuntimeException(uiError.errorMessage));
                        }
                        emitter = null;
                    }

                    @Override
                    public void onCancel() {
                        if (emitter != null) {
                            emitter.onError(new RuntimeException("用户主动取消了授权"));
                        }
                        emitter = null;
                    }
                };
                // Opens the QQ login screen with scope "all". The answer returns through
                // onActivityResult and Tencent.onActivityResultData into qqLoginListener.
                mTencent.login(cordova.getActivity(), "all", qqLoginListener);
            }
        };

        // subscribeOn the main thread makes the subscribe body, and with it Tencent.login, run on
        // the Android main thread whatever thread calls subscribe.
        return Single.create(singleOnSubscribe).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Chains a second SDK request after login. flatMap waits for the token JSON, asks UserInfo for
     * the profile, and emits the profile with the three token fields added, so JavaScript gets
     * both in one object.
     */
    private Single<JSONObject> getUserInfo() {
        return getQqToken().flatMap(new Function<JSONObject, SingleSource<JSONObject>>() {
            @Override
            public SingleSource<JSONObject> apply(final JSONObject tokenJson) throws Exception {
                return Single.create(new SingleOnSubscribe<JSONObject>() {
                    SingleEmitter<JSONObject> emitter;

                    @Override
                    public void subscribe(SingleEmitter<JSONObject> newEmitter) throws Exception {
                        emitter = newEmitter;
                        // UserInfo uses the token that getQqToken set on the static client, so
                        // this request must follow a successful login, which flatMap ensures.
                        UserInfo info = new UserInfo(cordova.getActivity(), mTencent.getQQToken());
                        info.getUserInfo(new IUiListener() {
                            @Override
                            public void onError(UiError uiError) {
                                if (emitter != null) {
                                    emitter.onError(new RuntimeException(uiError.errorMessage));
                                }
                                emitter = null;
                            }

                            @Override
                            public void onComplete(Object o) {
                                // The profile JSON is extended in place. If tokenJson lacks a
                                // field, the exception is only printed and the object is still
                                // emitted, holding whatever was added before the failing put. For
                                // example, a missing expires_in leaves access_token added but
                                // expires_in and openid absent.
                                JSONObject qqUserInfo = (JSONObject) o;
                                try {
                                    qqUserInfo.put("access_token", tokenJson.getString("access_token"));
                                    qqUserInfo.put("expires_in", tokenJson.getString("expires_in"));
                                    qqUserInfo.put("openid", tokenJson.getString("openid"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (emitter != null) {
                                    emitter.onSuccess(qqUserInfo);
                                }
                                emitter = null;
                            }

                            @Override
                            public void onCancel() {
                                // Cancelling the profile request reports 用户取消了操作, a different text
                                // from the one used for a cancelled login.
                                if (emitter != null) {
                                    emitter.onError(new RuntimeException("用户取消了操作"));
                                }
                                emitter = null;
                            }
                        });
                    }
                });
            }
        });

    }


    /**
     * Called for each activity result while this plugin is the registered callback. After the
     * super call, only the three QQ request codes are passed on to the SDK; all other codes are
     * ignored here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // login / api request codes
        if (requestCode == 11101 || requestCode == 10102) {
            // qqLoginListener is whatever getQqToken set last. The SDK delivers onComplete,
            // onError or onCancel to it, which completes the pending login Single.
            Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
        }
        // share request code
        if (requestCode == 10103) {
            // The share listener stays null until the first share reaches shareToQQ, and the check
            // skips forwarding while it is null.
            if (qqShareListener != null) {
                Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
            }
        }
    }


    /**
     * 分享字段参数
     * String text;   用于分享的文字内容
     */
    private void shareText(String qqParamLink, final CallbackContext callbackContext) {

        // An empty or null argument string ends the call with 获取参数异常 before anything is parsed.
        // The same guard opens every share method.
        if (TextUtils.isEmpty(qqParamLink)) {
            callbackContext.error("获取参数异常");
            return;
        }

        String text = JsonUtil.getString(qqParamLink, "text");
        String targetUrl = JsonUtil.getString(qqParamLink, "qq_target_url");
        String scene = JsonUtil.getString(qqParamLink, "scene");


        // Without qq_target_url a fixed default link is used, so the text message always has a
        // click target.
        if (TextUtils.isEmpty(targetUrl)) {
            targetUrl = "http://www.company.example";
        }

        // The title and appName are fixed, and only the JSON text becomes the summary. The same
        // req_type 1 is also used by shareWebpage and both _WebWay methods.
        final Bundle params = new Bundle();
        params.putString("title", "example");
        params.putString("summary", text);
        params.putString("targetUrl", targetUrl);
        params.putString("appName", "示例应用");
        params.putInt("req_type", 1);
        // Only the scene string "301" sets cflag to 1. Any other value, including a missing scene,
        // sends 0. Every share method below applies the same rule.
        if ("301".equals(scene)) {
            params.putInt("cflag", 1);//自动打开分享到qq空间的对话框。
        } else {
            params.putInt("cflag", 0);
        }

        // The listener field is set in the same UI-thread task just before shareToQQ, so
        // onActivityResult for the share request code finds the listener built with this call's
        // callbackContext.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                qqShareListener = new QqShareListener(callbackContext, "区分分享类型");
                mTencent.shareToQQ(cordova.getActivity(), params, qqShareListener);
            }
        });
    }

    /**
     * 分享字段参数
     * String  shareImage;   // required 图片信息
     */
    private void shareImage(String qqParamLink, final CallbackContext callbackContext) {

        if (TextUtils.isEmpty(qqParamLink)) {
            callbackContext.error("获取参数异常");
            return;
        }

        // shareImage is the only value the image share needs. Inside the map step it is passed,
        // together with the web view, to FileUtil.getLocalPath.
        final String shareImage = JsonUtil.getString(qqParamLink, "shareImage");
        final String scene = JsonUtil.getString(qqParamLink, "scene");

        // The permission request runs first, and the map body runs only after that Single emits.
        // An exception from the map, or an error from the request, reaches onError and is reported
        // as 未知错误 plus the message.
        Util.askPermission(this.cordova.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE}, "需要权限").map(new Function<Boolean, File>() {
            @Override
            public File apply(Boolean aBoolean) throws Exception {
                String path = FileUtil.getLocalPath(webView, shareImage);
                System.out.println(":::::::::::::::::::::::::::: " + path);
                File file;
                // A path starting with "http" gets a new jpg file from FileUtil.createCacheFile,
                // passed with the path to Downloader.download. Any other path is used directly as
                // a local file.
                if (path.startsWith("http")) {
                    file = FileUtil.createCacheFile(cordova.getActivity(), null, "jpg", false);
                    Downloader.download(Collections.singletonMap(path, file));
                } else {
                    file = new File(path);
                }
                return file;
            }
        }).subscribe(new SingleObserver<File>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(File file) {
                shareFile(file);
            }

            public void shareFile(File imagePath) {
                // Whether downloaded or local, the file must exist and be non-empty, otherwise the
                // call fails with 参数缺少. A failed download therefore shows up here rather than
                // inside the SDK.
                if (!(imagePath.exists() && imagePath.length() > 0)) {
                    Log.d("qq_plugin", "inpossible  图片都没有 分享图片？");
                    callbackContext.error("参数缺少");
                    return;
                }

                final Bundle params = new Bundle();
                // Only a local path is ever sent, because a remote image always arrives here as
                // the cache file.
                params.putString("imageLocalUrl", imagePath.getAbsolutePath()); // required 图片信息

                params.putString("appName", "示例应用");         // required
                // No title, summary or targetUrl is set for an image share, unlike the other share
                // types.
                params.putInt("req_type", 5);
                if ("301".equals(scene)) {
                    params.putInt("cflag", 1);//自动打开分享到qq空间的对话框。
                } else {
                    params.putInt("cflag", 0);
                }
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        qqShareListener = new QqShareListener(callbackContext, "区分分享类型");
                        mTencent.shareToQQ(cordova.getActivity(), params, qqShareListener);
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                callbackContext.error("未知错误: " + e.getMessage());
            }
        });
    }

    /**
     * 分享字段参数
     * musicUrl; // required 音乐连接
     * qq_target_url; // required 跳转地址
     * title; // required 标题
     * description; // required 描述
     * musicDataUrl; // nullable 音乐数据地址
     * thumbImage; // nullable  缩略图
     * musicLowBandUrl; // nullable  音乐数据地址（低频宽）
     */

    private void shareMusic(String qqParamLink, final CallbackContext callbackContext) {

        if (TextUtils.isEmpty(qqParamLink)) {
            callbackContext.error("获取参数异常");
            return;
        }

        final String musicUrl = JsonUtil.getString(qqParamLink, "musicUrl");        // required 音乐连接
        final String targetUrl = JsonUtil.getString(qqParamLink, "qq_target_url");        // required 跳转地址
        final String title = JsonUtil.getString(qqParamLink, "title");                   // required 标题
        final String description = JsonUtil.getString(qqParamLink, "description");         // required 描述
        String musicDataUrl = JsonUtil.getString(qqParamLink, "musicDataUrl");       // nullable 音乐数据地址
        final String thumbImage = JsonUtil.getString(qqParamLink, "thumbImage");          // nullable  缩略图
        String musicLowBandUrl = JsonUtil.getString(qqParamLink, "musicLowBandUrl"); // nullable  音乐数据地址（低频宽）
        final String scene = JsonUtil.getString(qqParamLink, "scene");

        // Remote music, meaning any musicUrl that starts with "http", is handed to
        // shareMusic_WebWay, which re-reads the parameters from the same string. Only local music
        // goes through the map below.
        if (musicUrl != null && musicUrl.startsWith("http")) {
            shareMusic_WebWay(qqParamLink, callbackContext);
            return;
        }

        Util.askPermission(this.cordova.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE}, "需要权限").map(new Function<Boolean, Map<String, String>>() {
            @Override
            public Map<String, String> apply(Boolean aBoolean) throws Exception {
                Map<String, String> map = new HashMap<>();
                // A musicUrl that resolves to empty fails the Single, and onError reports it as
                // 未知错误: 缺失 musicUrl 参数.
                String path = FileUtil.getLocalPath(webView, musicUrl);
                if (TextUtils.isEmpty(path)) {
                    throw new RuntimeException("缺失 musicUrl 参数");
                }
                map.put("music_path", path.startsWith("file") ? path.replace("file://", "") : path);

                // The thumbnail is optional. An empty result returns the map without music_thumb,
                // and shareMap then sets neither image key.
                path = FileUtil.getLocalPath(webView, thumbImage);
                if (TextUtils.isEmpty(path)) {
                    return map;
                }
                map.put("music_thumb", path.startsWith("file") ? path.replace("file://", "") : path);

                return map;
            }
        }).subscribe(new SingleObserver<Map<String, String>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(Map<String, String> map) {
                shareMap(map);
            }

            public void shareMap(Map<String, String> map) {
                final Bundle params = new Bundle();
                params.putString("title", title);
                params.putString("summary", description);
                // qq_target_url is the click target; without it the resolved path is sent both as
                // the click target and as the audio address.
                params.putString("targetUrl", TextUtils.isEmpty(targetUrl) ? map.get("music_path") : targetUrl);//这条分享消息被好友点击后的跳转URL。
                params.putString("audio_url", map.get("music_path"));
                params.putString("appName", "示例应用");         // required
                params.putInt("req_type", 2);//to share  music
                params.putInt("req_type", 2);
                // A thumbnail that still starts with "http" is sent as imageUrl. A local one is
                // sent as imageLocalUrl only if the file exists and is non-empty; otherwise the
                // share goes out without an image.
                String thumbPath = map.get("music_thumb");

                if (!TextUtils.isEmpty(thumbPath)) {
                    if (thumbPath.startsWith("http")) {
                        params.putString("imageUrl", thumbPath);
                    } else {
                        File imageFile = new File(thumbPath);
                        if (imageFile.exists() && imageFile.length() > 0) {
                            params.putString("imageLocalUrl", thumbPath);
                        }
                    }
                }

                if ("301".equals(scene)) {
                    params.putInt("cflag", 1);//自动打开分享到qq空间的对话框。
                } else {
                    params.putInt("cflag", 0);
                }


                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        qqShareListener = new QqShareListener(callbackContext, "区分分享类型");
                        mTencent.shareToQQ(cordova.getActivity(), params, qqShareListener);
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                callbackContext.error("未知错误: " + e.getMessage());
            }
        });
    }

    /**
     * Shares remote music as a link message: req_type 1 with musicUrl as the click target. Only
     * the thumbnail may need downloading first.
     */
    private void shareMusic_WebWay(String qqParamLink, final CallbackContext callbackContext) {

        if (TextUtils.isEmpty(qqParamLink)) {
            callbackContext.error("获取参数异常");
            return;
        }

        final String musicUrl = JsonUtil.getString(qqParamLink, "musicUrl");        // required 音乐连接
        String targetUrl = JsonUtil.getString(qqParamLink, "qq_target_url");        // required 跳转地址
        final String title = JsonUtil.getString(qqParamLink, "title");                   // required 标题
        final String description = JsonUtil.getString(qqParamLink, "description");         // required 描述
        String musicDataUrl = JsonUtil.getString(qqParamLink, "musicDataUrl");       // nullable 音乐数据地址
        final String thumbImage = JsonUtil.getString(qqParamLink, "thumbImage");          // nullable  缩略图
        String musicLowBandUrl = JsonUtil.getString(qqParamLink, "musicLowBandUrl"); // nullable  音乐数据地址（低频宽）
        final String scene = JsonUtil.getString(qqParamLink, "scene");

        Util.askPermission(this.cordova.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE}, "需要权限").map(new Function<Boolean, String>() {
            @Override
            public String apply(Boolean aBoolean) throws Exception {
                // A missing thumbnail becomes an empty string, so the startsWith test below cannot
                // throw and sharePath later skips the image.
                String thumbPath = FileUtil.getLocalPath(webView, thumbImage);
                if (TextUtils.isEmpty(thumbPath)) {
                    thumbPath = "";
                }
                if (thumbPath.startsWith("http")) {
                    // The element at index 1 is passed to createCacheFile where shareImage passes
                    // "jpg", so the returned array needs at least two elements.
                    String[] fileNameAndExtension = FileUtil.getFileNameAndExtension(thumbPath);
                    File imagePath = FileUtil.createCacheFile(cordova.getActivity(), null, fileNameAndExtension[1], false);
                    Downloader.download(Collections.singletonMap(thumbPath, imagePath));
                    // The cache file's absolute path is emitted, so sharePath gets a local path
                    // whichever branch ran.
                    return imagePath.getAbsolutePath();
                }
                return thumbPath;
            }
        }).subscribe(new SingleObserver<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(String s) {
                sharePath(s);
            }

            public void sharePath(String thumbPath) {
                final Bundle params = new Bundle();
                params.putString("title", title);
                params.putString("summary", description);
                params.putString("targetUrl", musicUrl);//这条分享消息被好友点击后的跳转URL。
                params.putString("appName", "示例应用");         // required
                params.putInt("req_type", 1);
                params.putString("appName", "示例应用");
                // The thumbnail is attached only as a local file that exists and has content, so a
                // failed download drops the image instead of failing the share.
                if (!TextUtils.isEmpty(thumbPath)) {
                    File imageFile = new File(thumbPath);
                    if (imageFile.exists() && imageFile.length() > 0) {
                        params.putString("imageLocalUrl", imageFile.getAbsolutePath());
                    }
                }
                if ("301".equals(scene)) {
                    params.putInt("cflag", 1);//自动打开分享到qq空间的对话框。
                } else {
                    params.putInt("cflag", 0);
                }
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        qqShareListener = new QqShareListener(callbackContext, "区分分享类型");
                        mTencent.shareToQQ(cordova.getActivity(), params, qqShareListener);
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                callbackContext.error("未知错误: " + e.getMessage());
            }
        });
    }

    /**
     * Mirrors shareMusic for video. A remote videoUrl goes to shareVideo_WebWay, while a local one
     * is resolved behind the permission request and shared with the same req_type and audio_url
     * key used for music.
     */
    private void shareVideo(String qqParamLink, final CallbackContext callbackContext) {

        if (TextUtils.isEmpty(qqParamLink)) {
            callbackContext.error("获取参数异常");
            return;
        }


        final String videoUrl = JsonUtil.getString(qqParamLink, "videoUrl");        // required
        final String targetUrl = JsonUtil.getString(qqParamLink, "qq_target_url");        // required 跳转地址
        final String title = JsonUtil.getString(qqParamLink, "title");                   // required 标题
        final String description = JsonUtil.getString(qqParamLink, "description");         // required 描述
        final String thumbImage = JsonUtil.getString(qqParamLink, "thumbImage");          // nullable  缩略图
        final String scene = JsonUtil.getString(qqParamLink, "scene");

        if (videoUrl != null && videoUrl.startsWith("http")) {
            shareVideo_WebWay(qqParamLink, callbackContext);
            return;
        }

        Util.askPermission(this.cordova.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE}, "需要权限").map(new Function<Boolean, Map<String, String>>() {
            @Override
            public Map<String, String> apply(Boolean aBoolean) throws Exception {
                Map<String, String> map = new HashMap<>();
                String path = FileUtil.getLocalPath(webView, videoUrl);
                if (TextUtils.isEmpty(path)) {
                    // An empty resolved videoUrl fails the Single, with the same message text that
                    // shareMusic uses.
                    throw new RuntimeException("缺失 musicUrl 参数");
                }
                map.put("video_path", path.startsWith("file") ? path.replace("file://", "") : path);

                path = FileUtil.getLocalPath(webView, thumbImage);
                if (TextUtils.isEmpty(path)) {
                    return map;
                }
                map.put("video_thumb", path.startsWith("file") ? path.replace("file://", "") : path);

                return map;
            }
        }).subscribe(new SingleObserver<Map<String, String>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(Map<String, String> map) {
                shareMap(map);
            }

            public void shareMap(Map<String, String> map) {
                final Bundle params = new Bundle();
                params.putString("title", title);
                params.putString("summary", description);
                // Without qq_target_url, the resolved video path also becomes the click target.
                params.putString("targetUrl", TextUtils.isEmpty(targetUrl) ? map.get("video_path") : targetUrl);//这条分享消息被好友点击后的跳转URL。
                params.putString("audio_url", map.get("video_path"));
                params.putString("appName", "示例应用");         // required
                params.putInt("req_type", 2);//to share  music
                String thumbPath = map.get("video_thumb");

                // Unlike shareMusic, a local thumbnail that exists and is non-empty also goes
                // under imageUrl, so both branches use the same key.
                if (!TextUtils.isEmpty(thumbPath)) {
                    if (thumbPath.startsWith("http")) {
                        params.putString("imageUrl", thumbPath);
                    } else {
                        File imageFile = new File(thumbPath);
                        if (imageFile.exists() && imageFile.length() > 0) {
                            params.putString("imageUrl", thumbPath);
                        }
                    }
                }

                if ("301".equals(scene)) {
                    params.putInt("cflag", 1);//自动打开分享到qq空间的对话框。
                } else {
                    params.putInt("cflag", 0);
                }

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        qqShareListener = new QqShareListener(callbackContext, "区分分享类型");
                        // Prints the whole Bundle to standard output just before the share starts.
                        System.out.println(params);
                        mTencent.shareToQQ(cordova.getActivity(), params, qqShareListener);
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                callbackContext.error("未知错误: " + e.getMessage());
            }
        });
    }

    /**
     * Shares a remote video as a link message with videoUrl as the click target. A remote
     * thumbnail is first downloaded to a cache file.
     */
    private void shareVideo_WebWay(String qqParamLink, final CallbackContext callbackContext) {

        if (TextUtils.isEmpty(qqParamLink)) {
            callbackContext.error("获取参数异常");
            return;
        }

        final String videoUrl = JsonUtil.getString(qqParamLink, "videoUrl");        // required
        String targetUrl = JsonUtil.getString(qqParamLink, "qq_target_url");        // required 跳转地址
        final String title = JsonUtil.getString(qqParamLink, "title");                   // required 标题
        final String description = JsonUtil.getString(qqParamLink, "description");         // required 描述
        final String thumbImage = JsonUtil.getString(qqParamLink, "thumbImage");          // nullable  缩略图
        final String scene = JsonUtil.getString(qqParamLink, "scene");

        Util.askPermission(this.cordova.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE}, "需要权限").map(new Function<Boolean, String>() {
            @Override
            public String apply(Boolean aBoolean) throws Exception {
                String thumbPath = FileUtil.getLocalPath(webView, thumbImage);
                if (TextUtils.isEmpty(thumbPath)) {
                    thumbPath = "";
                }
                // A remote thumbnail becomes a new local file from createCacheFile. An empty or
                // local value is returned unchanged.
                if (thumbPath.startsWith("http")) {
                    String[] fileNameAndExtension = FileUtil.getFileNameAndExtension(thumbPath);
                    File imagePath = FileUtil.createCacheFile(cordova.getActivity(), null, fileNameAndExtension[1], false);
                    Downloader.download(Collections.singletonMap(thumbPath, imagePath));
                    return imagePath.getAbsolutePath();
                }
                return thumbPath;
            }
        }).subscribe(new SingleObserver<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(String s) {
                sharePath(s);
            }

            public void sharePath(String thumbPath) {
                final Bundle params = new Bundle();
                params.putString("title", title);
                params.putString("summary", description);
                params.putString("targetUrl", videoUrl);//这条分享消息被好友点击后的跳转URL。
                params.putString("appName", "示例应用");         // required
                params.putInt("req_type", 1);
                params.putString("appName", "示例应用");
                if (!TextUtils.isEmpty(thumbPath)) {
                    File imageFile = new File(thumbPath);
                    if (imageFile.exists() && imageFile.length() > 0) {
                        params.putString("imageLocalUrl", imageFile.getAbsolutePath());
                    }
                }
                if ("301".equals(scene)) {
                    params.putInt("cflag", 1);//自动打开分享到qq空间的对话框。
                } else {
                    params.putInt("cflag", 0);
                }

                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        qqShareListener = new QqShareListener(callbackContext, "区分分享类型");
                        mTencent.shareToQQ(cordova.getActivity(), params, qqShareListener);
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                callbackContext.error("未知错误: " + e.getMessage());
            }

        });
    }

    /**
     * Set just before each shareToQQ call and read by onActivityResult for the share request code,
     * so only the latest share's listener receives a result.
     */
    private IUiListener qqShareListener;

    /**
     * Always takes the permission path, even without a thumbnail. The page link becomes the click
     * target, and the title and description fill the message.
     */
    private void shareWebpage(String qqParamLink, final CallbackContext callbackContext) {

        if (TextUtils.isEmpty(qqParamLink)) {
            callbackContext.error("获取参数异常");
            return;
        }

        final String webpageUrl = JsonUtil.getString(qqParamLink, "webpageUrl");
        final String title = JsonUtil.getString(qqParamLink, "title");
        final String description = JsonUtil.getString(qqParamLink, "description");
        final String thumbImage = JsonUtil.getString(qqParamLink, "thumbImage");
        final String scene = JsonUtil.getString(qqParamLink, "scene");

        Util.askPermission(this.cordova.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE}, "需要权限").map(new Function<Boolean, String>() {
            @Override
            public String apply(Boolean aBoolean) throws Exception {
                // The resolved value picks the branch: empty becomes "", a value starting with
                // "http" is downloaded into a cache file whose extension is element 1 of
                // getFileNameAndExtension, and anything else is used as a local path.
                String thumbPath = FileUtil.getLocalPath(webView, thumbImage);
                if (TextUtils.isEmpty(thumbPath)) {
                    thumbPath = "";
                }
                if (thumbPath.startsWith("http")) {
                    String[] fileNameAndExtension = FileUtil.getFileNameAndExtension(thumbPath);
                    File imagePath = FileUtil.createCacheFile(cordova.getActivity(), null, fileNameAndExtension[1], false);
                    Downloader.download(Collections.singletonMap(thumbPath, imagePath));
                    return imagePath.getAbsolutePath();
                }
                return thumbPath;
            }
        }).subscribe(new SingleObserver<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(String s) {
                sharePath(s);
            }

            // Sent with req_type 1 like the other link shares. A thumbnail that is missing or
            // empty on disk is left out rather than failing the share.
            public void sharePath(String thumbPath) {
                final Bundle params = new Bundle();
                params.putString("title", title);
                params.putString("summary", description);
                params.putString("targetUrl", webpageUrl);//这条分享消息被好友点击后的跳转URL。
                params.putString("appName", "示例应用");         // required
                params.putInt("req_type", 1);
                params.putString("appName", "示例应用");
                if (!TextUtils.isEmpty(thumbPath)) {
                    File imageFile = new File(thumbPath);
                    if (imageFile.exists() && imageFile.length() > 0) {
                        params.putString("imageLocalUrl", imageFile.getAbsolutePath());
                    }
                }
                if ("301".equals(scene)) {
                    params.putInt("cflag", 1);//自动打开分享到qq空间的对话框。
                } else {
                    params.putInt("cflag", 0);
                }
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        qqShareListener = new QqShareListener(callbackContext, "区分分享类型");
                        mTencent.shareToQQ(cordova.getActivity(), params, qqShareListener);
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                callbackContext.error("未知错误: " + e.getMessage());
            }
        });
    }
}
