/*
 * Copies any kept files into the app's files directory before launching the player screen, so a
 * saved playlist from an earlier run is found. It then prints whether the playlist was freshly
 * expanded and saved or loaded, and prints each track row's first two text views joined by a dash.
 * After shutdown the app's files are copied back into the kept folder for the next start.
 */
package com.dravebex.mp3.nolemot;

import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric and prints what its screen shows:
 * {@code mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false}.
 * The app's private files are kept in target/phone-files between starts, as a phone keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws IOException {
        Phone phone = new Phone();
        File kept = new File("target/phone-files");
        // Creating the folder first matters on the first run, since listFiles on a folder that
        // does not exist returns null and the copy loop would throw.
        kept.mkdirs();
        copyFiles(kept, phone.app.getFilesDir());
        Audioplayer_1605892193_f534398773 screen = phone.launch().get();
        System.out.println(phone.expanded()
                ? "Playlist made from the app's arrays, and saved" : "Saved playlist loaded");
        // Each row is cast to a ViewGroup whose first two children are TextViews; another row
        // layout would fail these casts.
        ViewGroup trackList = Phone.trackList(screen);
        for (int i = 0; i < trackList.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) trackList.getChildAt(i);
            System.out.println(((TextView) row.getChildAt(0)).getText() + " - "
                    + ((TextView) row.getChildAt(1)).getText());
        }
        // Copying back comes after shutdown, so anything the app writes up to then is kept.
        phone.shutdown();
        copyFiles(phone.app.getFilesDir(), kept);
    }

    private static void copyFiles(File from, File to) throws IOException {
        // Only plain files are copied, not subfolders, and REPLACE_EXISTING lets each run
        // overwrite the copies from the last one.
        for (File file : from.listFiles(File::isFile)) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
