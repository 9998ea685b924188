/*
 * Helpers for files under public external storage: size and delete by path with failures logged,
 * the media, DCIM and screenshots directories, and names for new media files. New video and image
 * names are sanitized and given a timestamp suffix with second resolution. Videos get a full path
 * inside the media directory, while images get only the bare name. writeTextFile replaces the app
 * file in that same media directory with the given text.
 */
package com.norvevio.smarttouch.util;

import android.os.Environment;

import com.norvevio.smarttouch.AppDirs;
import com.norvevio.smarttouch.log.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {
    public static long getFileSize(String path) {
        try {
            File file = new File(path);
            if (file != null && file.exists()) {
                return file.length();
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
        // A missing file, an empty file and a failure all return 0, so callers can't tell them
        // apart.
        return 0;
    }

    public static void deleteFile(String path) {
        try {
            File file = new File(path);
            if (file != null && file.exists()) {
                if (file.delete()) {
                    Logger.debug("delete succeed : " + path);
                } else {
                    Logger.error("delete failed : " + path);
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    public static String getMediaDirectory() {
        return Environment.getExternalStoragePublicDirectory(AppDirs.MEDIA_DIR).getPath();
    }

    public static String getDcimPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();

    }
    public static String getScreenshotsPath() {
        return Environment.getExternalStoragePublicDirectory(AppDirs.SCREENSHOTS_DIR).getPath();

    }

    public static boolean createDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            // mkdir creates only the last path segment, so it returns false when the parent is
            // missing; a path that already exists returns true even if it is a plain file.
            return dir.mkdir();
        }
        return true;
    }

    public static String getAppFilePath() {
        return Environment.getExternalStoragePublicDirectory(AppDirs.MEDIA_DIR).getPath() + "/" + AppDirs.APP_FILE_NAME;
    }

    public static String buildTimestampSuffix(String fileType) {
        // A fresh formatter per call means no instance is shared across threads, since
        // SimpleDateFormat is not thread-safe.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        String ts = s.format(new Date());
        // The result is "_" plus the yyyy-MM-dd-HH-mm-ss timestamp plus fileType, so ".mp4" gives
        // "_<timestamp>.mp4", and two calls within the same second give the same suffix.
        return "_" + ts + fileType;
    }

    public static void writeTextFile(String userlog){
        // Overwrites the app file each time; the writer is closed even if write throws.
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(getAppFilePath()))) {
            bw.write(userlog);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static String sanitizeFileName(String fileName) {
        String lineSeparator = System.getProperty("line.separator");
        // With a "\n" separator, "a:b\nc" becomes "ab c": the newline turns into a space first,
        // then the regex strips the colon.
        return fileName.replace(lineSeparator, " ").replaceAll("[\\n\\t#<$+%>!:;`'&*|{?\"=^@\\[\\]]", "");
    }


    public static String buildVideoPath(String fileName) {
        fileName = sanitizeFileName(fileName);
        return Environment.getExternalStoragePublicDirectory(AppDirs.MEDIA_DIR).getPath() + "/" + fileName + FileUtils.buildTimestampSuffix(".mp4");
    }

    public static String buildImagePath(String fileName) {
        fileName = sanitizeFileName(fileName);
        // No directory is prepended here, unlike in buildVideoPath.
        return fileName + FileUtils.buildTimestampSuffix(".png");
    }
}
