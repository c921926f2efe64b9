/*
 * Robolectric tests that drive MainActivity over the files Device.prepare writes. They cover the
 * tab titles, which files each tab lists, the permission request and its answers, the empty text
 * and rescanning, and moving a status into MyStatuses from the grid or the preview. They also
 * cover deleting from Saved behind a yes/no dialog, zooming, closing and sharing in the preview,
 * video play and pause, and the toast for a lost connection. Helpers start the activity, find a
 * tab's grid and rows, and open the preview that a row tap would start.
 */
package com.renvaren.mystatus;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.renvaren.mystatus.Activites.MainActivity;
import com.renvaren.mystatus.Activites.StatusPreviewActivity;
import com.renvaren.mystatus.CustomUi.ZoomageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Set by start() or by a test directly; the tab, grid and row helpers all read it.
     */
    private MainActivity activity;

    @After
    public void tearDown() {
        // Storage lives on the host filesystem, so files left behind would leak into the next
        // test.
        Device.delete(Device.STORAGE);
    }

    private void start(int tab) {
        // setup() runs create, start and resume, so the connectivity receiver is registered and
        // all four pages exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(tab);
        // Flushes work posted to the main looper, such as the new tab's refresh.
        Device.waitFor(() -> true);
    }

    private View tab(int position) {
        return Device.tab(activity, position);
    }

    private RecyclerView grid(int position) {
        return tab(position).findViewById(R.id.imagesRec);
    }

    private View row(int position, int index) {
        // Returns null, and so throws here, for a position the RecyclerView has not laid out.
        return grid(position).findViewHolderForAdapterPosition(index).itemView;
    }

    private static int icon(View row, int id) {
        // The shadow records which resource a drawable came from, so icons can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The preview that a tap on a grid item opens, as the system would start it. */
    private StatusPreviewActivity preview(View row) {
        row.performClick();
        // Robolectric only records the started intent without launching anything, so the next line
        // builds the preview from that same intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StatusPreviewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(StatusPreviewActivity.class, intent).setup().get();
    }

    private static View page(StatusPreviewActivity preview) {
        // This is the pager's first child view; when the pager holds a single status it is that
        // status's page.
        return ((ViewPager) preview.findViewById(R.id.viewPager)).getChildAt(0);
    }

    /** A touch with one finger at each x. */
    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        // Event and down times are 0, and x and y precision are 1. The remaining meta, button,
        // device, edge, source and flag values are all 0. The pointer count is the number of x
        // values.
        return MotionEvent.obtain(0, 0, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Twelve status images, more than the grid shows at once. */
    private static void prepareTwelve() throws IOException {
        String[] names = new String[12];
        for (int i = 0; i < names.length; i++) {
            // This gives "sa.jpg" through "sl.jpg", since 'a' + 11 is 'l'.
            names[i] = "s" + (char) ('a' + i) + ".jpg";
        }
        Device.prepare(names);
    }

    private static void answer(int button) {
        // The dialog most recently shown, here the delete confirmation.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Lets the work caused by the button click finish before the test asserts.
        Device.waitFor(() -> true);
    }

    @Test
    public void startsOnFourTabs() throws IOException {
        // No status files at all; this test checks only the tabs and the title.
        Device.prepare();
        start(0);

        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        String[] titles = {"Images", "Videos", "Saved", "My Status"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        // The title comes from setTitle(R.string.app_name) in onCreate.
        assertEquals("MyStatus", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void imagesAndVideosListOnlyTheirKind() throws IOException {
        // Expected result: "a.jpg" and "b.PNG" are images despite the case difference, "c.mp4" is
        // a video, and ".nomedia" is neither. That gives 2 images and 1 video.
        Device.prepare("a.jpg", "b.PNG", "c.mp4", ".nomedia");
        start(0);

        RecyclerView images = grid(0);
        // The grid shows two columns.
        assertEquals(2, ((GridLayoutManager) images.getLayoutManager()).getSpanCount());
        assertEquals(2, images.getAdapter().getItemCount());
        assertEquals(View.GONE, row(0, 0).findViewById(R.id.img_play).getVisibility());
        // On the Images tab the row button shows the download icon; on Saved it shows delete.
        assertEquals(R.drawable.ic_download, icon(row(0, 0), R.id.imgSave));

        // This builds a second activity and moves the current one to the Videos tab.
        start(1);
        assertEquals(1, grid(1).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(1, 0).findViewById(R.id.img_play).getVisibility());
    }

    @Test
    public void withoutPermissionTheListWaitsForTheAnswer() throws IOException {
        Device.prepare("a.jpg");
        // Denied before start, so the Images fragment has to ask for the permission instead of
        // listing.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_EXTERNAL_STORAGE);
        start(0);
        // The adapter may not be set at all before anything has been listed, so a null adapter
        // counts as zero items.
        assertEquals(0, grid(0).getAdapter() == null ? 0 : grid(0).getAdapter().getItemCount());
        assertEquals(READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        // Robolectric does not deliver permission answers, so the fragment's callback is called
        // directly with request code 105 and a grant.
        activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0")
                .onRequestPermissionsResult(105, new String[]{READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Device.waitFor(() -> true);

        assertEquals(1, grid(0).getAdapter().getItemCount());
    }

    @Test
    public void foldersThatCannotBeListedShowTheEmptyText() throws IOException {
        Device.prepare();
        // A file where the folder should be cannot be listed, like a folder that may not be read.
        Device.delete(Device.STATUSES);
        // Plain files stand in the place of both the statuses folder and MyStatuses, so neither
        // can be listed.
        Files.write(Device.STATUSES.toPath(), new byte[]{1});
        Files.write(Device.SAVED.toPath(), new byte[]{1});
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_EXTERNAL_STORAGE);
        start(0);

        // Positions 0 to 2 are Images, Videos and Saved; each must show its empty text after the
        // denial.
        for (int position = 0; position < 3; position++) {
            activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position)
                    .onRequestPermissionsResult(105, new String[]{READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(View.VISIBLE, tab(position).findViewById(R.id.tvNoresultFound).getVisibility());
        }
    }

    @Test
    public void emptyFolderShowsTheEmptyTextAndATapRescans() throws IOException {
        // The folder holds only ".nomedia", which is not media, so the list starts empty.
        Device.prepare(".nomedia");
        start(0);
        View empty = tab(0).findViewById(R.id.tvNoresultFound);
        assertTrue(empty.isShown());
        assertFalse(grid(0).isShown());

        // The new file is added after the first scan and is seen only because the tap on the empty
        // text scans again.
        Files.write(new File(Device.STATUSES, "new.jpg").toPath(), new byte[]{1});
        empty.performClick();
        Device.waitFor(() -> true);

        assertFalse(empty.isShown());
        assertEquals(1, grid(0).getAdapter().getItemCount());
    }

    @Test
    public void savingFromTheGridMovesTheFileToMyStatuses() throws IOException {
        Device.prepare("a.jpg");
        start(0);

        row(0, 0).findViewById(R.id.imgSave).performClick();
        Device.waitFor(() -> true);

        // The save is a move: the file leaves the statuses folder and the row leaves the grid.
        assertFalse(new File(Device.STATUSES, "a.jpg").exists());
        assertTrue(new File(Device.SAVED, "a.jpg").exists());
        assertEquals(0, grid(0).getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());

        // The Saved tab, shown after the save, refreshes and lists the file.
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);
        Device.waitFor(() -> true);
        assertEquals(1, grid(2).getAdapter().getItemCount());
    }

    @Test
    public void aSavedRowGivesItsViewsBackWithTheSaveIcon() throws IOException {
        prepareTwelve();
        start(0);

        row(0, 0).findViewById(R.id.imgSave).performClick();
        // Runs main-looper work due within one second of the click before scrolling, so scrolling
        // reuses the views of the saved row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        grid(0).scrollBy(0, 300);

        // Every row bound after scrolling, including ones reusing the saved row's views, must show
        // its save button again.
        for (int i = 0; i < grid(0).getChildCount(); i++) {
            assertEquals(View.VISIBLE, grid(0).getChildAt(i).findViewById(R.id.imgSave).getVisibility());
        }
    }

    @Test
    public void aSaveThatCannotBeWrittenKeepsTheStatus() throws IOException {
        Device.prepare("a.jpg");
        Files.write(Device.SAVED.toPath(), new byte[]{1}); // MyStatuses cannot be made
        start(0);

        row(0, 0).findViewById(R.id.imgSave).performClick();
        // A failed save shows "oops" and leaves both the row and the source file in place.
        assertEquals("oops", ShadowToast.getTextOfLatestToast());
        assertEquals(1, grid(0).getAdapter().getItemCount());
        assertTrue(new File(Device.STATUSES, "a.jpg").exists());
    }

    @Test
    public void afterASaveInThePreviewTheTabsShowTheFolders() throws IOException {
        prepareTwelve();
        // The controller is kept so the test can pause and resume the main screen by hand, as
        // happens around the preview.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Device.waitFor(() -> true);
        // MyStatuses does not exist yet, so the Saved grid starts hidden.
        assertEquals(View.GONE, grid(2).getVisibility());

        StatusPreviewActivity preview = preview(row(0, 0));
        // Paused as when the preview covers the main screen; the resume below must rescan both
        // folders.
        controller.pause();
        page(preview).findViewById(R.id.imgSave).performClick();
        preview.finish();
        controller.resume();
        Device.waitFor(() -> true);

        // Scrolls far past the end so every row of the grid gets bound.
        grid(0).scrollBy(0, 100000);
        assertEquals(11, grid(0).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, grid(2).getVisibility());
        // Twelve statuses minus the one saved leaves 11, and Saved now lists that one file.
        assertEquals(1, grid(2).getAdapter().getItemCount());
    }

    @Test
    public void savedTabDeletesOnlyAfterYes() throws IOException {
        Device.prepare();
        Device.SAVED.mkdirs();
        File saved = new File(Device.SAVED, "s.jpg");
        Files.write(saved.toPath(), new byte[]{1});
        start(2);
        assertEquals(R.drawable.ic_delete, icon(row(2, 0), R.id.imgSave));

        row(2, 0).findViewById(R.id.imgSave).performClick();
        // The negative answer keeps the file and its row; the positive answer below deletes both.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(saved.exists());
        assertEquals(1, grid(2).getAdapter().getItemCount());

        row(2, 0).findViewById(R.id.imgSave).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(saved.exists());
        assertEquals(0, grid(2).getAdapter().getItemCount());
    }

    @Test
    public void previewOpensAtTheTappedItemAndCloses() throws IOException {
        Device.prepare("a.jpg", "b.jpg");
        start(0);

        StatusPreviewActivity preview = preview(row(0, 1));

        // The preview opens at index 1, the row that was tapped.
        assertEquals(1, ((ViewPager) preview.findViewById(R.id.viewPager)).getCurrentItem());
        ZoomageView image = page(preview).findViewById(R.id.status_imageView);
        assertTrue(image.isShown());
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        // A second finger goes down at x=150, pointer index 1 shifted into the action. The fingers
        // then spread from 50 apart to 200 and then 300, so the scale factor grows past 1.
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 150));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 250));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 300));
        assertTrue(image.getScaleX() > 1);
        // Tapping close finishes the preview.
        preview.findViewById(R.id.tvClose).performClick();
        assertTrue(preview.isFinishing());
    }

    @Test
    public void previewSavesAndDeletes() throws IOException {
        Device.prepare("a.jpg");
        start(0);
        StatusPreviewActivity preview = preview(row(0, 0));

        page(preview).findViewById(R.id.imgSave).performClick();
        assertTrue(new File(Device.SAVED, "a.jpg").exists());
        // Saving from the preview removes the page, so one status leaves zero pages.
        assertEquals(0, ((ViewPager) preview.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(activity.getString(R.string.file_saved), ShadowToast.getTextOfLatestToast());

        // A new main activity on the Saved tab, which now lists the moved file.
        start(2);
        preview = preview(row(2, 0));
        page(preview).findViewById(R.id.imgSave).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(Device.SAVED, "a.jpg").exists());
        assertEquals(activity.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewPlaysPausesAndResumesAVideo() throws IOException {
        Device.prepare("c.mp4");
        start(1);
        View page = page(preview(row(1, 0)));
        VideoView video = page.findViewById(R.id.videoView);
        ShadowVideoView player = shadowOf(video);
        View pause = page.findViewById(R.id.img_pause);

        // Each tap on this view toggles playback: start, pause once the position has moved, then
        // start again. The pause icon shows only while paused.
        page.findViewById(R.id.rel_share).performClick();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        video.seekTo(500); // as if it had played for half a second
        page.findViewById(R.id.rel_share).performClick();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        assertEquals(View.VISIBLE, pause.getVisibility());

        page.findViewById(R.id.rel_share).performClick();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals(View.GONE, pause.getVisibility());
    }

    @Test
    public void shareSendsAContentUriOfTheFile() throws IOException {
        Device.prepare("c.mp4");
        start(1);
        StatusPreviewActivity preview = preview(row(1, 0));

        page(preview).findViewById(R.id.img_share).performClick();

        // Sharing goes through a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority is the package name plus ".provider", as UriCompat builds it on Android N
        // and later.
        assertEquals("com.renvaren.mystatus.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("c.mp4"));
    }

    @Test
    public void lostConnectionReachesTheListener() throws IOException {
        Device.prepare();
        start(0);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // With no active network the device reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // The broadcast reaches the receiver registered in onResume, and a lost connection makes
        // MainActivity show the toast checked below.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.waitFor(() -> true);

        assertEquals("Please Check Internet Connection", ShadowToast.getTextOfLatestToast());
    }
}
