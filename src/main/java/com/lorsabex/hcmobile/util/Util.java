/*
 * Helpers for the plug-ins: one reads an attribute from the app's Cordova config.xml through the
 * static application, the other checks runtime permissions as an RxJava Single.
 */
package com.lorsabex.hcmobile.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import com.lorsabex.hcmobile.HcmobileApp;
import com.lorsabex.hcmobile.R;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class Util {

    /**
     * The one request code used for every permission request made here.
     */
    private static final int PERMISSION_REQUEST_CODE = 10001;

    /**
     * The attribute attr of the first element named tag in res/xml/config.xml; null when there is
     * no such element.
     */
    public static String getCordovaConfigTag(String tag, String attr) {
        XmlResourceParser parser = HcmobileApp.getApplication().getResources().getXml(R.xml.config);
        try {
            // Events come in document order, so the first matching element wins, at any depth.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && tag.equals(parser.getName())) {
                    // With a null namespace, getAttributeValue gives null when the element lacks
                    // attr.
                    return parser.getAttributeValue(null, attr);
                }
            }
        } catch (Exception e) {
            // A parse error is only printed, and the method then returns null, just as it does
            // when nothing matches.
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return from inside the loop.
            parser.close();
        }
        return null;
    }

    /**
     * Emits true when every permission is granted. Otherwise asks the activity for the missing
     * ones and fails with message.
     */
    public static Single<Boolean> askPermission(final Activity activity, final String[] permissions, final String message) {
        // Nothing is checked until subscription, and each new subscription checks again and may
        // request again.
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
                List<String> missing = new ArrayList<>();
                for (String permission : permissions) {
                    if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
                if (missing.isEmpty()) {
                    emitter.onSuccess(true);
                } else {
                    activity.requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
                    // Fails right after asking the system for the permissions, without waiting for
                    // the user's choice, so a caller that wants the granted case has to subscribe
                    // again later.
                    emitter.onError(new RuntimeException(message));
                }
            }
        });
    }
}
