/*
 * Backs a pager of status files, each shown as a zoomable image or a video page with play/pause,
 * save or delete, share and upload controls. Saving moves the file into a MyStatuses folder on
 * external storage and tells the media scanner; deleting asks for confirmation first. Uploading
 * runs in two network steps: checkFileExists asks the server whether this device already sent the
 * file name, and only a negative answer leads to uploadStatus sending the file as multipart with
 * progress. The temp* fields carry the tapped page's views from the click into those callbacks.
 * After every removal the pager rebuilds all pages, because getItemPosition always answers
 * POSITION_NONE.
 */
package com.renvaren.mystatus.Adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvaren.mystatus.Activites.StatusPreviewActivity;
import com.renvaren.mystatus.Common.API;
import com.renvaren.mystatus.Common.Global;
import com.renvaren.mystatus.CustomUi.ZoomageView;
import com.renvaren.mystatus.Model.ImagesM;
import com.renvaren.mystatus.Model.StatusR;
import com.renvaren.mystatus.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import org.json.JSONObject;

public class StatusPreviewAdapter extends PagerAdapter {
    private Activity mContext;
    private LayoutInflater inflater;
    private List<ImagesM> imageList;
    private TextView tempTextview;
    private ProgressBar tempprogressBar;
    private ImageView tempImage;
    /**
     * Sent as the is_public multipart value; within this class it stays "N".
     */
    private String isPublic = "N";

    /**
     * The list is kept by reference, so the removals in the save and delete handlers shrink the
     * caller's list too.
     */
    public StatusPreviewAdapter(Activity context, List<ImagesM> imageModelArrayList) {
        this.mContext = context;
        this.imageList = imageModelArrayList;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public Object instantiateItem(ViewGroup view, final int position) {

        // Inflated without attaching, then added to the container at the end; the same view is
        // returned as the page key that isViewFromObject compares.
        View child = inflater.inflate(R.layout.image_slider, view, false);
        final ZoomageView myImage = child.findViewById(R.id.status_imageView);
        final ImageView save = child.findViewById(R.id.imgSave);
        final ImageView playImage = child.findViewById(R.id.img_play);
        final ImageView pauseImage = child.findViewById(R.id.img_pause);
        final ImageView uploadImage = child.findViewById(R.id.img_upload);
        RelativeLayout rel_share = child.findViewById(R.id.rel_share);
        final VideoView videoView = child.findViewById(R.id.videoView);
        ImageView share = child.findViewById(R.id.img_share);
        final TextView tvprogress = child.findViewById(R.id.tvProgress);
        final ProgressBar progressBar = child.findViewById(R.id.progressBar);
        // Where this page's video was paused.
        final int[] current_position = {0};
        // Loaded for every item; for a video the image view is hidden just below.
        Global.LoadImageView(imageList.get(position).file, myImage, mContext);

        if (Global.isVideoFile(imageList.get(position).file.getAbsolutePath())) {
            playImage.setVisibility(View.VISIBLE);
            myImage.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.setKeepScreenOn(true);
            videoView.setVideoPath(imageList.get(position).file.getAbsolutePath());
            // Seeking to 1 ms shows a first frame and leaves getCurrentPosition at 1, the value
            // the tap handler reads as "never started".
            videoView.seekTo(1);
        } else {
            playImage.setVisibility(View.GONE);
            myImage.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
        }
        // The same isSaved flag decides in the save handler whether a tap deletes or saves, so
        // icon and action always agree.
        if (imageList.get(position).isSaved) {
            Global.LoadImageView(R.drawable.ic_delete, save, mContext);
        } else {
            Global.LoadImageView(R.drawable.ic_download, save, mContext);
        }

        // The whole overlay takes the tap; the play icon is hidden on the first tap and this page
        // never shows it again.
        rel_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playImage.setVisibility(View.GONE);
                // Playback toggle. From the never-started frame it plays from 0. From a paused
                // state it resumes at current_position. While playing it pauses and stores the
                // position. Otherwise it seeks to the stored position and plays. Each page keeps
                // its own current_position.
                if (!videoView.isPlaying() && videoView.getCurrentPosition() == 1) {
                    videoView.seekTo(0);
                    videoView.start();
                    videoView.requestFocus();
                    playImage.setVisibility(View.GONE);
                } else if (videoView.getCurrentPosition() > 0 && !videoView.isPlaying()) {
                    videoView.seekTo(current_position[0]);
                    videoView.start();
                    pauseImage.setVisibility(View.GONE);
                } else if (videoView.getCurrentPosition() > 0 && videoView.isPlaying()) {
                    pauseImage.setVisibility(View.VISIBLE);
                    videoView.pause();
                    current_position[0] = videoView.getCurrentPosition();
                } else {
                    videoView.seekTo(current_position[0]);
                    videoView.start();
                    pauseImage.setVisibility(View.GONE);
                }
            }
        });
        // The pause icon starts hidden and appears only while a video is paused by the toggle.
        pauseImage.setVisibility(View.GONE);

        uploadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Global.hasNetwork(mContext)) {
                    // These fields hold the views of the page whose upload button was tapped most
                    // recently. The check's callbacks update whatever they point to when the
                    // response arrives; an upload keeps the views it started with.
                    tempImage = uploadImage;
                    tempTextview = tvprogress;
                    tempprogressBar = progressBar;
                    checkFileExists(position, imageList.get(position).file);
                } else {
                    Toast.makeText(mContext, "Please Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A saved item opens the delete dialog; an unsaved one is moved by saveFile, and
                // the list shrinks only when that returns true.
                if (imageList.get(position).isSaved) {
                    Global.isResumed = true;
                    displayDialog(position, imageList.get(position).file);
                } else if (saveFile(imageList.get(position).file)) {
                    // Only a save that landed drops the item.
                    Global.isResumed = true;

                    // With getItemPosition returning POSITION_NONE, every page is destroyed and
                    // rebuilt, so each listener captures its new index. With three items and index
                    // 1 removed, the old item 2 is rebuilt capturing 1.
                    imageList.remove(position);
                    notifyDataSetChanged();
                    Toast.makeText(mContext, mContext.getString(R.string.file_saved),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Sharing is handed to the host activity, so mContext must be a StatusPreviewActivity or
        // the cast throws ClassCastException.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((StatusPreviewActivity) mContext).shareFile(imageList.get(position));
            }
        });
        view.addView(child);
        return child;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the page view itself as its key object.
        return view == object;
    }

    @Override
    public int getCount() {
        return imageList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles run "Image0", "Image1" and so on by index.
        return "Image" + position;
    }

    /**
     * Returns whether the file now stands in MyStatuses.
     */
    private boolean saveFile(File file) {
        // The target becomes <external storage root>/MyStatuses/<same file name>.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        File mFolder = new File(root + "MyStatuses" + File.separator);
        // mkdir makes only this last folder and its result is not checked; if the folder is
        // missing, FileOutputStream throws and the catch below returns false.
        if (!mFolder.exists()) {
            mFolder.mkdir();
        }
        // FileOutputStream truncates any file already at this path, so a same-named file in
        // MyStatuses is overwritten.
        File dest = new File(root + "MyStatuses" + File.separator + file.getName());

        try {
            copyFile(file, dest);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(mContext, "oops", Toast.LENGTH_SHORT).show();
            return false;
        }
        // A missing source makes copyFile return early without writing, so this is false unless a
        // file of that name already stood in MyStatuses.
        return dest.exists();
    }

    /**
     * Moves rather than copies: it copies the bytes, announces the new file to the media scanner,
     * then deletes the source. A missing source makes it return without doing anything, and an
     * IOException skips the scan and the delete.
     */
    public void copyFile(File src, File dst) throws IOException {
        if (!src.exists())
            return;
        // Declared outside the try so the finally block can close whichever channels were opened,
        // even when the copy throws.
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            if (inChannel != null && outChannel != null) {
                // Copies from offset 0 for the source's full size as read now.
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            }
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
        // KitKat and newer scan just the written file; older versions get a mounted broadcast for
        // the whole storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(dst);
            mediaScanIntent.setData(contentUri);
            mContext.sendBroadcast(mediaScanIntent);
        } else {
            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
        // Runs after the scan, so a source removed meanwhile only yields the "File Not Found"
        // toast.
        deleteFile(src);

    }

    /**
     * Removes the file and then sends the same scan broadcast as copyFile, so the media store
     * drops its entry; the result of delete is not checked.
     */
    public void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(file);
                mediaScanIntent.setData(contentUri);
                mContext.sendBroadcast(mediaScanIntent);
            } else {
                mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                        Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }
        } else {
            Toast.makeText(mContext, "File Not Found", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Nothing changes until Yes is pressed; then the file is deleted, its item removed and all
     * pages rebuilt. Lollipop and newer get the material alert theme.
     */
    public void displayDialog(final int position, final File file) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(mContext, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(mContext);
        }
        builder.setTitle("Delete Status")
                .setMessage("Are you sure you want to delete this Status?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFile(file);
                        imageList.remove(position);
                        notifyDataSetChanged();
                        Toast.makeText(mContext, mContext.getString(R.string.file_deleted), Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(R.drawable.ic_delete)
                .show();
    }

    @Override
    public int getItemPosition(Object object) {
        // Forces the pager to drop and recreate every page on each notifyDataSetChanged, which
        // keeps the positions captured in the listeners in step with the list after a removal.
        return POSITION_NONE;
    }

    /**
     * Sends one file as multipart with device id, type and visibility, showing percent progress,
     * and turns the upload button back on when the server answers or the request fails.
     */
    public void uploadStatus(File status, final ProgressBar progressBar) {
        // The callbacks keep the views of the page whose upload this is, though the fields move on
        // when another page's upload button is tapped.
        final TextView tempTextview = this.tempTextview;
        final ImageView tempImage = this.tempImage;
        progressBar.setProgress(0);
        String filetype;
        // Files Global.isImageFile accepts are marked "I"; anything else is sent as "V".
        if (Global.isImageFile(status.getAbsolutePath())) {
            filetype = "I";
        } else {
            filetype = "V";
        }
        // ANDROID_ID ties the upload to this device and matches the id checkFileExists sends, so
        // the server can spot repeats.
        final String deviceId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        ANRequest.MultiPartBuilder multi = AndroidNetworking.upload(API.MainUrl + "upload_status.php");
        Log.e("fileName", status.getName());
        multi.addMultipartFile("status_file", status);
        // The stored name joins file name and device id, e.g. "a.mp4" on device "abc" gives
        // "a.mp4_abc".
        multi.addMultipartParameter("video_name", status.getName() + "_" + deviceId);
        multi.addMultipartParameter("device_id", deviceId);
        multi.addMultipartParameter("file_type", filetype);
        multi.addMultipartParameter("is_public", isPublic);
        multi.setTag("uploadTest");
        multi.setPriority(Priority.HIGH);
        multi.build().setUploadProgressListener(new UploadProgressListener() {
            @Override
            public void onProgress(long bytesUploaded, long totalBytes) {
                // Integer percent of bytes sent, e.g. 512 of 2048 bytes gives 25, shown on both
                // the bar and the text.
                long percent = bytesUploaded * 100 / totalBytes;
                progressBar.setProgress((int) percent);
                tempTextview.setText(percent + "%");
            }
        }).getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Gson gson = new GsonBuilder().create();
                final StatusR statusR = gson.fromJson(response.toString(), StatusR.class);
                // Both outcomes hide the progress views and show the button again; only success
                // swaps its icon to the checked mark, while failure keeps the icon and shows the
                // server's message.
                if (statusR.success.equals("true")) {
                    progressBar.setVisibility(View.GONE);
                    tempImage.setVisibility(View.VISIBLE);
                    tempTextview.setVisibility(View.GONE);
                    Global.LoadImageView(R.drawable.checked, tempImage, mContext);

                } else {
                    progressBar.setVisibility(View.GONE);
                    tempImage.setVisibility(View.VISIBLE);
                    tempTextview.setVisibility(View.GONE);
                    Toast.makeText(mContext, "" + statusR.message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(ANError anError) {
                Log.e("errorbody", anError.getMessage());
                Toast.makeText(mContext, anError.getMessage(), Toast.LENGTH_SHORT).show();
                progressBar.setVisibility(View.GONE);
                tempImage.setVisibility(View.VISIBLE);
                tempTextview.setVisibility(View.GONE);
                // A network or parse failure marks the button with the failed icon but leaves it
                // visible, so the user can tap to retry.
                Global.LoadImageView(R.drawable.ic_failed, tempImage, mContext);
            }
        });

    }

    /**
     * Asks the server whether this device already uploaded a file of this name, behind a progress
     * dialog that both callbacks dismiss. Only a success value other than "true" goes on to
     * uploadStatus.
     */
    public void checkFileExists(final int tempPosition, final File lFile) {
        final String deviceId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Global.showProgressDialog(mContext);
        final String urlstring = API.MainUrl + "checkFileExists.php";
        Log.e("fileName", lFile.getName());
        AndroidNetworking.post(urlstring)
                .addBodyParameter("file_name", lFile.getName())
                .addBodyParameter("device_id", deviceId)
                .setTag("checkFileExists.php")
                .setPriority(Priority.HIGH)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                Global.dismissProgress();
                Gson gson = new GsonBuilder().create();
                StatusR statusR = gson.fromJson(response.toString(), StatusR.class);
                if (statusR.success.equals("true")) {
                    Toast.makeText(mContext, "File Already uploaded", Toast.LENGTH_SHORT).show();
                } else {
                    // Swaps the button for the progress bar and percent text of the tapped page
                    // before uploadStatus snapshots those fields.
                    tempImage.setVisibility(View.GONE);
                    tempprogressBar.setVisibility(View.VISIBLE);
                    tempTextview.setVisibility(View.VISIBLE);
                    // Reads the file again from the list at the tapped index rather than using
                    // lFile.
                    uploadStatus(imageList.get(tempPosition).file, tempprogressBar);
                }
            }

            @Override
            public void onError(ANError anError) {
                // No upload starts and the button is left as it was, so another tap retries the
                // check.
                Global.dismissProgress();
                Toast.makeText(mContext, "Please Try Again", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
