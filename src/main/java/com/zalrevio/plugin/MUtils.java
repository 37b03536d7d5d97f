/*
 * Exposes a set of device, file, crypto, image and sensor utilities to a Cordova web layer: each
 * @Action method reads its arguments by position from a JSONArray and reports through a
 * CallbackContext, either directly or from a UI-handler, thread-pool or Glide callback. File paths
 * from the web side go through FileUtils.getAbsolutePath before use. Step counting is delegated to
 * the shared StepClient instance, so start, count and stop calls all act on the same object.
 * Screenshot monitoring keeps state across calls in mExternalObserver, mHandlerThread and
 * screenPicPath: monitorScreenshot sets it up once, each media change is checked by
 * handleMediaContentChange and checkScreenShot, and removeMonitorScreenshot tears it down so a
 * later monitor call can start again.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalrevio.core.BaseCordovaPlugin;
import com.zalrevio.core.L;
import com.zalrevio.core.annotation.Action;
import com.zalrevio.core.util.FileUtils;
import com.zalrevio.core.util.MBitmapUtils;
import com.zalrevio.core.util.PackageUtils;
import com.zalrevio.plugin.mutils.StepClient;
import com.zalrevio.plugin.security.AESUtils;
import com.zalrevio.plugin.security.Base64Utils;
import com.zalrevio.plugin.security.RSAUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MUtils extends BaseCordovaPlugin {

    /**
     * AES key shared by encryptFile and decryptFile; because both read this same constant, a file
     * produced by encryptFile can only be restored through decryptFile while the value is
     * unchanged.
     */
    private static final String key = "YOUR_AES_KEY";

    /**
     * Columns read for the newest image when a media change fires; handleMediaContentChange looks
     * them up by name with getColumnIndex, so their order here does not matter.
     */
    private static final String[] MEDIA_PROJECTIONS = new String[]{
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT,
    };
    /**
     * Substrings searched for in the lowercased image path to decide whether a new image looks
     * like a screenshot, e.g. a path containing "Screen_Shot" lowercases to "screen_shot" and
     * matches.
     */
    private static final String[] KEYWORDS = new String[]{
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap"
    };

    /**
     * Non-null only while screenshot monitoring is registered; monitorScreenshot uses it to avoid
     * registering twice and removeMonitorScreenshot resets it to null.
     */
    private MediaContentObserver mExternalObserver;
    /**
     * Thread whose looper delivers onChange calls for mExternalObserver, keeping the media query
     * off the UI thread; quit in removeMonitorScreenshot.
     */
    private HandlerThread mHandlerThread;

    /**
     * 打开外部浏览器
     */
    @Action("openUrlInBrowser")
    public void openUrlInBrowser(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String Url = args.getString(0);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(Url);
        intent.setData(content_url);
        cordova.getActivity().startActivity(intent);
    }

    /**
     * 复制字符串到剪切板
     */
    @Action("saveTextToClipboard")
    public void saveTextToClipboard(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final String text = args.getString(0);
        // Clipboard access and the success callback are posted to the UI handler, so the result
        // arrives asynchronously after this method returns.
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboardManager = (ClipboardManager) cordova.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText(null, text));
                callbackContext.success();
            }
        });
    }

    /**
     * 获取应用版本号
     */
    @Action("getAppVersion")
    public void getAppVersion(JSONArray args, final CallbackContext callbackContext) {
        String versionName = PackageUtils.getAppVersion(cordova.getActivity());
        // TextUtils.isEmpty covers both a null and an empty version name, and either one is
        // reported as an error.
        if (!TextUtils.isEmpty(versionName)) {
            success(callbackContext, versionName);
        } else {
            error(callbackContext, "获取版本号为空");
        }
    }

    /**
     * 根据无Home键的设置屏幕真实有效分辨率
     */
    @Action("getDeviceScreenResolution")
    public void getDeviceScreenResolution(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        DisplayMetrics metric = new DisplayMetrics();
        // getMetrics reports the app's usable display area, so on devices with on-screen
        // navigation keys the height can be smaller than the physical panel; checkScreenShot uses
        // getRealMetrics instead for that reason.
        cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;     // 屏幕宽度（像素）
        int height = metric.heightPixels;   // 屏幕高度（像素）
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("width", width);
        jsonObject.put("height", height);
        success(callbackContext, jsonObject);
    }

    /**
     * 使用AES加密文件
     */
    @Action("encryptFile")
    public void encryptFile(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String srcFile = args.getString(0);
        String destFile = args.getString(1);
        // The source must exist before anything is written, and an empty destination is rejected
        // next, so AESUtils is only reached with two non-empty paths.
        if (TextUtils.isEmpty(srcFile) || !FileUtils.isExistFile(srcFile)) {
            error(callbackContext, "文件不存在");
            return;
        }

        if (TextUtils.isEmpty(destFile)) {
            error(callbackContext, "文件加密后路径不能为空");
            return;
        }

        try {
            // Any exception from the cipher or file I/O is turned into an error callback carrying
            // its message rather than being thrown to the caller.
            AESUtils.encrypt(srcFile, destFile, key);
            success(callbackContext);
        } catch (Exception e) {
            error(callbackContext, "加密失败:" + e.getMessage());
        }
    }

    /**
     * 使用AES解密文件
     */
    @Action("decryptFile")
    public void decryptFile(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        String srcFile = args.getString(0);
        String destFile = args.getString(1);

        // Same validation order as encryptFile: missing source first, then empty destination.
        if (TextUtils.isEmpty(srcFile) || !FileUtils.isExistFile(srcFile)) {
            error(callbackContext, "文件不存在");
            return;
        }

        if (TextUtils.isEmpty(destFile)) {
            error(callbackContext, "文件解密后路径不能为空");
            return;
        }

        try {
            AESUtils.decrypt(srcFile, destFile, key);
            success(callbackContext);
        } catch (Exception e) {
            error(callbackContext, "解密失败:" + e.getMessage());
        }
    }

    /**
     * 使用RSA公钥加密字符串
     */
    @Action("encryptStringWithRSA")
    public void encryptStringWithRSA(JSONArray args, CallbackContext callbackContext) throws Exception {
        String pubkey = args.getString(0);
        String content = args.getString(1);
        // The public key string passes through RSAUtils.convert before loading, while
        // decryptStringWithRSA loads its private key string directly; the encrypted bytes are
        // returned as Base64 text.
        PublicKey publicKey = RSAUtils.loadPublicKey(RSAUtils.convert(pubkey));
        byte[] bytes = RSAUtils.encryptData(content.getBytes(), publicKey);
        String afterencrypt = Base64Utils.encode(bytes);
        success(callbackContext, afterencrypt);
    }

    /**
     * 使用RSA私钥解密字符串
     */
    @Action("decryptStringWithRSA")
    public void decryptStringWithRSA(JSONArray args, CallbackContext callbackContext) throws Exception {
        String prikey = args.getString(0);
        String content = args.getString(1);

        PrivateKey privatekey = RSAUtils.loadPrivateKey(prikey);
        // The ciphertext arrives as Base64, matching the output format of encryptStringWithRSA,
        // and the decrypted bytes are turned back into a String with the platform default charset.
        byte[] decode = Base64Utils.decode(content);
        byte[] bytes = RSAUtils.decryptData(decode, privatekey);
        String decryptStr = new String(bytes);
        success(callbackContext, decryptStr);
    }

    /**
     * 使用HMAC SHA-256算法加密
     */
    @Action("digestStringWithHMACSha256")
    public void digestStringWithHMACSha256(JSONArray args, CallbackContext callbackContext) throws Exception {
        String secrect = args.getString(0);
        String content = args.getString(1);
        // Both the secret and the content are converted with getBytes() using the platform default
        // charset, so the caller must use the same encoding to reproduce the digest; the 32-byte
        // HMAC-SHA256 result becomes 64 uppercase hex characters.
        SecretKeySpec signingKey = new SecretKeySpec(secrect.getBytes(), "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(signingKey);
        String hex = byte2hex(mac.doFinal(content.getBytes()));
        success(callbackContext, hex);
    }

    /**
     * Converts bytes to an uppercase hex string, two characters per byte; a null array yields an
     * empty string.
     */
    public static String byte2hex(final byte[] b)
    {
        StringBuilder hs = new StringBuilder();

        for (int n = 0; (b != null) && (n < b.length); n++){
            // Masking with 0xFF turns a negative byte into 0..255, e.g. byte -1 gives "ff"; a
            // value below 16 such as 10 gives "a", which is padded below to "0a", so {-1, 10}
            // becomes "FF0A".
            String stmp = Integer.toHexString(b[n] & 0XFF);
            if (stmp.length() == 1) {
                hs.append('0');
            }
            hs.append(stmp);
        }
        return hs.toString().toUpperCase();
    }

    /**
     * 获取当前appId
     */
    @Action("getAppID")
    public void getAppID(JSONArray args, CallbackContext callbackContext) throws Exception {
        success(callbackContext, getContext().getPackageName());
    }

    /**
     * 输入法模式：1为adjustResize，2为adjustPan，其它值为未指定。
     */
    @Action("setKeyboardModel")
    public void setKeyboard(final JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Changing the window's soft input mode is done on the UI thread through the handler; no
        // callback result is sent from this action.
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    int model = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED;
                    // Argument 1 selects adjustResize, 2 selects adjustPan and any other integer
                    // leaves the mode unspecified; a missing or non-integer argument throws
                    // JSONException, which is only printed.
                    if (args.getInt(0) == 1) {
                        model = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
                    } else if (args.getInt(0) == 2) {
                        model = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
                    }
                    cordova.getActivity().getWindow().setSoftInputMode(model);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 获取文件列表
     */
    @Action("getFileList")
    public void getFileList(JSONArray args, CallbackContext callbackContext) throws Exception {
        String path = args.getString(0);
        if (TextUtils.isEmpty(path)) {
            error(callbackContext, "path is not null");
            return;
        }
        // The path is resolved to an absolute path first, then checked for existence and for being
        // a directory, each failure giving its own error message.
        File file = new File(FileUtils.getAbsolutePath(path));
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                JSONArray result = new JSONArray();
                // listFiles returns null when the directory cannot be read; that case and an empty
                // directory both produce an empty JSON array rather than an error.
                if (null != files && files.length > 0) {
                    for (File f : files) {
                        result.put(fileFormaterForJson(f));
                    }
                }
                success(callbackContext, result);
            } else {
                error(callbackContext, "the path is file, not folder.");
            }
        } else {
            error(callbackContext, "the path is not exist.");
        }

    }

    /**
     * 使用第三方应用打开pdf文档
     */
    @Action("openPdf")
    public void openPdf(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String path = args.getString(0);
        String filePath = FileUtils.getAbsolutePath(path);
        if (TextUtils.isEmpty(filePath) || !FileUtils.isExistFile(filePath)) {
            error(callbackContext, "文件不存在");
            return;
        }
        Uri uri = Uri.fromFile(new File(filePath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // When no installed app handles application/pdf, startActivity throws
        // ActivityNotFoundException, which is reported as an error.
        try {
            cordova.getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            error(callbackContext, "文件无法打开");
        }
    }

    /**
     * 截图
     */
    @Action("screenshot")
    public void captureScreen(JSONArray args, CallbackContext callbackContext) throws JSONException {
        String path = args.getString(0);
        JSONObject optionJson = args.optJSONObject(1);
        // Width and height default to the web view's current size and ratio defaults to 80; any of
        // the three can be overridden separately through the optional second argument.
        int width = webView.getView().getWidth();
        int height = webView.getView().getHeight();
        int ratio = 80;
        if (optionJson != null) {
            width = optionJson.optInt("width", width);
            height = optionJson.optInt("height", height);
            ratio = optionJson.optInt("ratio", ratio);
        }
        // 判断保存路径是否合法
        if (!FileUtils.legalPath(path, true)) {
            error(callbackContext, "path不合法");
            return;
        }
        // The bitmap is always drawn at the web view's full size and then scaled to the requested
        // width and height, e.g. a 1080x1920 view with width 540 and height 960 yields a half-size
        // image saved with quality value ratio.
        Bitmap bitmap = Bitmap.createBitmap(webView.getView().getWidth(),
                webView.getView().getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        webView.getView().draw(canvas);
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (bitmap != null) {
            try {
                // The bitmap is recycled only after a successful save; when saving throws
                // IOException the error is logged and returned.
                MBitmapUtils.bitmapSaveToFile(bitmap, FileUtils.getAbsolutePath(path), ratio);
                MBitmapUtils.recycle(bitmap);
                success(callbackContext, "截图成功");
            } catch (IOException e) {
                Log.e(TAG, "captureScreen: ", e);
                error(callbackContext, "截图保存失败=" + e.getMessage());
            }
        } else {
            error(callbackContext, "当前机型不支持截屏");
        }
    }

    /**
     * 根据base64获取生成图片
     */
    @Action("imageWithBase64String")
    public void imageWithBase64String(JSONArray args, CallbackContext callbackContext) throws Exception {
        final String base64 = args.getString(0);
        if (TextUtils.isEmpty(base64)) {
            error(callbackContext, "base64不能为空");
            return;
        }
        // The second argument is resolved to an absolute path before checkPath, so the check
        // applies to the final file location.
        String path = FileUtils.getAbsolutePath(args.getString(1));
        if (!checkPath(path)) {
            error(callbackContext, "保存路径不合法");
            return;
        }
        try {
            // Parent directories are created before the stream is opened; an invalid Base64 string
            // or an unwritable path both end in the same generic error message.
            FileUtils.mkdirFiles(path);
            byte[] buffer = Base64.decode(base64, Base64.DEFAULT);
            FileOutputStream out = new FileOutputStream(path);
            // The inner finally closes the stream even when the write fails, and the outer catch
            // then reports the failure.
            try {
                out.write(buffer);
            } finally {
                out.close();
            }
            success(callbackContext);
        } catch (Exception e) {
            error(callbackContext, "base64写入失败,请检查base64内容或path是否合法");
        }
    }

    /**
     * 获取存储卡大小
     */
    @Action("getStorageSize")
    public void getStorageSize(JSONArray args, CallbackContext callbackContext) throws Exception {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(path.getPath());
            // The StatFs block values are held in longs, so the products are computed in 64-bit
            // arithmetic, e.g. 1,000,000 free blocks of 4096 bytes give 4,096,000,000 bytes, which
            // would not fit in an int.
            long blockSize = sf.getBlockSize();
            long freeBlocks = sf.getAvailableBlocks();
            long totalBlocks = sf.getBlockCount();
            long freeSize = freeBlocks * blockSize;  //可用外部存储空间
            long totalSize = totalBlocks * blockSize;  //总外部存储空间
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("totalSize", totalSize);
            jsonObject.put("freeSize", freeSize);
            success(callbackContext, jsonObject);
        } else {
            error(callbackContext, "无sdcard");
        }
    }

    /**
     * 保存图片到相册
     */
    @Action("savePicToAlbum")
    public void savePicToAlbum(JSONArray args, CallbackContext callbackContext) throws Exception {
        // Without the storage permission the action fails right away; it does not request the
        // permission.
        if (!cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            error(callbackContext, "无存储权限");
            return;
        }
        final String url = args.getString(0);
        if (TextUtils.isEmpty(url) || (!url.startsWith("file:///") && !url.startsWith("/") && !url.startsWith("http"))) {
            error(callbackContext, "图片地址不合法");
            return;
        }
        if (!url.startsWith("http")) {
            // Local images are decoded synchronously; a file that cannot be decoded gives a null
            // bitmap, which saveToAblum reports as an error.
            Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.getAbsolutePath(url));
            saveToAblum(bitmap, callbackContext);
        } else {
            // Remote images are loaded through Glide, started from the UI handler, and the result
            // is saved from Glide's onResourceReady callback.
            getUiHandler().post(new Runnable() {
                @Override
                public void run() {
                    Glide.with(getContext()).load(url)
                            .asBitmap()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    try {
                                        saveToAblum(resource, callbackContext);
                                    } catch (Exception e) {
                                        error(callbackContext, "下载图片失败" + e.getMessage());
                                    }
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    // The exception passed in may be null, so the message is
                                    // appended only when one is present.
                                    super.onLoadFailed(e, errorDrawable);
                                    if (e != null) {
                                        error(callbackContext, "下载图片失败" + e.getMessage());
                                    } else {
                                        error(callbackContext, "下载图片失败");
                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * Inserts a new JPEG row into the external images MediaStore, writes the compressed bitmap to
     * the returned URI at quality 75, then broadcasts a scan request for that URI.
     */
    private void saveToAblum(Bitmap bitmap, CallbackContext callbackContext) throws Exception {
        if (bitmap != null) {
            ContentValues values = new ContentValues();
            long imageTime = System.currentTimeMillis();
            // DATE_TAKEN is stored in milliseconds while DATE_ADDED and DATE_MODIFIED are in
            // seconds, so the same time is divided by 1000, e.g. 5,250 ms becomes 5 s.
            long dateSeconds = imageTime / 1000;
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, imageTime);
            values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateSeconds);
            values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateSeconds);
            Uri uri = getContext().getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream imageOut = getContext().getContentResolver().openOutputStream(uri);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, imageOut);
            imageOut.close();
            // 通知媒体库扫描新图片
            getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            success(callbackContext);
        } else {
            error(callbackContext, "下载图片失败");
        }
    }

    private boolean checkPath(String path) {
        return !(TextUtils.isEmpty(path) || "null".equalsIgnoreCase(path) || (!path.startsWith("file:///") && !path.startsWith("/")));
    }

    /**
     * Builds one entry for getFileList; length comes from FileUtils.getDirOrFileSize so it is
     * filled in for directories as well as files.
     */
    private JSONObject fileFormaterForJson(File file) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("path", file.getAbsolutePath());
        object.put("name", file.getName());
        object.put("isFile", file.isFile());
        object.put("isHidden", file.isHidden());
        object.put("isDirectory", file.isDirectory());
        object.put("lastModified", file.lastModified());
        object.put("length", FileUtils.getDirOrFileSize(file));
        return object;
    }


// **************** Step ****************

    /**
     * 是否支持真实计步
     */
    @Action("isSupportedRealStep")
    public void supportedRealStep(JSONArray args, CallbackContext callbackContext) {
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Support is judged only by whether a default step-detector sensor exists; the boolean is
        // returned as the result.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
        success(callbackContext, sensor != null);
    }

    /**
     * 开启真实计步
     */
    @Action("startRealStep")
    public void startRealStep(JSONArray args, CallbackContext callbackContext) {
        // Missing options are replaced by an empty object, so optString gives empty strings for
        // the notification title and text instead of throwing.
        JSONObject jsonObject = args.optJSONObject(0);
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        String notificationTitle = jsonObject.optString("notificationTitle");
        String notificationText = jsonObject.optString("notificationText");
        // Steps start on the StepClient singleton, which getRealStepCount and stopRealStep then
        // use as well.
        StepClient.getInstance().startStep(getContext(), notificationTitle, notificationText);
        success(callbackContext);
    }

    /**
     * 获取真实计步步数
     */
    @Action("getRealStepCount")
    public void getRealStepCount(JSONArray args, CallbackContext callbackContext) {
        int stepCount = StepClient.getInstance().getStepCount();
        L.d(TAG, "getRealStepCount: " + stepCount);
        success(callbackContext, stepCount);
    }

    /**
     * 关闭计步器
     */
    @Action("stopRealStep")
    public void stopRealStep(JSONArray args, CallbackContext callbackContext) {
        StepClient.getInstance().stopStep(getContext());
        success(callbackContext);
    }

    /**
     * 监听截屏，调用后如果触发回调即手机在此刻用了截屏功能，会自动产生截图，通过成功回调，可以得到绝对路径，进行下一步操作。
     */
    @Action("monitorScreenshot")
    public void monitorScreenshot(JSONArray args, CallbackContext callbackContext) {
        // Setup happens only when no observer exists; a second call while monitoring is active
        // registers nothing new, and screenshots keep going to the first callback.
        if (null == mExternalObserver) {
            mHandlerThread = new HandlerThread("Screenshot_Observer");
            mHandlerThread.start();
            Handler handler = new Handler(mHandlerThread.getLooper());
            // The callback is kept by the observer for the lifetime of monitoring; results are
            // sent with keepCallback so one JavaScript callback can receive many screenshot paths.
            mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler, callbackContext);
            // notifyForDescendants is false, so only changes reported for the images collection
            // URI itself reach onChange.
            getContext().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mExternalObserver);
        }
    }

    /**
     * 安装apk文件
     * @param args
     * @param callbackContext
     * @throws JSONException
     */
    @Action("installApp")
    public void installApp(JSONArray args, final CallbackContext callbackContext) throws JSONException {
        final String filePath = FileUtils.getAbsolutePath(args.getString(0));
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    cordova.getActivity().startActivity(intent);
                    callbackContext.success();
                } catch (Exception e) {
                    L.e(TAG, "Exception", e);
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    /**
     * 取消监听截屏
     */
    @Action("removeMonitorScreenshot")
    public void removeMonitorScreenshot(JSONArray args, CallbackContext callbackContext) {
        // The thread is quit only when an observer was registered, but the field is cleared and
        // success sent in every case, so calling this without monitoring is harmless.
        if (mExternalObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mExternalObserver);
            mHandlerThread.quit();
        }
        mExternalObserver = null;
        success(callbackContext);
    }

    /**
     * 开始ping
     */
    @Action("startPing")
    public void startPing(final JSONArray args, final CallbackContext callbackContext) {
        // Java使用接口实现多线程方法：① Runnable() 线程对象，② Callable() 带返回值的线程对象。
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try so the finally block can destroy the child process on
                // every exit path, including the early returns.
                Process p = null;
                try {
                    // The host defaults to a fixed site name; values with a scheme, a slash or a
                    // colon are rejected so only a bare host name or IPv4 address reaches ping.
                    String host = args.optString(0, "www.baidu.com");
                    if (TextUtils.isEmpty(host) || host.startsWith("http") || host.contains("/") || host.contains(":")) {
                        error(callbackContext, "ping失败,请检查主机地址");
                        return;
                    }
                    int num = args.optInt(1, 4);
                    // -c 表示发送测试包的个数
                    p = Runtime.getRuntime().exec(new String[]{"ping", "-c", String.valueOf(num), host});
                    BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream()));// 逐行读取输出，直到出现丢包统计行
                    String str;
                    while ((str = buf.readLine()) != null) {
                        L.d(TAG, str);
                        // The summary line looks like "4 packets transmitted, 4 received, 0%
                        // packet loss"; i+10 skips "received, " and j+1 keeps the percent sign, so
                        // the result here is "0%".
                        if (str.contains("packet loss")) {
                            int i = str.indexOf("received");
                            int j = str.indexOf("%");
                            success(callbackContext, str.substring(i + 10, j + 1));
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error(callbackContext, "ping 失败:" + e.getMessage());
                    return;
                } finally {
                    if (p != null) {
                        p.destroy();
                    }
                }
                // Reached only when the output ends without a packet loss line, e.g. when the host
                // cannot be resolved.
                error(callbackContext, "ping失败,请检查主机地址");
            }
        });
    }

    /**
     * 清除缓存
     */
    @Action("clearWebViewCache")
    public void clearWebViewCache(JSONArray args, CallbackContext callbackContext) {
        try {
            // 清除数据缓存
            getContext().deleteDatabase("webview.db");
            getContext().deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            error(callbackContext, "清除缓存失败:" + e.getMessage());
        }
        success(callbackContext);
    }

    /**
     * 图片旋转，参数依次为源图片路径、旋转后保存路径、旋转角度（默认90）
     */
    @Action("roateImg")
    public void roateImg(JSONArray args, CallbackContext callbackContext) {
        try {
            String sourcePath = FileUtils.getAbsolutePath(args.getString(0));
            if (FileUtils.isExistFile(sourcePath)) {
                Bitmap bitmap = BitmapFactory.decodeFile(sourcePath);
                if (bitmap != null) {
                    Matrix matrix = new Matrix();
                    // The angle comes from the optional third argument and defaults to 90 degrees;
                    // createBitmap with the matrix produces a new bitmap whose dimensions are
                    // swapped for 90 or 270.
                    matrix.postRotate(args.optInt(2, 90));
                    Bitmap roateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    // mkdirFiles creates the destination's parent directories and its returned
                    // file gives the path; the rotated image is saved at quality 85 before both
                    // bitmaps are recycled.
                    MBitmapUtils.bitmapSaveToFile(roateBitmap, FileUtils.mkdirFiles(FileUtils.getAbsolutePath(args.getString(1))).getAbsolutePath(), 85);
                    MBitmapUtils.recycle(bitmap);
                    MBitmapUtils.recycle(roateBitmap);
                    success(callbackContext);
                } else {
                    error(callbackContext, getErrJson("旋转图片解码失败"));
                }
            } else {
                error(callbackContext, getErrJson("旋转图片文件不存在"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(callbackContext, getErrJson("旋转操作失败:" + e.getMessage()));
        }
    }

    /**
     * Content observer bound to one URI and one callback; every change it is notified of is passed
     * on to handleMediaContentChange on the handler thread given to it.
     */
    private class MediaContentObserver extends ContentObserver {
        private Uri mContentUri;
        private CallbackContext mCallbackContext;

        public MediaContentObserver(Uri contentUri, Handler handler, CallbackContext callbackContext) {
            super(handler);
            this.mContentUri = contentUri;
            this.mCallbackContext = callbackContext;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log.d(TAG, selfChange + mContentUri.toString());
            handleMediaContentChange(mContentUri, mCallbackContext);
        }
    }

    /**
     * Path of the last image accepted as a screenshot; used to drop repeated change notifications
     * for the same file so the web layer gets each screenshot once.
     */
    private String screenPicPath;

    private void handleMediaContentChange(Uri contentUri, CallbackContext callbackContext) {
        Cursor cursor = null;
        try {
            // The LIMIT clause appended to the sort order makes the query return only the most
            // recently added image.
            cursor = getContext().getContentResolver()
                    .query(contentUri,
                            MEDIA_PROJECTIONS,
                            null,
                            null,
                            MediaStore.Images.ImageColumns.DATE_ADDED + " desc limit 1");
            // A null cursor or an empty result ends the handling silently, with no callback sent.
            if (cursor == null) {
                return;
            }
            if (!cursor.moveToFirst()) {
                return;
            }
            int dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
            int widthIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
            int heightIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT);
            String data = cursor.getString(dataIndex);
            long dateTaken = cursor.getLong(dateTakenIndex);
            int width = cursor.getInt(widthIndex);
            int height = cursor.getInt(heightIndex);
            if (checkScreenShot(data, dateTaken, width, height)) {
                Log.d(TAG, data + " " + dateTaken);
                // MediaStore can notify several times for one new file; sending only when the path
                // differs from screenPicPath avoids duplicate results, and the path is stored
                // after either branch.
                if (!data.equals(screenPicPath)) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, data);
                    pluginResult.setKeepCallback(true);
                    callbackContext.sendPluginResult(pluginResult);
                }
                screenPicPath = data;
            } else {
                Log.d(TAG, "Not screenshot event");
            }


        } catch (Exception e) {
            L.e(TAG, "Exception", e);
            // Errors are also sent with keepCallback, so one failed query does not end the
            // JavaScript listener.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, "截屏监听失败:" + e.getMessage());
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } finally {
            // The cursor is closed in finally so the early returns and the exception path all
            // release it.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Treats an image as a screenshot only when its lowercased path contains a keyword and its
     * size matches the screen exactly, e.g. a 1080x2340 image named Screenshot_1.png on a
     * 1080x2340 display returns true.
     */
    private boolean checkScreenShot(String data, long dateTaken, int width, int height) {
        Log.d(TAG, data + " " + dateTaken + " " + width + " " + height);

        data = data.toLowerCase();
        for (String keyword : KEYWORDS) {
            if (data.contains(keyword)) {
                WindowManager windowManager = cordova.getActivity().getWindowManager();
                Display display = windowManager.getDefaultDisplay();
                int screenWidth = display.getWidth();
                // Stays 0 if the reflective call fails, so then only an image reporting height 0
                // could match.
                int screenHeight = 0;
                //	getRealMetrics()可以拿到包含虚拟键在内的物理屏幕尺寸，而getMetrics()拿不到，
                //	这里通过反射调用getRealMetrics()获取原始尺寸。
                DisplayMetrics dm = new DisplayMetrics();
                try {
                    @SuppressWarnings("rawtypes")
                    Class c = Class.forName("android.view.Display");
                    @SuppressWarnings("unchecked")
                    Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
                    method.invoke(display, dm);
                    screenHeight = dm.heightPixels;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "包含虚拟键的整体高度:" + screenHeight);
                // Width comes from getWidth while height comes from the real metrics; the check is
                // repeated for each matching keyword, and false is returned when none gives a size
                // match.
                if (screenHeight == height && screenWidth == width) {
                    return true;
                }
            }
        }

        return false;
    }
}
