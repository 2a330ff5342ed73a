/*
 * Runs one Qq plug-in call by hand through QqHarness and prints the extras QQ's screen got and the
 * page's results.
 */
package com.lorsabex.hcmobile.plugins.qq;

import android.os.Bundle;

import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start (see README.md): one plug-in action with its params, from the system properties
 * qq.action, qq.args, qq.response (default {"ret":0}; "cancel" cancels) and qq.installed.
 */
@RunWith(RobolectricTestRunner.class)
public class QqExample {

    @Test
    public void run() throws Exception {
        // QQ counts as installed unless qq.installed is exactly "false"; permissions are always
        // granted.
        QqHarness app = new QqHarness(!"false".equals(System.getProperty("qq.installed")), true);
        app.call(System.getProperty("qq.action"), System.getProperty("qq.args", "[]"));
        ShadowActivity.IntentForResult screen = app.qqScreen();
        // No screen means the action answered at once, e.g. isQQAppInstalled or a refusal, which
        // the harness has already printed.
        if (screen == null) {
            return;
        }
        System.out.println("QQ's screen " + screen.intent.getAction() + " (request " + screen.requestCode + ") got:");
        Bundle extras = screen.intent.getExtras();
        // Sorting the keys keeps the listing in the same order from run to run.
        for (String key : new TreeSet<>(extras.keySet())) {
            System.out.println("  " + key + " = " + extras.get(key));
        }
        String response = System.getProperty("qq.response", "{\"ret\":0}");
        System.out.println("QQ answers: " + response);
        // The page's resulting callback is printed by the harness's CallbackContext.
        app.answer(screen, response);
    }
}
