/*
 * Does, inside Robolectric, what a Cordova app does when it hosts the plugin: it reads plugin
 * entries from plugin.xml, starts a web view and sends calls through PluginManager.exec. The web
 * view's sendPluginResult is overridden to record each result per callback id as "Status:message"
 * instead of passing it to JavaScript. call issues one action and runs queued main-thread work,
 * results reads what a callback id has received, and exec combines them, polling until an action
 * that answers from a worker thread has replied.
 */
package com.zalrevio.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Xml;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host's part, as a Cordova app does it: plugin entries from plugin.xml, calls through PluginManager.exec. */
public class CordovaHost {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Concurrent collections, because actions may send results from background threads while the
     * test thread reads them.
     */
    private final Map<String, List<String>> results = new ConcurrentHashMap<>();
    private final CordovaWebViewImpl webView;
    /**
     * Appended to "MUtils" and then incremented, so each call gets a fresh callback id and results
     * never mix.
     */
    private int nextId;

    public CordovaHost() throws Exception {
        CordovaPreferences prefs = new CordovaPreferences();
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, prefs)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                // String results keep their raw text, others their JSON form: a boolean appears as
                // false, an int as 3 and an object as {"message":...}.
                String message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                        ? result.getStrMessage() : result.getMessage();
                // StatusMessages is indexed by status, giving the "OK" and "Error" prefixes the
                // tests compare against.
                results(callbackId).add(PluginResult.StatusMessages[result.getStatus()] + ":" + message);
            }
        };
        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // Read relative to the working directory, so tests must run where plugin.xml lies.
        xml.setInput(new FileReader("plugin.xml"));
        config.parse(xml);
        webView.init(new CordovaInterfaceImpl(activity), config.getPluginEntries(), prefs);
        activity.setContentView(webView.getView());
        // Runs the work posted to the main looper during web view start-up before the first call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** cordova.exec(ok, fail, "MUtils", action, args): returns the callback id. */
    public String call(String action, Object... args) {
        String id = "MUtils" + nextId++;
        // Arguments are serialised into a JSON array string, the form in which cordova.exec passes
        // them.
        webView.getPluginManager().exec("MUtils", action, id, new JSONArray(Arrays.asList(args)).toString());
        // Runs anything the action posted to the main thread, so answers from the UI thread arrive
        // before call returns.
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    /** Each result sent to that callback id, as status + ":" + message. */
    public List<String> results(String id) {
        return results.computeIfAbsent(id, key -> new CopyOnWriteArrayList<>());
    }

    /** The first result of the call, waiting for an action that answers from another thread. */
    public String exec(String action, Object... args) throws InterruptedException {
        List<String> found = results(call(action, args));
        // Waits at most 1000 rounds of 10 ms, about 10 seconds, idling the main looper each round
        // so worker threads that post back to it can finish.
        for (int i = 0; i < 1000 && found.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // null means no answer arrived within the wait.
        return found.isEmpty() ? null : found.get(0);
    }
}
