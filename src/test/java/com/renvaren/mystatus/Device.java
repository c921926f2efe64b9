/*
 * Sets up the host side of a Robolectric test run. prepare() rebuilds a fake external storage tree
 * with the given status files, points Environment at it, grants the storage and Wi-Fi permissions
 * and sets ANDROID_ID. waitFor() repeatedly drains the main looper until a condition holds, and
 * tab() and shows() find views on the main screen. These are real files on the host filesystem, so
 * tests delete STORAGE when they finish.
 */
package com.renvaren.mystatus;

import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The host's part of a run: the device's storage, its permissions and its ANDROID_ID. */
public class Device {
    public static final File STORAGE = new File("/storage/emulated/0");
    /**
     * Tests put status files here and expect the Images and Videos tabs to list them.
     */
    public static final File STATUSES = new File(STORAGE, "WhatsApp/Media/.Statuses");
    /**
     * Tests expect a saved status to be moved here, and the Saved tab to list this folder.
     */
    public static final File SAVED = new File(STORAGE, "MyStatuses");
    public static final String ID = "device-1";

    public static void prepare(String... statusFiles) throws IOException {
        // The tree is wiped first so each test starts only with the files named in its own call.
        delete(STORAGE);
        STATUSES.mkdirs();
        for (String name : statusFiles) {
            // Each file's content is the bytes of its own name; for example, "a.jpg" holds the
            // five bytes of "a.jpg".
            Files.write(new File(STATUSES, name).toPath(), name.getBytes());
        }
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, ACCESS_WIFI_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ID);
    }

    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            // Children are deleted before the folder because File.delete fails on a folder that is
            // not empty. For a plain file listFiles returns null, and any failed delete is
            // silently ignored.
            for (File child : children) delete(child);
        }
        file.delete();
    }

    /** Runs the main looper until the condition holds: the replies come from other threads. */
    public static void waitFor(BooleanSupplier condition) {
        // Ten seconds at most. With a condition of () -> true, the loop idles the looper once and
        // returns, which is how most tests just flush posted work.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs every task queued on the main looper, such as results posted back from other
            // threads, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    /** The view of the main screen's tab at position. */
    public static View tab(FragmentActivity activity, int position) {
        // FragmentPagerAdapter tags each page's fragment "android:switcher:<pager id>:<position>".
        // If that fragment does not exist, this throws a NullPointerException.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position).getView();
    }

    /** Whether a shown TextView under root reads text, as a person would see it. */
    public static boolean shows(View root, String text) {
        // isShown() also requires every ancestor to be visible and attached, so text on a hidden
        // tab does not count.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
