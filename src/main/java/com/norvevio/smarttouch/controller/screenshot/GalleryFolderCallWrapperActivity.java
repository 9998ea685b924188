/*
 * Opens saved screenshots for whoever launched it and then closes at once. With an "imageUri"
 * string extra, it views that image as a PNG in another app. Without one, it checks that the
 * screenshots directory from FileUtils exists and holds at least one entry, then offers a chooser
 * for a GET_CONTENT intent aimed at a path derived from that directory. Every branch ends in
 * finish(), so the activity never stays on screen; a missing or empty folder shows a short toast
 * first.
 */
package com.norvevio.smarttouch.controller.screenshot;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.norvevio.smarttouch.R;
import com.norvevio.smarttouch.log.Logger;
import com.norvevio.smarttouch.util.FileUtils;

import java.io.File;

public class GalleryFolderCallWrapperActivity extends Activity {

    private Intent openGalleryFolder() {
        String moviesPath = FileUtils.getScreenshotsPath();
        Logger.debug("getGalleryFolderIntent dir = " + moviesPath);
        // The path is built from the hash of the lowercased directory path, so two spellings of
        // the same directory that differ only in letter case give the same value; the folder's
        // file path itself is not sent.
        String folderPath = "/local/all/" + moviesPath.toLowerCase().hashCode();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setDataAndType(Uri.parse(folderPath), "*/*");
        // This launches the chooser itself; the returned intent is the bare GET_CONTENT one.
        startActivity(Intent.createChooser(intent, "Open folder"));
        return intent;
    }
    /**
     * Shared exit for the missing, unreadable and empty folder cases: one toast, then finish.
     */
    private void showNotFoundAndFinish() {
        Toast.makeText(getBaseContext(), R.string.ST_POP_UNABLE_TO_FIND_ITEM_ABB, Toast.LENGTH_SHORT).show();
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to be called before any content is set; the activity shows no title bar while it is
        // briefly alive.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String moviesPath = FileUtils.getScreenshotsPath();
        String imageUri = getIntent().getStringExtra("imageUri");
        if (imageUri == null) {
            Logger.debug("onCreate : imageUri is null.");
            File file = new File(moviesPath);
            if (!file.exists()) {
                Logger.debug("onCreate : Item is not exist : "+ moviesPath);
                showNotFoundAndFinish();
                return;
            }
            // listFiles gives null when the path is not a readable directory (for example a plain
            // file) and an empty array for an empty directory; both mean there is nothing to open.
            File[] listFiles = file.listFiles();
            if (listFiles == null) {
                showNotFoundAndFinish();
                return;
            } else if (listFiles.length == 0) {
                showNotFoundAndFinish();
                return;
            } else {
                openGalleryFolder();
                finish();
                return;
            }
        }
        Uri uri = Uri.parse(imageUri);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri,"image/png");
            // NEW_TASK lets the viewer run in its own task, because this activity finishes right
            // after the call.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), "Activity not found", Toast.LENGTH_SHORT).show();
        } finally {
            // The activity ends whether the viewer started or no app could handle the URI.
            finish();
        }
    }
}
