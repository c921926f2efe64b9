/*
 * Runs the app's screens under Robolectric against a local HTTP server that keeps its data in a
 * temporary folder, with API.MainUrl pointed at that server before each test. seed posts uploads
 * straight to the server with okhttp, so statuses exist before any activity starts. start builds a
 * fresh MainActivity and replaces the activity field, and the list, row and name helpers look
 * views up through that field on every call. The tests then drive uploads, paging, refresh,
 * resume, delete, download, playback and token registration. They check toasts, icons and row
 * counts, and the files the server wrote under records, uploads and devices.
 */
package com.renvaren.mystatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.renvaren.mystatus.Activites.MainActivity;
import com.renvaren.mystatus.Activites.PlayerActivity;
import com.renvaren.mystatus.Activites.StatusPreviewActivity;
import com.renvaren.mystatus.Common.API;
import com.renvaren.mystatus.Common.Global;
import com.renvaren.mystatus.Model.StatusM;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubserver.StatusServer;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    /**
     * Each test gets an empty folder for the server, so records and uploads from one test never
     * count in another; JUnit removes it after the test.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, and the next line reads back the one actually
        // bound. API.MainUrl is static, so it must be set before any activity starts; its trailing
        // slash matters because paths such as upload_status.php are appended directly.
        server = StatusServer.start(0, data.getRoot());
        API.MainUrl = "http://localhost:" + server.getAddress().getPort() + "/";
        // The name a.jpg is what the upload tests rely on: uploadFromPreview uploads the first
        // item of tab 0, and the first test expects it back as uploads/1/a.jpg.
        Device.prepare("a.jpg");
    }

    @After
    public void tearDown() {
        // API.MainUrl is not restored here, since setUp overwrites it before the next test; some
        // tests change it or stop the server mid-test.
        server.stop(0);
        Device.delete(Device.STORAGE);
    }

    /** Uploads statuses s0, s1, ... for this device, as earlier runs of the app would have. */
    private void seed(int count, String extension) throws IOException {
        OkHttpClient client = new OkHttpClient();
        for (int i = 0; i < count; i++) {
            // Calling seed twice restarts at s0, so seed(1, ".png") then seed(2, ".jpg") gives
            // s0.png, s0.jpg and s1.jpg in that order.
            String name = "s" + i + extension;
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("status_file", name, RequestBody.create(MediaType.parse("image/png"), pngBytes()))
                    .addFormDataPart("video_name", name + "_" + Device.ID)
                    .addFormDataPart("device_id", Device.ID)
                    .addFormDataPart("file_type", extension.equals(".mp4") ? "V" : "I")
                    .addFormDataPart("is_public", "N").build();
            // execute() is synchronous, so each status is stored before the next one is sent and
            // before the test starts an activity; close() releases the response.
            client.newCall(new Request.Builder().url(API.MainUrl + "upload_status.php").post(body).build()).execute().close();
        }
    }

    private static byte[] pngBytes() throws IOException {
        // getResourceAsStream gives null when status.png is not on the test classpath, and the
        // readAllBytes call would then throw a NullPointerException.
        try (InputStream in = ServerJobsTest.class.getResourceAsStream("/status.png")) {
            return in.readAllBytes();
        }
    }

    private void start(int tab) {
        // setup() runs the activity through create, start and resume, so the pager exists before
        // the tab is switched.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(tab);
        Device.waitFor(() -> true);
    }

    private View myStatus() {
        // Looked up afresh on each call, so after start replaces the activity the helpers see the
        // new screen's tab 3, whose list, retry text and refresh layout these tests check.
        return Device.tab(activity, 3);
    }

    private RecyclerView list() {
        return myStatus().findViewById(R.id.imagesRec);
    }

    private void waitForRows(int rows) {
        Device.waitFor(() -> list().getAdapter().getItemCount() == rows);
    }

    private View row(int index) {
        // RecyclerView only binds view holders for rows that are laid out, so the row is scrolled
        // into view first and the lookup below is retried until it stops returning null.
        list().scrollToPosition(index);
        Device.waitFor(() -> list().findViewHolderForAdapterPosition(index) != null);
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private String name(int index) {
        // The row's StatusM is read from the progress bar's tag, and its status_name is compared
        // with the names seed sent.
        return ((StatusM) row(index).findViewById(R.id.progressBar).getTag()).status_name;
    }

    private static int icon(View view) {
        // Robolectric's shadow drawable records the resource it was inflated from, so icons
        // compare with R.drawable ids. A null drawable would fail here, which is why the upload
        // test checks for one first.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private int records() {
        // File.list gives null for a folder that does not exist, so this throws if the server has
        // not created records.
        return new File(data.getRoot(), "records").list().length;
    }

    private View uploadFromPreview() {
        start(0);
        RecyclerView images = Device.tab(activity, 0).findViewById(R.id.imagesRec);
        // Tapping the first image of tab 0 only records an intent for StatusPreviewActivity, since
        // Robolectric does not start activities itself.
        images.findViewHolderForAdapterPosition(0).itemView.performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees the next
        // activity started, not the same one again.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        StatusPreviewActivity preview = Robolectric.buildActivity(StatusPreviewActivity.class, intent).setup().get();
        View page = ((ViewPager) preview.findViewById(R.id.viewPager)).getChildAt(0);
        // The page is returned so callers can watch its upload icon change.
        page.findViewById(R.id.img_upload).performClick();
        return page;
    }

    @Test
    public void uploadStoresTheStatusOnceAndShowsTheCheckedIcon() throws IOException {
        View page = uploadFromPreview();
        ImageView upload = page.findViewById(R.id.img_upload);
        // The upload finishes asynchronously, so the test waits for the icon to become the checked
        // drawable rather than asserting at once.
        Device.waitFor(() -> upload.getDrawable() != null && icon(upload) == R.drawable.checked);
        assertEquals(1, records());
        // The first status the server stores gets id 1, and its file keeps the device's name
        // a.jpg.
        assertTrue(new File(data.getRoot(), "uploads/1/a.jpg").exists());

        // A second tap on the same page must give the toast and leave exactly one record.
        upload.performClick();
        Device.waitFor(() -> "File Already uploaded".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, records());
    }

    @Test
    public void refusedOrFailedUploadsSaySo() throws IOException {
        // An empty a.jpg makes the server refuse the upload, and its message is what the app
        // toasts.
        Files.write(new File(Device.STATUSES, "a.jpg").toPath(), new byte[0]);
        uploadFromPreview();
        Device.waitFor(() -> "status_file with content and device_id are required".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, records());

        server.stop(0);
        // Resetting clears the earlier toast, so the text waited for below can only come from the
        // attempt against the stopped server.
        ShadowToast.reset();
        uploadFromPreview();
        Device.waitFor(() -> "Please Try Again".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void myStatusPagesThroughTheUploadsThenSaysNoMore() throws IOException {
        seed(12, ".png");
        start(3);
        // The first load shows 10 of the 12 statuses, and scrolling to the end fetches the
        // remaining 2.
        waitForRows(10);

        list().scrollBy(0, 100000);
        waitForRows(12);
        assertEquals("s11.png_" + Device.ID, name(11));

        list().scrollBy(0, 100000);
        // A third scroll finds nothing more; the list keeps its 12 rows and the message appears
        // instead.
        Device.waitFor(() -> Device.shows(myStatus(), "No More Statuses"));
        assertEquals(12, list().getAdapter().getItemCount());
    }

    @Test
    public void aFailedLoadMoreKeepsTheListAndTheNextScrollLoadsAgain() throws IOException {
        seed(12, ".png");
        start(3);
        waitForRows(10);
        String url = API.MainUrl;

        // Nothing listens on port 1, so the load-more request fails to connect.
        API.MainUrl = "http://localhost:1/"; // nothing answers there
        list().scrollBy(0, 100000);
        // The failed page leaves the 10 loaded rows in place and the list still visible, not
        // replaced by the retry text.
        waitForRows(10);
        assertTrue(list().isShown());

        API.MainUrl = url;
        // A scrollBy at the bottom moves nothing, so the list is first scrolled up and then down
        // to reach the end again and fire another load.
        list().scrollBy(0, -100000);
        list().scrollBy(0, 100000);
        waitForRows(12);
    }

    @Test
    public void pullToRefreshReloadsTheList() throws Exception {
        seed(1, ".png");
        start(3);
        waitForRows(1);
        // The two new statuses can only appear through the refresh below.
        seed(2, ".jpg");

        SwipeRefreshLayout swipe = myStatus().findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout keeps its listener in the private field mListener; calling onRefresh
        // on it stands in for the swipe gesture. This depends on that field name in the support
        // library.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();

        waitForRows(3);
    }

    @Test
    public void comingBackKeepsTheListAndAddsNewUploads() throws IOException {
        seed(1, ".png");
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(3);
        waitForRows(1);
        controller.pause();
        seed(2, ".jpg");

        controller.resume();

        waitForRows(3);
        // After resume the first row is still s0.png and the new uploads follow it: row 1 is
        // s0.jpg and row 2 is s1.jpg.
        assertEquals("s0.png_" + Device.ID, name(0));
        assertEquals("s1.jpg_" + Device.ID, name(2));
    }

    @Test
    public void myStatusShowsTheRetryTextOrTheNetworkText() throws IOException {
        start(3);
        View retry = myStatus().findViewById(R.id.tvNoresult);
        Device.waitFor(retry::isShown);
        // With nothing uploaded the retry text shows and the list stays hidden.
        assertFalse(list().isShown());

        server.stop(0);
        start(3);
        Device.waitFor(() -> myStatus().findViewById(R.id.tvNoresult).isShown());

        // With no active network, the next activity shows the network text at once, before any
        // request, so it is asserted without waiting.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start(3);
        assertTrue(myStatus().findViewById(R.id.tvlogin).isShown());
    }

    @Test
    public void deleteAfterYesRemovesTheStatusOnTheServerAndInTheList() throws IOException {
        seed(2, ".png");
        start(3);
        waitForRows(2);

        // On My Status rows img_upload is the delete control: tapping it opens the confirmation
        // dialog answered below.
        row(0).findViewById(R.id.img_upload).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitForRows(1);
        assertEquals("Status deleted", ShadowToast.getTextOfLatestToast());
        // Deleting row 0 removed status 1, so the one record left is status 2, which is row 0 now.
        assertEquals(1, records());

        // A status the server no longer has stays listed, with the server's message.
        new File(data.getRoot(), "records/2.properties").delete();
        row(0).findViewById(R.id.img_upload).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> "No status with id 2".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list().getAdapter().getItemCount());
    }

    @Test
    public void downloadLandsInBothFoldersWithTheCheckedIcon() throws IOException {
        seed(1, ".png");
        start(3);
        waitForRows(1);

        row(0).findViewById(R.id.imgSave).performClick();

        Device.waitFor(() -> "Download Complete".equals(ShadowToast.getTextOfLatestToast()));
        // One download lands in both the MeStatus Downloads folder under Device.STORAGE and in
        // Device.SAVED.
        assertTrue(new File(Device.STORAGE, "MeStatus Downloads/s0.png").exists());
        assertTrue(new File(Device.SAVED, "s0.png").exists());
        Device.waitFor(() -> icon(row(0).findViewById(R.id.imgSave)) == R.drawable.checked);
    }

    @Test
    public void downloadsEndOnTheirOwnRows() throws IOException {
        seed(10, ".png");
        start(3);
        waitForRows(10);

        View first = row(0).findViewById(R.id.imgSave);
        View second = row(1).findViewById(R.id.imgSave);
        first.performClick();
        second.performClick();
        // Each finished download toasts once, so two toasts mean both downloads ended.
        Device.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(R.drawable.checked, icon(first));

        // The row's views go to other statuses while the download runs.
        row(2).findViewById(R.id.imgSave).performClick();
        // Scrolling away hands row 2's views to other statuses while its download is still
        // running.
        list().scrollBy(0, 100000);
        Device.waitFor(() -> ShadowToast.shownToastCount() == 3);
        // Rows 3 to 9 must keep the download icon, and only row 2 gets the check when scrolled
        // back into view.
        for (int i = 9; i > 2; i--) {
            assertEquals(R.drawable.ic_download, icon(row(i).findViewById(R.id.imgSave)));
        }
        assertEquals(R.drawable.checked, icon(row(2).findViewById(R.id.imgSave)));
    }

    @Test
    public void aTapPlaysTheUploadedStatus() throws IOException {
        seed(1, ".png");
        seed(1, ".mp4");
        start(3);
        waitForRows(2);

        row(0).findViewById(R.id.status_imageView).performClick();
        PlayerActivity image = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        Device.waitFor(() -> ((ImageView) image.findViewById(R.id.status_imageView)).getDrawable() != null);
        // Once the image has loaded, the player's progress bar is hidden.
        assertFalse(image.findViewById(R.id.progressBar).isShown());

        row(1).findViewById(R.id.status_imageView).performClick();
        PlayerActivity video = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        VideoView videoView = video.findViewById(R.id.videoView);
        assertTrue(videoView.isShown());
        // The video is status 2 on the server, and it keeps its seeded name s0.mp4 because the
        // second seed call restarted at s0.
        assertEquals(API.MainUrl + "uploads/2/s0.mp4", shadowOf(videoView).getVideoURIString());
        // The shadow VideoView reports playing once start() has been called on it.
        assertTrue(videoView.isPlaying());
    }

    @Test
    public void aConnectionRegistersAStoredTokenOnce() throws IOException {
        start(0);
        File device = new File(data.getRoot(), "devices/" + Device.ID + ".properties");
        // With no stored token, a connectivity broadcast must not create the device record.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.waitFor(() -> true);
        assertFalse(device.exists());

        Global.storePreference("RefreshedToken", "token-1");
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // The app clears the stored token once it has registered it, so that clearing is what the
        // test waits for, and a later broadcast finds no token, as in the first step.
        Device.waitFor(() -> Global.getPreference("RefreshedToken", "").isEmpty());
        Properties fields = new Properties();
        try (InputStream in = Files.newInputStream(device.toPath())) {
            fields.load(in);
        }
        // These are the fields the server stored from the registration request.
        assertEquals("token-1", fields.getProperty("deviceToken"));
        assertEquals("MyStatus", fields.getProperty("appName"));
        assertEquals("Android", fields.getProperty("platformType"));
        assertEquals("1.0", fields.getProperty("appVersion"));
    }
}
