/*
 * Builds a Robolectric world for the Qq plug-in. QQ's presence and the permissions are set in the
 * shadow package manager, and MainActivity is started so Cordova builds its web view and plug-in
 * manager. The plug-in is then called as the JS bridge would call it, and QQ's screens are
 * answered with the result intent that Tencent's onActivityResultData reads. Results meant for the
 * page are recorded in pageGot. Each call and answer idles the main looper, so work posted there
 * has run before a test checks.
 */
package com.lorsabex.hcmobile.plugins.qq;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.lorsabex.hcmobile.MainActivity;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the two parts outside the plug-in, the app's web page and the QQ app, around MainActivity
 * running under Robolectric.
 */
class QqHarness {

    final MainActivity activity;
    final CordovaPlugin plugin;
    /** Each result the page got, as "OK message" or "ERROR message". */
    final List<String> pageGot = new ArrayList<>();

    /** Starts the app with QQ installed or not, and with the plug-in's permissions granted or not. */
    QqHarness(boolean qqInstalled, boolean permissionsGranted) {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo qq = new PackageInfo();
        // Tencent.isQQInstalled asks the package manager for this package, so installing or
        // removing it decides the answer.
        qq.packageName = Tencent.QQ_PACKAGE;
        if (qqInstalled) {
            shadowOf(application.getPackageManager()).installPackage(qq);
        } else {
            shadowOf(application.getPackageManager()).removePackage(Tencent.QQ_PACKAGE);
        }
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (permissionsGranted) {
            shadowOf(application).grantPermissions(permissions);
        } else {
            shadowOf(application).denyPermissions(permissions);
        }
        // setup() runs create, start, resume and visible, so CordovaActivity's onCreate has built
        // the web view and loaded the page.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's Cordova view carries id 100; getPlugin creates the plug-in registered as
        // Qq on its first request.
        plugin = ((SystemWebView) activity.findViewById(100)).getCordovaWebView().getPluginManager().getPlugin("Qq");
    }

    /** Calls the plug-in as the bridge does, with args as the page's JSON text. */
    void call(String action, String args) throws JSONException {
        plugin.execute(action, args, new CallbackContext(action, plugin.webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // Checked before super marks the context finished, so only results up to the first
                // final one are recorded, as the page would see them.
                if (!isFinished()) {
                    // String messages are unwrapped, while other types come as their encoded text,
                    // e.g. a boolean as true and an object as its JSON.
                    String message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
                    // getStatus is an index into Status, giving names such as OK or ERROR.
                    String got = PluginResult.Status.values()[result.getStatus()] + " " + message;
                    pageGot.add(got);
                    System.out.println("page got: " + got);
                }
                // Still hands the result to the web view as the bridge would.
                super.sendPluginResult(result);
            }
        });
        // Runs everything queued on the main looper, so results from work posted there are in
        // pageGot when call returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The oldest screen the plug-in opened and nobody took yet, taken off the list; null when none. */
    ShadowActivity.IntentForResult qqScreen() {
        // Robolectric records every startActivityForResult, including the system permission
        // request, so this can return that instead of a QQ screen.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Answers QQ's screen: "cancel" cancels, anything else is QQ's JSON response. */
    void answer(ShadowActivity.IntentForResult screen, String response) {
        boolean cancel = "cancel".equals(response);
        // On cancel, both RESULT_CANCELED and the null extra lead onActivityResultData to
        // onCancel.
        Intent data = new Intent().putExtra(Tencent.KEY_RESPONSE, cancel ? null : response);
        // receiveResult finds the request code this intent was started with and calls the
        // activity's onActivityResult with it.
        shadowOf(activity).receiveResult(screen.intent, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
