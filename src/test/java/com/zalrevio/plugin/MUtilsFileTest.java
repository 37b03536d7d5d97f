/*
 * Drives the file, image and media actions of the "MUtils" service through CordovaHost and checks
 * the files, intents, content-resolver writes and callback results they produce. Helpers write
 * blank PNG fixtures of set sizes into the app's files folder, check that output bytes begin with
 * the JPEG start marker and decode to the expected size, and insert fake images into Robolectric's
 * MediaStore for the screenshot monitor. Expected values take the "Status:message" form that
 * CordovaHost records, including the exact error texts sent for bad input.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/** File, image and media actions. */
@RunWith(RobolectricTestRunner.class)
public class MUtilsFileTest {
    private CordovaHost host;
    private File dir;
    /**
     * Uri of the image newImage inserted last, deleted before the next insert so the MediaStore
     * holds one image at a time.
     */
    private Uri lastImage;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
        dir = host.activity.getFilesDir();
    }

    /**
     * Writes a blank ARGB PNG of width by height as input for actions that decode images.
     */
    private File image(String name, int width, int height) throws Exception {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void assertJpeg(byte[] data, int width, int height) {
        // A JPEG begins with the bytes 0xFF 0xD8; the first two bytes are joined into one int to
        // compare.
        assertEquals(0xFFD8, (data[0] & 0xFF) << 8 | (data[1] & 0xFF));
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Width and height are joined into one string so a failure shows both.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void getFileList() throws Exception {
        File folder = new File(dir, "list");
        new File(folder, "sub").mkdirs();
        Files.write(new File(folder, "a.txt").toPath(), new byte[5]);
        Files.write(new File(folder, "sub/b.txt").toPath(), new byte[3]);

        // substring(3) drops the "OK:" prefix so the rest parses as a JSON array.
        JSONArray list = new JSONArray(host.exec("getFileList", "file://" + folder).substring(3));
        // Only direct children appear: a.txt and sub, not sub/b.txt.
        assertEquals(2, list.length());
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            File file = new File(folder, entry.getString("name"));
            assertEquals(file.getPath(), entry.getString("path"));
            assertEquals(file.isFile(), entry.getBoolean("isFile"));
            assertEquals(file.isDirectory(), entry.getBoolean("isDirectory"));
            assertEquals(false, entry.getBoolean("isHidden"));
            assertEquals(file.lastModified(), entry.getLong("lastModified"));
            // The sub entry's length of 3 equals its one file b.txt, so a folder entry carries the
            // total size of its contents.
            assertEquals(file.isFile() ? 5 : 3, entry.getLong("length"));
        }
        // An empty path, a missing path and a file path each get their own error message.
        assertEquals("Error:path is not null", host.exec("getFileList", ""));
        assertEquals("Error:the path is not exist.", host.exec("getFileList", folder + "/none"));
        assertEquals("Error:the path is file, not folder.", host.exec("getFileList", folder + "/a.txt"));
    }

    @Test
    public void openPdf() throws Exception {
        File pdf = new File(dir, "doc.pdf");
        Files.write(pdf.toPath(), new byte[]{'%'});
        // call rather than exec, because the check is the activity started, not a callback result.
        host.call("openPdf", "file://" + pdf);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        assertEquals(Uri.fromFile(pdf), intent.getData());
        assertEquals("Error:文件不存在", host.exec("openPdf", dir + "/none.pdf"));
    }

    @Test
    public void screenshot() throws Exception {
        // The folders shots/new do not exist yet, so the action has to create them.
        File shot = new File(dir, "shots/new/shot.jpg");
        JSONObject options = new JSONObject().put("width", 100).put("height", 150).put("ratio", 60);
        assertEquals("OK:截图成功", host.exec("screenshot", "file://" + shot, options));
        // The saved JPEG must measure the 100 by 150 that width and height request.
        assertJpeg(Files.readAllBytes(shot.toPath()), 100, 150);
        // A relative path is refused.
        assertEquals("Error:path不合法", host.exec("screenshot", "shots/shot.jpg", options));
    }

    @Test
    public void imageWithBase64String() throws Exception {
        // Bytes that are no image, 0xFE and 0xFF included, must come back byte for byte, so the
        // decoded data are written without re-encoding.
        byte[] data = {0, 1, 2, (byte) 0xFE, (byte) 0xFF};
        File file = new File(dir, "base64/new/data.bin");
        String base64 = Base64.encodeToString(data, Base64.DEFAULT);
        assertEquals("OK:OK", host.exec("imageWithBase64String", base64, "file://" + file));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // An empty base64 string and a relative save path are each refused.
        assertEquals("Error:base64不能为空", host.exec("imageWithBase64String", "", file.getPath()));
        assertEquals("Error:保存路径不合法", host.exec("imageWithBase64String", base64, "data.bin"));
    }

    @Test
    public void getStorageSize() throws Exception {
        // With stats of 100 total, 40 free and 30 available blocks, the expected totalSize is 100
        // blocks and freeSize 30 blocks, so free space counts available blocks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 40, 30);
        long block = ShadowStatFs.BLOCK_SIZE;
        assertEquals("OK:{\"totalSize\":" + 100 * block + ",\"freeSize\":" + 30 * block + "}", host.exec("getStorageSize"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Unmounted external storage gives an error instead of sizes.
        assertEquals("Error:无sdcard", host.exec("getStorageSize"));
    }

    /** Saves the picture at url to the album, which the test's MediaStore numbers id, and checks the JPEG written. */
    private void assertSavedToAlbum(String url, int id, int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The registered stream captures what the action writes to the inserted image's Uri.
        shadowOf(host.activity.getContentResolver())
                .registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id), out);
        assertEquals("OK:OK", host.exec("savePicToAlbum", url));
        // Inserts are numbered from 1 in order, so statement id - 1 belongs to this save; its MIME
        // type must be image/jpeg even for PNG input.
        assertEquals("image/jpeg", shadowOf(host.activity.getContentResolver()).getInsertStatements().get(id - 1)
                .getContentValues().getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
        assertJpeg(out.toByteArray(), width, height);
    }

    @Test
    public void savePicToAlbum() throws Exception {
        File local = image("album.png", 30, 20);
        // Without WRITE_EXTERNAL_STORAGE granted, the action refuses before looking at the
        // picture.
        assertEquals("Error:无存储权限", host.exec("savePicToAlbum", local.getPath()));
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An ftp URL is refused as an illegal picture address.
        assertEquals("Error:图片地址不合法", host.exec("savePicToAlbum", "ftp://host/a.png"));
        // First insert, id 1: a 30 by 20 PNG must arrive as a 30 by 20 JPEG.
        assertSavedToAlbum("file://" + local, 1, 30, 20);

        byte[] served = Files.readAllBytes(image("served.png", 16, 12).toPath());
        // Port 0 lets the system choose a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", exchange -> {
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The downloaded picture is the second insert, id 2, and keeps its 16 by 12 size.
            assertSavedToAlbum(base + "/pic.png", 2, 16, 12);
            // No handler serves /none.png, so the server answers 404; startsWith allows detail
            // after the fixed message.
            assertTrue(host.exec("savePicToAlbum", base + "/none.png").startsWith("Error:下载图片失败"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void roateImg() throws Exception {
        File src = image("rotate.png", 40, 20);
        File dest = new File(dir, "rotated/new/rotate.jpg");
        assertEquals("OK:OK", host.exec("roateImg", "file://" + src, "file://" + dest));
        // A 40 by 20 PNG must come out as a 20 by 40 JPEG, width and height swapped by the
        // rotation.
        assertJpeg(Files.readAllBytes(dest.toPath()), 20, 40);
        // A missing source is reported as a JSON object with a message field, the form getErrJson
        // builds.
        assertEquals("Error:{\"message\":\"旋转图片文件不存在\"}", host.exec("roateImg", dir + "/none.png", dest.getPath()));
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: no bitmap from bytes that are no image
        File text = new File(dir, "text.png");
        Files.write(text.toPath(), "not an image".getBytes());
        // Text that does not decode as an image gives its own error.
        assertEquals("Error:{\"message\":\"旋转图片解码失败\"}", host.exec("roateImg", text.getPath(), dest.getPath()));
    }

    /** A new image in Robolectric's MediaStore, in place of the last, as the camera or screenshot tool adds it. */
    private void newImage(String folder, String name, int width, int height) {
        ContentResolver resolver = host.activity.getContentResolver();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        if (lastImage != null) {
            resolver.delete(lastImage, null, null);
        }
        ContentValues values = new ContentValues();
        // The test cases below vary folder, file name and size one at a time.
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, folder);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name);
        values.put(MediaStore.Images.ImageColumns.WIDTH, width);
        values.put(MediaStore.Images.ImageColumns.HEIGHT, height);
        // DATE_TAKEN set to now makes the row the newest image.
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        lastImage = resolver.insert(images, values);
        observerTurn();
    }

    /**
     * Notifies observers of the images Uri, then idles each looper whose thread is named
     * Screenshot_Observer, so the monitor handles the change before the test goes on.
     */
    private void observerTurn() {
        host.activity.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("Screenshot_Observer".equals(looper.getThread().getName())) {
                shadowOf(looper).idle(); // the observer's turn
            }
        }
    }

    // no screenshot keyword in the test's name: Robolectric's file paths hold it
    @Test
    public void monitorNewImages() throws Exception {
        DisplayMetrics screen = new DisplayMetrics();
        // Real metrics include the system bars, matching the size of a full screenshot.
        host.activity.getWindowManager().getDefaultDisplay().getRealMetrics(screen);
        int width = screen.widthPixels;
        int height = screen.heightPixels;
        // call returns at once; the callback id collects each screenshot reported.
        String id = host.call("monitorScreenshot");
        // Screenshots folder, screenshot name and screen size: reported.
        newImage("Pictures/Screenshots/", "Screenshot_1.png", width, height);
        // Camera folder: not reported.
        newImage("DCIM/Camera/", "IMG_2.jpg", width, height);
        // One pixel wider than the screen: not reported.
        newImage("Pictures/Screenshots/", "Screenshot_3.png", width + 1, height);
        // Another screenshot name in the screenshots folder at screen size: reported.
        newImage("Pictures/Screenshots/", "Screen_Shot_4.png", width, height);
        List<String> results = host.results(id);
        assertEquals(2, results.size());
        // Reported paths are absolute; the .* before .png lets the MediaStore add a suffix to the
        // name.
        assertTrue(results.get(0), results.get(0).matches("OK:/.*/Pictures/Screenshots/Screenshot_1.*\\.png"));
        assertTrue(results.get(1), results.get(1).matches("OK:/.*/Pictures/Screenshots/Screen_Shot_4.*\\.png"));

        assertEquals("OK:OK", host.exec("removeMonitorScreenshot"));
        newImage("Pictures/Screenshots/", "Screenshot_5.png", width, height);
        // After removeMonitorScreenshot, a matching image adds no result to the old id.
        assertEquals(2, host.results(id).size());

        // Replaces the media provider with one whose query throws.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new RefusingProvider());
        id = host.call("monitorScreenshot");
        observerTurn();
        // The failed query must come back once, as an error carrying the exception's message, on
        // the new callback id.
        assertEquals("[Error:截屏监听失败:Invalid token LIMIT]", host.results(id).toString());
    }

    /** A media provider that refuses the query, as Android 11's refuses a LIMIT in the sort order to apps that target it. */
    public static class RefusingProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            throw new IllegalArgumentException("Invalid token LIMIT");
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
