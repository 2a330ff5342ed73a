/*
 * Robolectric tests of the Qq plug-in's actions, end to end from the page's call to QQ's answer.
 * Each test builds a fresh QqHarness, checks the extras QQ's share or login screen was started
 * with, answers that screen and compares the strings the page got. Tencent and UserInfo as shown
 * drive QQ's side, so the expected profile and errors follow from them. A @Before step clears Qq's
 * static Tencent so one test's state doesn't carry into the next.
 */
package com.lorsabex.hcmobile.plugins.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class QqTest {

    /**
     * QQ's login answer in these tests; UserInfo turns open id O1 into the nickname QQ用户O1.
     */
    private static final String LOGIN = "{\"access_token\":\"T1\",\"expires_in\":\"7776000\",\"openid\":\"O1\"}";

    /**
     * Each test replaces this, sometimes several times, to restart the app under other conditions.
     */
    private QqHarness app;

    /** A new process: Qq's static Tencent is created again on the first call. */
    @Before
    public void newProcess() throws Exception {
        // Reflection reaches Qq's private static; if it were not cleared, one test's Tencent and
        // its token would carry over.
        Field tencent = Qq.class.getDeclaredField("mTencent");
        tencent.setAccessible(true);
        tencent.set(null, null);
    }

    /**
     * Runs a share with QQ and permissions present, answers success and checks the page got QQ's
     * JSON exactly once; returns the intent so the caller can check its extras.
     */
    private Intent share(String action, String args) throws Exception {
        app = new QqHarness(true, true);
        app.call(action, args);
        ShadowActivity.IntentForResult screen = app.qqScreen();
        // Throws NullPointerException here if the action opened no screen.
        assertEquals(Tencent.REQUEST_QQ_SHARE, screen.requestCode);
        app.answer(screen, "{\"ret\":0}");
        assertEquals(Collections.singletonList("OK {\"ret\":0}"), app.pageGot);
        return screen.intent;
    }

    private File file(String name) throws IOException {
        // The name is only a prefix, since createTempFile adds random digits and .png; the three
        // bytes give the thumbnail a real file to point at.
        File file = File.createTempFile(name, ".png");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    /**
     * The preferences file the tests expect Qq to keep the login in.
     */
    private SharedPreferences login() {
        return app.activity.getSharedPreferences("app_tencent_key_for_login", Context.MODE_PRIVATE);
    }

    @Test
    public void isQQAppInstalledAsksThePackageManager() throws Exception {
        app = new QqHarness(true, true);
        app.call("isQQAppInstalled", "[]");
        assertEquals(Collections.singletonList("OK true"), app.pageGot);

        // A new harness without QQ's package makes the same call answer false.
        app = new QqHarness(false, true);
        app.call("isQQAppInstalled", "[]");
        assertEquals(Collections.singletonList("OK false"), app.pageGot);
    }

    @Test
    public void shareTextSendsTheTextWithTheFallbackAddressAndQzoneFlag() throws Exception {
        // The page gives only text and a scene, so targetUrl and appName are expected to be filled
        // in by the plug-in; scene 301 is expected to give cflag 1.
        Intent qq = share("shareText", "[{\"text\":\"hello\",\"scene\":\"301\"}]");
        assertEquals("hello", qq.getStringExtra("summary"));
        assertEquals("http://www.company.example", qq.getStringExtra("targetUrl"));
        assertEquals("示例应用", qq.getStringExtra("appName"));
        assertEquals(1, qq.getIntExtra("req_type", 0));
        assertEquals(1, qq.getIntExtra("cflag", -1));
    }

    @Test
    public void shareImageDownloadsAnHttpImageFirst() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/red.png", exchange -> {
            // The length 4 matches the four bytes written and the length expected of the
            // downloaded copy.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/red.png";
            Intent qq = share("shareImage", "[{\"shareImage\":\"" + url + "\"}]");
            assertEquals(5, qq.getIntExtra("req_type", 0));
            // imageLocalUrl has to point at the downloaded copy, so its 4 bytes show the download
            // finished before QQ's screen opened.
            assertEquals(4, new File(qq.getStringExtra("imageLocalUrl")).length());
        } finally {
            // stop(0) closes at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void shareImageWithoutAFileIsRefused() throws Exception {
        app = new QqHarness(true, true);
        // A local path with no file behind it is refused before QQ opens anything.
        app.call("shareImage", "[{\"shareImage\":\"/no/such/image.png\"}]");
        assertEquals(Collections.singletonList("ERROR 参数缺少"), app.pageGot);
        assertNull(app.qqScreen());
    }

    @Test
    public void shareMusicSendsALocalFileAsAudio() throws Exception {
        String thumb = file("thumb.png").getAbsolutePath();
        Intent qq = share("shareMusic", "[{\"musicUrl\":\"file:///sdcard/song.mp3\",\"qq_target_url\":\"http://a.example/song\",\"title\":\"t\",\"description\":\"d\",\"thumbImage\":\"" + thumb + "\"}]");
        assertEquals(2, qq.getIntExtra("req_type", 0));
        assertEquals("/sdcard/song.mp3", qq.getStringExtra("audio_url"));
        assertEquals("http://a.example/song", qq.getStringExtra("targetUrl"));
        assertEquals(thumb, qq.getStringExtra("imageLocalUrl"));

        // Reuses the same harness, so pageGot index 1 holds this result, after the share's OK at
        // index 0.
        app.call("shareMusic", "[{\"title\":\"t\"}]");
        assertEquals("ERROR 未知错误: 缺失 musicUrl 参数", app.pageGot.get(1));
    }

    @Test
    public void shareMusicFromTheWebIsALinkShare() throws Exception {
        Intent qq = share("shareMusic", "[{\"musicUrl\":\"http://music.example/a.mp3\",\"title\":\"t\",\"description\":\"d\"}]");
        // req_type 1 is also what shareText expects, so a web musicUrl goes the link-share way.
        assertEquals(1, qq.getIntExtra("req_type", 0));
        assertEquals("http://music.example/a.mp3", qq.getStringExtra("targetUrl"));
        assertFalse(qq.hasExtra("audio_url"));
    }

    @Test
    public void shareVideoSendsALocalFileAsAudio() throws Exception {
        Intent qq = share("shareVideo", "[{\"videoUrl\":\"/sdcard/clip.mp4\",\"qq_target_url\":\"http://a.example/clip\",\"title\":\"t\",\"description\":\"d\"}]");
        assertEquals(2, qq.getIntExtra("req_type", 0));
        assertEquals("/sdcard/clip.mp4", qq.getStringExtra("audio_url"));
        assertEquals("t", qq.getStringExtra("title"));
        assertEquals("http://a.example/clip", qq.getStringExtra("targetUrl"));
    }

    @Test
    public void shareWebpageSendsTheLinkAndALocalThumbnail() throws Exception {
        String thumb = file("page.png").getAbsolutePath();
        Intent qq = share("shareWebpage", "[{\"webpageUrl\":\"http://a.example/p\",\"title\":\"t\",\"description\":\"d\",\"thumbImage\":\"" + thumb + "\",\"scene\":\"302\"}]");
        assertEquals("http://a.example/p", qq.getStringExtra("targetUrl"));
        assertEquals("d", qq.getStringExtra("summary"));
        assertEquals(thumb, qq.getStringExtra("imageLocalUrl"));
        // Scene 302 gives cflag 0, where 301 gave 1.
        assertEquals(0, qq.getIntExtra("cflag", -1));
    }

    @Test
    public void getAuthSavesTheLoginAndGivesTheProfile() throws Exception {
        app = new QqHarness(true, true);
        // getAuth opens QQ's login screen; after the answer, UserInfo builds the profile from the
        // token set from LOGIN.
        app.call("getAuth", "[]");
        ShadowActivity.IntentForResult screen = app.qqScreen();
        assertEquals(Tencent.REQUEST_LOGIN, screen.requestCode);
        app.answer(screen, LOGIN);

        assertEquals(1, app.pageGot.size());
        // Strips the status prefix the harness adds, leaving the JSON the page got.
        JSONObject user = new JSONObject(app.pageGot.get(0).substring("OK ".length()));
        // The nickname comes from UserInfo, and the login's token fields are expected in the same
        // object.
        assertEquals("QQ用户O1", user.getString("nickname"));
        assertEquals("T1", user.getString("access_token"));
        assertEquals("7776000", user.getString("expires_in"));
        assertEquals("O1", user.getString("openid"));
        // The default {} makes a missing entry fail on getString rather than on parsing.
        assertEquals("O1", new JSONObject(login().getString("app_tencent_key_for_login_token", "{}")).getString("openid"));
    }

    @Test
    public void getAuthCancelledReachesThePage() throws Exception {
        app = new QqHarness(true, true);
        app.call("getAuth", "[]");
        // A cancel answer reaches the listener through onCancel in Tencent's onActivityResultData.
        app.answer(app.qqScreen(), "cancel");
        assertEquals(Collections.singletonList("ERROR 用户主动取消了授权"), app.pageGot);
        assertFalse(login().contains("app_tencent_key_for_login_token"));
    }

    @Test
    public void logoutClearsTheSavedLogin() throws Exception {
        app = new QqHarness(true, true);
        // commit writes at once, so the plug-in sees the login when logout runs.
        login().edit().putString("app_tencent_key_for_login_token", LOGIN).commit();
        app.call("logout", "[]");
        assertEquals(Collections.singletonList("OK 登出成功"), app.pageGot);
        assertFalse(login().contains("app_tencent_key_for_login_token"));
    }

    @Test
    public void aSavedLoginIsRestoredOnTheFirstCallAfterARestart() throws Exception {
        app = new QqHarness(true, true);
        // Written before the first call, when Qq creates its Tencent; isQQAppInstalled only serves
        // to trigger that.
        login().edit().putString("app_tencent_key_for_login_token", LOGIN).commit();
        app.call("isQQAppInstalled", "[]");
        Field field = Qq.class.getDeclaredField("mTencent");
        field.setAccessible(true);
        // get(null) reads the static field; the expected token values are the ones in LOGIN.
        Tencent tencent = (Tencent) field.get(null);
        assertEquals("T1", tencent.getQQToken().getAccessToken());
        assertEquals("O1", tencent.getQQToken().getOpenId());
    }

    @Test
    public void sharesAreRefusedWithoutParamsQqOrPermissions() throws Exception {
        app = new QqHarness(true, true);
        app.call("shareText", "[]");
        assertEquals("ERROR 获取参数异常", app.pageGot.get(0));

        // QQ is installed but permissions are denied: the first screen taken is the system
        // permission request, and then none remain.
        app = new QqHarness(true, false);
        app.call("shareWebpage", "[{\"webpageUrl\":\"http://a.example/p\"}]");
        assertEquals(Collections.singletonList("ERROR 未知错误: 需要权限"), app.pageGot);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", app.qqScreen().intent.getAction());
        assertNull(app.qqScreen());

        // QQ missing with permissions granted: refused with no screen started.
        app = new QqHarness(false, true);
        app.call("shareText", "[{\"text\":\"hello\"}]");
        assertEquals(Collections.singletonList("ERROR 没有安装QQ"), app.pageGot);
        assertNull(app.qqScreen());
    }

    @Test
    public void qqErrorAndCancelAnswersToAShareReachThePage() throws Exception {
        app = new QqHarness(true, true);
        app.call("shareText", "[{\"text\":\"hello\"}]");
        // A non-zero ret with msg becomes a UiError, and the listener passes msg on to the page.
        app.answer(app.qqScreen(), "{\"ret\":-6,\"msg\":\"分享失败\"}");
        // The same harness takes a second share, and pageGot keeps both results in order.
        app.call("shareText", "[{\"text\":\"hello\"}]");
        app.answer(app.qqScreen(), "cancel");
        assertEquals(Arrays.asList("ERROR 分享失败", "ERROR 用户取消了分享"), app.pageGot);
    }
}
