/*
 * Holds static state for the whole app: the application context, lists of status items and a
 * resume flag. It reads and writes string preferences in the private "MyStatus" preferences file
 * and sorts paths into images or videos by their extension. It loads images with Glide, optionally
 * with a progress bar, and keeps at most one progress dialog referenced at a time. The preference
 * helpers need context to be set first, and showProgressDialog and dismissProgress share the
 * single dialog field.
 */
package com.renvaren.mystatus.Common;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvaren.mystatus.Model.ImagesM;
import com.renvaren.mystatus.Receiver.ConnectivityReceiver;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * State and helpers shared by the screens. The application hands its context over in onCreate,
 * so the preferences work where no context is at hand.
 */
public class Global {

    public static final String Saved = "Saved";
    public static final String uploadedStatus = "uploadedStatus";

    /**
     * Stays null until the application's onCreate sets it; a preference call made before then
     * throws a NullPointerException.
     */
    public static Context context;
    public static List<ImagesM> IMAGES_M_LIST;
    public static List<ImagesM> statusImagesList;
    public static List<ImagesM> statusVideosList;
    public static boolean isResumed = false;

    /**
     * The entries are lower case because extension() lowers the path's suffix before the lookup,
     * so "b.PNG" matches "png".
     */
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp");
    private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "3gp", "mkv", "webm", "avi", "mov");
    private static ProgressDialog progressDialog;

    public static void storePreference(String key, String value) {
        // apply() saves to disk in the background, but getPreference on the same file sees the new
        // value at once.
        context.getSharedPreferences("MyStatus", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getPreference(String key, String defaultValue) {
        return context.getSharedPreferences("MyStatus", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    /**
     * For example, "a.jpg" gives "jpg" and counts as an image, while ".nomedia" gives "nomedia"
     * and is neither an image nor a video.
     */
    public static boolean isImageFile(String path) {
        return IMAGE_TYPES.contains(extension(path));
    }

    public static boolean isVideoFile(String path) {
        return VIDEO_TYPES.contains(extension(path));
    }

    private static String extension(String path) {
        // The suffix is taken after the last dot. With no dot, lastIndexOf returns -1, so the
        // whole path is used, and "README" becomes "readme" and matches neither list. A dot inside
        // a folder name counts too: "dir.v/file" gives "v/file". A null path throws.
        return path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    /** Glide shows a frame for a video file. */
    public static void LoadImageView(File file, ImageView imageView, Context context) {
        Glide.with(context).load(file).into(imageView);
    }

    public static void LoadImageView(int drawable, ImageView imageView, Context context) {
        // This overload ignores the context and sets the resource at once, with no Glide request.
        imageView.setImageResource(drawable);
    }

    /** The progress bar shows until the load ends, whether it succeeds or fails. */
    public static void LoadImageView(String url, ImageView imageView, Context context, final ProgressBar progressBar) {
        // The bar is shown before the request starts, so a load served straight from cache still
        // hides it through the listener.
        progressBar.setVisibility(View.VISIBLE);
        Glide.with(context).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                // Returning false in both callbacks leaves Glide's normal handling in place, so
                // the target still gets the image or the error result.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        }).into(imageView);
    }

    public static boolean hasNetwork(Context context) {
        return ConnectivityReceiver.isConnected(context);
    }

    public static void showProgressDialog(Context context) {
        // Any earlier dialog is closed first; otherwise it would stay on screen with no field left
        // to dismiss it through.
        dismissProgress();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait...");
        progressDialog.show();
    }

    public static void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The field is cleared even when the dialog was not showing, so a second call does
        // nothing.
        progressDialog = null;
    }
}
