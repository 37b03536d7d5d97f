/*
 * Robolectric tests for the plugin's simple actions, each sent through the host by name with its
 * arguments. They check either the reply string or the Android effect left behind: a started
 * intent, the clipboard, a window mode or deleted files. The expected replies show a status word,
 * a colon, then a message.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The plain actions and the routing every action goes through. */
@RunWith(RobolectricTestRunner.class)
public class MUtilsTest {
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        // A new host is built before each test, so no test reads intents or settings left by
        // another.
        host = new CordovaHost();
    }

    @Test
    public void routesByActionAndAnswersUnknownOrMalformedCalls() throws Exception {
        assertEquals("Invalid action:Invalid action", host.exec("noSuchAction"));
        // A known action called without the arguments it reads gets the JSON error reply instead.
        assertEquals("JSON error:JSON error", host.exec("getFileList"));
    }

    @Test
    public void openUrlInBrowserStartsView() {
        host.call("openUrlInBrowser", "https://example.com/page");
        // Robolectric records the intents the activity starts, and this takes the oldest one not
        // yet read.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/page", intent.getDataString());
    }

    @Test
    public void saveTextToClipboard() throws Exception {
        assertEquals("OK:OK", host.exec("saveTextToClipboard", "copied text"));
        ClipboardManager clipboard = (ClipboardManager) host.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void getAppVersion() throws Exception {
        // The package info has no version name yet, so the action gives its error reply until one
        // is set below.
        assertEquals("Error:获取版本号为空", host.exec("getAppVersion"));
        shadowOf(host.activity.getPackageManager())
                .getInternalMutablePackageInfo(host.activity.getPackageName()).versionName = "2.3.1";
        assertEquals("OK:2.3.1", host.exec("getAppVersion"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void getDeviceScreenResolution() throws Exception {
        // The xhdpi density scales each dp by 2, so 360dp by 640dp gives 720 by 1280 pixels.
        assertEquals("OK:{\"width\":720,\"height\":1280}", host.exec("getDeviceScreenResolution"));
    }

    @Test
    public void digestStringWithHMACSha256() throws Exception {
        // RFC 4231, test case 2
        assertEquals("OK:5BDCC146BF60754E6A042426089575C75A003F089D2739839DEC58B964EC3843",
                host.exec("digestStringWithHMACSha256", "Jefe", "what do ya want for nothing?"));
    }

    @Test
    public void getAppID() throws Exception {
        assertEquals("OK:" + host.activity.getPackageName(), host.exec("getAppID"));
    }

    @Test
    public void setKeyboardModel() {
        // Window.setSoftInputMode(0) keeps the mode it has, so "other" goes first
        int[][] cases = {{7, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED},
                {1, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE},
                {2, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN}};
        // Each pair is the number passed to the action and the soft input mode the window must
        // show afterwards.
        for (int[] c : cases) {
            host.call("setKeyboardModel", c[0]);
            assertEquals(c[1], host.activity.getWindow().getAttributes().softInputMode);
        }
    }

    @Test
    public void installApp() throws Exception {
        assertEquals("OK:OK", host.exec("installApp", "file:///sdcard/app.apk"));
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("file:///sdcard/app.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void startPing() throws Exception {
        assertEquals("OK:0%", host.exec("startPing", "localhost", 1));
        // A URL with a scheme instead of a bare host name makes the ping fail, giving the error
        // reply.
        assertEquals("Error:ping失败,请检查主机地址", host.exec("startPing", "http://localhost"));
    }

    @Test
    public void clearWebViewCache() throws Exception {
        // Both database files are created first so the test can see the action remove them.
        host.activity.openOrCreateDatabase("webview.db", 0, null).close();
        host.activity.openOrCreateDatabase("webviewCache.db", 0, null).close();
        File db = host.activity.getDatabasePath("webview.db");
        assertTrue(db.exists());
        assertEquals("OK:OK", host.exec("clearWebViewCache"));
        assertFalse(db.exists());
        assertFalse(host.activity.getDatabasePath("webviewCache.db").exists());
    }
}
