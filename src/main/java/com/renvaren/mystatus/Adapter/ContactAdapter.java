/*
 * Lists the statuses uploaded to the server, a page at a time. Each row shows a thumbnail loaded
 * from API.MainUrl plus the item's path, a play mark for non-image types, and a download or
 * checked icon. A scroll listener fires onLoadMore near the end of the list and then stays off
 * until setLoaded is called. Downloads go through AndroidNetworking into "MeStatus Downloads", and
 * each finished file is copied into "MyStatuses" and announced to the media scanner. Deleting asks
 * for confirmation, posts to delete_status.php and removes the row only when the server reports
 * success.
 */
package com.renvaren.mystatus.Adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvaren.mystatus.Activites.PlayerActivity;
import com.renvaren.mystatus.Common.API;
import com.renvaren.mystatus.Common.Global;
import com.renvaren.mystatus.Common.OnLoadMoreListener;
import com.renvaren.mystatus.Model.StatusM;
import com.renvaren.mystatus.Model.StatusR;
import com.renvaren.mystatus.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import org.json.JSONObject;

/**
 * Paged list of uploaded statuses. A null element in statuses stands for the loading row at the
 * end of the list.
 */
public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType returns this for every non-null element.
     */
    private final int VIEW_TYPE_ITEM = 0;
    /**
     * Used for null elements, which get the spinner row.
     */
    private final int VIEW_TYPE_LOADING = 1;
    private List<StatusM> statuses;
    /**
     * Set true as soon as the load trigger fires. It stays true until setLoaded, so further
     * scrolling during a load does not fire onLoadMore again.
     */
    private boolean isLoading;
    private Activity activity;
    /**
     * The trigger fires when the last visible row is within this many rows of the end. For
     * example, with 20 items, a last visible position of 15 gives 20 <= 20 and fires, while 14
     * gives 20 <= 19 and does not.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * The save icon of the row whose download button was tapped last. The click handler sets it
     * right before calling downloadFile, which reads it.
     */
    private ImageView tempImage;

    public ContactAdapter(RecyclerView rv, List<StatusM> statuses, Activity activity) {
        this.statuses = statuses;
        this.activity = activity;
        // The RecyclerView must already have a LinearLayoutManager. Any other manager fails this
        // cast, and a missing one leaves a null that onScrolled then uses.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv.getLayoutManager();

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager
                        .findLastVisibleItemPosition();
                // isLoading turns true even when no listener is set. In that case nothing loads
                // and the trigger stays off until setLoaded is called.
                if (!isLoading
                        && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    isLoading = true;
                }
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        return statuses.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(activity).inflate(R.layout.adapter_status, parent, false);
            return new UserViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }
        // getItemViewType only yields the two types above, so this null is never reached from it.
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof UserViewHolder) {
            final StatusM status = statuses.get(position);
            final UserViewHolder userViewHolder = (UserViewHolder) holder;

            // Only the exact string "I" hides the play mark. A null file_type throws here.
            if (status.file_type.equals("I")) {
                userViewHolder.playImage.setVisibility(View.GONE);
            } else {
                userViewHolder.playImage.setVisibility(View.VISIBLE);
            }

            // isDownloaded is set by onDownloadComplete, so a rebind after a download shows the
            // checked icon.
            if (status.isDownloaded) {
                Global.LoadImageView(R.drawable.checked, userViewHolder.saveImage, activity);
            } else {
                Global.LoadImageView(R.drawable.ic_download, userViewHolder.saveImage, activity);
            }

            Global.LoadImageView(API.MainUrl + status.status_path, userViewHolder.statusImage, activity, userViewHolder.img_progressbar);
            Log.e("image", API.MainUrl + status.status_path);

            userViewHolder.statusImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The whole StatusM travels as an extra, together with Global.uploadedStatus
                    // as the "from" value.
                    Intent intent = new Intent(activity, PlayerActivity.class);
                    intent.putExtra("from", Global.uploadedStatus);
                    intent.putExtra("object", status);
                    activity.startActivity(intent);
                }
            });

            // position is the one captured at bind time. Without a network only a toast shows, and
            // with one a confirmation dialog opens before anything is deleted.
            userViewHolder.img_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Global.hasNetwork(activity)) {
                        deleteStatus(position, status.status_id);
                    } else {
                        Toast.makeText(activity, "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            userViewHolder.saveImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Global.hasNetwork(activity)) {
                        // Must be stored before downloadFile runs, because downloadFile copies
                        // this field into its callbacks.
                        tempImage = userViewHolder.saveImage;
                        downloadFile(API.MainUrl + status.status_path, position, userViewHolder.progressBar, userViewHolder.tvprogress);
                    } else {
                        Toast.makeText(activity, "Please Check Your Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The tag carries the bound item so downloadFile can read it back for
            // onDownloadComplete to mark it downloaded.
            userViewHolder.progressBar.setTag(status);
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // Spins with no progress value, because the length of the next page is not known.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return statuses == null ? 0 : statuses.size();
    }

    /**
     * Turns the load trigger back on. Call it after each page has been merged in, or onLoadMore
     * will not fire again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        ImageView statusImage;
        ImageView saveImage;
        ImageView playImage;
        ImageView img_delete;
        ImageView shareImage;
        TextView tvprogress;
        ProgressBar progressBar;
        ProgressBar img_progressbar;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);

            statusImage = itemView.findViewById(R.id.status_imageView);
            saveImage = itemView.findViewById(R.id.imgSave);
            playImage = itemView.findViewById(R.id.img_play);
            img_delete = itemView.findViewById(R.id.img_upload);
            shareImage = itemView.findViewById(R.id.img_share);
            tvprogress = itemView.findViewById(R.id.tvProgress);
            progressBar = itemView.findViewById(R.id.progressBar);
            img_progressbar = itemView.findViewById(R.id.img_progressbar);

        }
    }

    /**
     * Downloads url into "MeStatus Downloads" on external storage, named after the last path
     * segment. For example, ".../uploads/abc.jpg" is saved as "abc.jpg". mkdir creates only that
     * last folder, so its parent must already exist. The row shows progress until the request
     * finishes or fails.
     */
    public void downloadFile(String url, final int position, final ProgressBar progressBar, final TextView tvProgress) {
        String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        File file = new File(externalPath + "MeStatus Downloads" + File.separator);
        if (!file.exists()) {
            file.mkdir();
        }

        final String dirPath = externalPath + "MeStatus Downloads";
        // The callbacks keep this row's save icon and item, as they were when the download
        // started, though the field moves on with a later download and the row's views with
        // scrolling.
        final ImageView tempImage = this.tempImage;
        // Reads back the item that onBindViewHolder put in the tag, so the progress bar passed in
        // must belong to the tapped row.
        final StatusM status = (StatusM) progressBar.getTag();

        // The progress views replace the save icon until one of the callbacks below swaps them
        // back.
        progressBar.setVisibility(View.VISIBLE);
        tvProgress.setVisibility(View.VISIBLE);
        tempImage.setVisibility(View.GONE);
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        final File destFile = new File(dirPath, fileName);

        // The request is tagged with its own URL, so an AndroidNetworking tag lookup for that URL
        // reaches this download.
        AndroidNetworking.download(url, dirPath, fileName)
                .setTag(url)
                .setPriority(Priority.MEDIUM)
                .build()
                .setDownloadProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long bytesDownloaded, long totalBytes) {
                        // The result is a whole-number percentage, floored. For example, 512 of
                        // 2048 bytes gives 25. The value stays within 0..100, so the int
                        // conversion cannot overflow. An unknown length (-1) shows no percentage.
                        if (totalBytes > 0) {
                            long progress = (bytesDownloaded * 100) / totalBytes;
                            progressBar.setProgress((int) progress);
                            tvProgress.setText(progress + "%");
                        }

                    }
                })
                .startDownload(new DownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        progressBar.setVisibility(View.GONE);
                        tvProgress.setVisibility(View.GONE);
                        tempImage.setVisibility(View.VISIBLE);

                        Global.LoadImageView(R.drawable.checked, tempImage, activity);

                        // Copies the finished file into MyStatuses. The file in "MeStatus
                        // Downloads" is left in place, because this class's copyFile does not
                        // delete its source.
                        saveFile(destFile);
                        status.isDownloaded = true;

                        // Marking the item and rebinding makes its row show the checked icon
                        // instead of the download icon, wherever it is now, and gives any other
                        // item bound to these views meanwhile its own icon back.
                        notifyDataSetChanged();
                        Toast.makeText(activity, "Download Complete", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(ANError error) {
                        // On failure the item is not marked, so its row keeps the download icon
                        // and can be tried again.
                        progressBar.setVisibility(View.GONE);
                        tvProgress.setVisibility(View.GONE);
                        tempImage.setVisibility(View.VISIBLE);
                        Toast.makeText(activity, "Please Try Again", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;


        public LoadingViewHolder(View v) {
            super(v);
            progressBar = itemView.findViewById(R.id.progressbar);
        }
    }

    /**
     * Shows the progress dialog, and both callbacks dismiss it. Gson maps the reply onto StatusR,
     * and only a success value equal to the string "true" removes the row. notifyItemRangeChanged
     * rebinds the rows after it, so their click handlers capture their new, lower positions.
     */
    private void deleteStatuses(String status_id, final int position) {
        Global.showProgressDialog(activity);
        AndroidNetworking.post(API.MainUrl + "delete_status.php")
                .addBodyParameter("status_id", status_id)
                .setTag("delete_status.php")
                .setPriority(Priority.HIGH)
                .build().
                getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Global.dismissProgress();

                        Gson gson = new GsonBuilder().create();
                        StatusR status = gson.fromJson(response.toString(), StatusR.class);
                        if (status.success.equals("true")) {
                            Toast.makeText(activity, "" + status.message, Toast.LENGTH_SHORT).show();
                            statuses.remove(position);
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, statuses.size());
                        } else {
                            Toast.makeText(activity, "" + status.message, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Global.dismissProgress();
                        Toast.makeText(activity, "Please try again", Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /**
     * Copies source into "MyStatuses" under the same name. A failed copy shows a toast, but the
     * log line below is written in either case.
     */
    private void saveFile(File source) {
        File destDir;
        String mydestDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

        destDir = new File(mydestDir + "MyStatuses" + File.separator);
        if (!destDir.exists())
            destDir.mkdir();

        // A file already there under this name is overwritten, because FileOutputStream truncates
        // it.
        final File copyFile = new File(mydestDir + "MyStatuses" + File.separator + source.getName());

        try {
            copyFile(source, copyFile);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(activity, "oops", Toast.LENGTH_SHORT).show();
        }
        Log.e("file", "saved");
    }


    /**
     * A missing source returns at once, with no copy and no broadcast. transferFrom starts at 0
     * and asks for the whole source size in one call. The finally block closes both channels even
     * when the copy throws. Afterwards, API 19 and above asks the media scanner for just this
     * file, while older releases send ACTION_MEDIA_MOUNTED for the whole storage root.
     */
    public void copyFile(File sourceFile, File destFile) throws IOException {
        if (!sourceFile.exists()) {
            return;
        }
        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            if (destination != null && source != null) {
                destination.transferFrom(source, 0, source.size());
            }
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }

        //Tell Android OS To Scan For Files Again
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(destFile);
            mediaScannerIntent.setData(contentUri);
            activity.sendBroadcast(mediaScannerIntent);
        } else {
            Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
            activity.sendBroadcast(intent);
        }
    }

    /**
     * Does nothing for a missing file. Otherwise it deletes the file and sends the same scanner
     * broadcast as copyFile, so galleries drop the entry.
     */
    public void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
            //Tell Android OS To Scan For Files Again
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(file);
                mediaScannerIntent.setData(contentUri);
                activity.sendBroadcast(mediaScannerIntent);
            } else {
                Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
                activity.sendBroadcast(intent);
            }
        }
    }

    /**
     * Asks before deleting from the server, using the Material alert theme on API 21 and above.
     * Yes runs deleteStatuses with the given id and position, and No just closes the dialog.
     */
    public void deleteStatus(final int position, final String id) {
        AlertDialog.Builder alertDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(activity);
        }
        alertDialog.setTitle("Delete Status")
                .setMessage("do you want to delete this status from cloud?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteStatuses(id, position);
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setIcon(R.drawable.ic_delete).show();
    }

}
