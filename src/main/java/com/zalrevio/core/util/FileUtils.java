package com.zalrevio.core.util;

import android.text.TextUtils;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

    private static final String FILE_SCHEME = "file://";

    /**
     * file:// 地址转为绝对路径，普通路径不变
     */
    public static String getAbsolutePath(String path) {
        if (path != null && path.startsWith(FILE_SCHEME)) {
            return path.substring(FILE_SCHEME.length());
        }
        return path;
    }

    /**
     * 路径对应的文件是否存在
     */
    public static boolean isExistFile(String path) {
        return !TextUtils.isEmpty(path) && new File(getAbsolutePath(path)).isFile();
    }

    /**
     * 路径是否合法（以 file:/// 或 / 开头），mkdirs 为 true 时同时创建父目录
     */
    public static boolean legalPath(String path, boolean mkdirs) {
        if (TextUtils.isEmpty(path) || "null".equalsIgnoreCase(path)
                || (!path.startsWith("file:///") && !path.startsWith("/"))) {
            return false;
        }
        if (mkdirs) {
            // Creates only the parent folders and ignores the mkdirs result, so true means the
            // path's form was accepted, not that the folders exist.
            mkdirFiles(path);
        }
        return true;
    }

    /**
     * 创建路径的父目录
     */
    public static File mkdirFiles(String path) {
        File file = new File(getAbsolutePath(path));
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return file;
    }

    /**
     * 文件大小，目录为其下所有文件大小之和
     */
    public static long getDirOrFileSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        // listFiles gives null for an unreadable folder or on an I/O error, which then counts as
        // size 0.
        if (files != null) {
            for (File f : files) {
                // Recurses into subfolders: a folder with a.txt of 5 bytes and sub/b.txt of 3
                // bytes totals 8.
                size += getDirOrFileSize(f);
            }
        }
        return size;
    }
}
