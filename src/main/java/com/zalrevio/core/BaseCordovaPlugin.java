/*
 * Routes each Cordova exec call by reflection to a public method of the runtime class whose Action
 * annotation value equals the action string, passing it the argument array and the callback. A
 * JSONException thrown inside that method is rethrown as is, while any other exception is logged
 * and answered as an error callback. The success and error overloads wrap CallbackContext so
 * subclasses reply in one way, and the main-thread handler and context getter give action methods
 * what they need for UI and system work.
 */
package com.zalrevio.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalrevio.core.annotation.Action;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 插件基类：按 {@link Action} 注解把 action 分发到对应的 public 方法 (JSONArray, CallbackContext)
 */
public class BaseCordovaPlugin extends CordovaPlugin {

    /**
     * Taken from the runtime class, so a subclass logs under its own simple name.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Bound to the main looper at construction, so runnables posted through getUiHandler run on
     * the UI thread whichever thread the action runs on.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // getMethods returns public methods only, inherited ones included, so an action method
        // must be public; if two methods share one action value, the first found runs, and
        // reflection defines no order.
        for (Method method : getClass().getMethods()) {
            Action annotation = method.getAnnotation(Action.class);
            if (annotation == null || !annotation.value().equals(action)) {
                continue;
            }
            try {
                // Both arguments are passed by position, so the target must take exactly
                // (JSONArray, CallbackContext) in that order.
                method.invoke(this, args, callbackContext);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                // Unwrapped so the caller of execute sees the original JSONException rather than
                // an error callback.
                if (cause instanceof JSONException) {
                    throw (JSONException) cause;
                }
                L.e(TAG, action, cause);
                // String.valueOf turns a null message into the text "null", so the callback always
                // receives a string.
                error(callbackContext, String.valueOf(cause.getMessage()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // True even after an error callback, since the action was found and has answered.
            return true;
        }
        // Reached only when no annotated method matches; false tells Cordova the action is
        // unknown.
        return false;
    }

    public void success(CallbackContext callbackContext) {
        callbackContext.success();
    }

    public void success(CallbackContext callbackContext, String message) {
        callbackContext.success(message);
    }

    public void success(CallbackContext callbackContext, JSONObject message) {
        callbackContext.success(message);
    }

    public void success(CallbackContext callbackContext, JSONArray message) {
        callbackContext.success(message);
    }

    public void success(CallbackContext callbackContext, boolean message) {
        // CallbackContext has no boolean success overload, so an OK PluginResult carries the
        // boolean.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void success(CallbackContext callbackContext, int message) {
        callbackContext.success(message);
    }

    public void error(CallbackContext callbackContext, String message) {
        callbackContext.error(message);
    }

    public void error(CallbackContext callbackContext, JSONObject message) {
        callbackContext.error(message);
    }

    /**
     * Builds {"message": message} for the JSONObject error overload; if put fails, the exception
     * is logged and an empty object is returned.
     */
    public JSONObject getErrJson(String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("message", message);
        } catch (JSONException e) {
            L.e(TAG, "getErrJson", e);
        }
        return json;
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    public Context getContext() {
        return cordova.getActivity();
    }
}
