/*
 * Lists status files stored on the device, each with a thumbnail, a play mark for video files and
 * a save or delete button. Tapping a row publishes this list through Global.IMAGES_M_LIST and
 * opens StatusPreviewActivity at that row. Saving moves the file into "MyStatuses", because
 * copyFile deletes the source afterwards, and then drops the row. The button shows delete instead
 * only when setFrom was given Global.Saved and the item is marked saved, and deleting removes the
 * file after a confirmation.
 */
package com.renvaren.mystatus.Adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvaren.mystatus.Activites.StatusPreviewActivity;
import com.renvaren.mystatus.Common.Global;
import com.renvaren.mystatus.Model.ImagesM;
import com.renvaren.mystatus.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

public class ImageStatusAdapter extends RecyclerView.Adapter<ImageStatusAdapter.ImageHolder> {

    private Context context;
    private List<ImagesM> imagesMList;
    /**
     * Null until setFrom is called. Any value other than Global.Saved makes every row show the
     * download icon.
     */
    private String from;

    public ImageStatusAdapter(Context context, List<ImagesM> imagesMList) {
        this.context = context;
        this.imagesMList = imagesMList;
    }

    public void setFrom(String from){
        this.from = from;
    }

    @NonNull
    @Override
    public ImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_images,null);
       return new ImageHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ImageHolder holder, int p) {

        final ImagesM item = imagesMList.get(p);

        // The thumbnail is loaded straight from the local File.
        Global.LoadImageView(item.file, holder.statusImage, context);

        if (Global.isVideoFile(item.file.getAbsolutePath())) {
            holder.img_play.setVisibility(View.VISIBLE);
        } else {
            holder.img_play.setVisibility(View.GONE);
        }

        // Checking for null first lets the adapter work when setFrom was never called.
        if (from != null && from.equals(Global.Saved)) {
            if (!item.isSaved){
                Global.LoadImageView(R.drawable.ic_download, holder.statusSave, context);
            }else {
                Global.LoadImageView(R.drawable.ic_delete, holder.statusSave, context);
            }

        }else {
            Global.LoadImageView(R.drawable.ic_download, holder.statusSave, context);
        }
        // A save hides the icon of its row, and the row's views are bound again to other items.
        holder.statusSave.setVisibility(View.VISIBLE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands over this same list object, so the preview pages through exactly the rows
                // shown here.
                Global.IMAGES_M_LIST = imagesMList;
                Intent intent = new Intent(context, StatusPreviewActivity.class);
                // getAdapterPosition is read at click time, so the index stays correct after
                // earlier rows have been removed.
                intent.putExtra("p", holder.getAdapterPosition());
                context.startActivity(intent);
            }
        });

        holder.statusSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                File file = item.file;
                // Taken at click time rather than from the bound p, so the removal below hits the
                // right row.
                int position = holder.getAdapterPosition();
                // Saved items open a delete prompt. Otherwise saveFile moves the file, since
                // copyFile deletes the source, and the row is dropped from this list. A failed
                // save keeps the row.
                if (item.isSaved) {
                    displayDialog(position, file);
                } else if (saveFile(file)) {
                    Global.isResumed = true;
                    holder.statusSave.setVisibility(View.GONE);
                    imagesMList.remove(position);
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position,imagesMList.size());
                    Toast.makeText(context,context.getString(R.string.file_saved),Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list passed to the constructor must not be null.
        return imagesMList.size();
    }

    public static class ImageHolder extends RecyclerView.ViewHolder{

        ImageView statusImage,statusSave,img_play;
        TextView tvsaved;

        public ImageHolder(View view) {
            super(view);

             statusImage = view.findViewById(R.id.status_imageView);
             statusSave = view.findViewById(R.id.imgSave);
             img_play = view.findViewById(R.id.img_play);
             tvsaved = view.findViewById(R.id.tvSaved);

        }
    }

    /**
     * Returns whether the file now stands in MyStatuses.
     */
    private boolean saveFile(File source) {
        File destDir;
        String mydestDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        destDir = new File(mydestDir + "MyStatuses" + File.separator);
        if (!destDir.exists())
            destDir.mkdir();

        // Same folder and file name that isFileExists checks.
        final File copyFile = new File(mydestDir + "MyStatuses" + File.separator + source.getName());

        try {
            copyFile(source, copyFile);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "oops", Toast.LENGTH_SHORT).show();
            return false;
        }
        // When the source is missing, copyFile returns early, so the result only tells whether a
        // file of that name was already there.
        return copyFile.exists();
    }

    /**
     * Tells whether "MyStatuses" already holds a file with the source's name. It also creates the
     * folder when the folder is missing.
     */
    public boolean isFileExists(File source) {
        String mydestDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        File destDir = new File(mydestDir + "MyStatuses" + File.separator);
        if (!destDir.exists())
            destDir.mkdir();

        File copyFile = new File(mydestDir + "MyStatuses" + File.separator + source.getName());
        return copyFile.exists();
    }

    /**
     * Works like a move. The whole source is copied through channels that the finally block always
     * closes, the media scanner is told about the new file, and only then is the source deleted. A
     * missing source returns before any of that, so nothing is deleted.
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
            context.sendBroadcast(mediaScannerIntent);
        } else {
            Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
            context.sendBroadcast(intent);
        }

        // Runs only after a copy that did not throw, so an IOException keeps the original file.
        deleteFile(sourceFile);
    }

    /**
     * A missing file only shows "File Not Found". Otherwise it deletes the file and tells the
     * media scanner, per file on API 19 and above and through ACTION_MEDIA_MOUNTED on older
     * releases.
     */
    public void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
            //Tell Android OS To Scan For Files Again
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(file);
                mediaScannerIntent.setData(contentUri);
                context.sendBroadcast(mediaScannerIntent);
            } else {
                Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
                context.sendBroadcast(intent);
            }
        } else {
            Toast.makeText(context, "File Not Found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Yes deletes the file and removes the row at position, even if the file was already gone. No
     * leaves both as they are.
     */
    public void displayDialog(
            final int position, final File file) {
        AlertDialog.Builder alertDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(context);
        }
        alertDialog.setTitle("Delete Status")
                .setMessage("Are you sure you want to delete this Status?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFile(file);
                        imagesMList.remove(position);
                        notifyItemRemoved(position);
                        // Rebinds the rows after the removed one, so they get their new positions.
                        notifyItemRangeChanged(position,imagesMList.size());
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setIcon(R.drawable.ic_delete).show();
    }

}
