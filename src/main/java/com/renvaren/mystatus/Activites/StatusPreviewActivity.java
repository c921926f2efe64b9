/*
 * Shows a full-screen, swipeable preview of the list that Global.IMAGES_M_LIST holds, opened at
 * the page index passed in the "p" extra. onCreate sets up the window, the layout and the close
 * button, then hands the shared list to a StatusPreviewAdapter. shareFile sends one item through a
 * system chooser. The stream URI comes from FileProvider on API 23 and above, and from UriCompat
 * below that.
 */
package com.renvaren.mystatus.Activites;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.renvaren.mystatus.Adapter.StatusPreviewAdapter;
import com.renvaren.mystatus.Common.Global;
import com.renvaren.mystatus.Common.UriCompat;
import com.renvaren.mystatus.Model.ImagesM;
import com.renvaren.mystatus.R;

import java.util.List;

public class StatusPreviewActivity extends AppCompatActivity {

    /**
     * Refers to the same list object as Global.IMAGES_M_LIST, because the assignment does not copy
     * it.
     */
    private List<ImagesM> imagesMList;
    private ViewPager viewPager;
    private TextView tv_close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android throws if requestWindowFeature is called
        // after content has been added.
        setFullScreen();
        setContentView(R.layout.activity_status_preview);

        // Finds the pager here, so init has to run before the adapter is attached below.
        init();

        // A missing extra gives 0, so the preview then opens on the first page.
        int p = getIntent().getIntExtra("p",0);

        // The list is a static that the opening screen sets. When it is null, the pager gets no
        // adapter and stays empty. Only a toast appears, and the activity stays open.
        if (Global.IMAGES_M_LIST != null){
            imagesMList = Global.IMAGES_M_LIST;
            viewPager.setAdapter(new StatusPreviewAdapter(this,imagesMList));
            // Called after setAdapter, because a pager without an adapter has no pages to move to.
            viewPager.setCurrentItem(p);
        }else {
            Toast.makeText(this, "Please try Again", Toast.LENGTH_SHORT).show();
        }
    }

    private void init() {
        viewPager = findViewById(R.id.viewPager);
        tv_close = findViewById(R.id.tvClose);
        tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void shareFile(ImagesM images) {

        if (images != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                intentShareFile.setType(Global.isVideoFile(images.file.getAbsolutePath()) ? "video/mp4" : "image/*");
                // The authority string must match a FileProvider declared by the app, and
                // getUriForFile throws for a file outside the provider's configured paths.
                intentShareFile.putExtra(Intent.EXTRA_STREAM, FileProvider
                        .getUriForFile(this, "com.renvaren.mystatus.provider", images.file));
                intentShareFile.putExtra(Intent.EXTRA_TEXT, "Shared using  Mestatus - https://play.google.com/store/apps/details?id=com.renvaren.mystatus");
                startActivity(Intent.createChooser(intentShareFile, "Share using"));
            } else {
                Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                intentShareFile.setType(Global.isVideoFile(images.file.getAbsolutePath()) ? "video/mp4" : "image/*");
                // Below API 23 the URI comes from UriCompat, which is also given the intent
                // itself.
                intentShareFile.putExtra(Intent.EXTRA_STREAM, UriCompat.
                        fromFile(getApplicationContext(), images.file, intentShareFile));
                intentShareFile.putExtra(Intent.EXTRA_TEXT, "Shared using  Mestatus - https://play.google.com/store/apps/details?id=com.renvaren.mystatus");
                startActivity(Intent.createChooser(intentShareFile, "Share using"));
            }
        } else {
            Toast.makeText(this, "Please Try Again", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the title bar and sets FLAG_FULLSCREEN, so the preview covers the status bar too.
     */
    private void setFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
