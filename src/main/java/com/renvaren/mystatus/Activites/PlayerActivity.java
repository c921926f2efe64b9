/*
 * Shows a single server-side status passed in the intent extra "object". Its URL is the base in
 * API.MainUrl followed by the status path. An image is loaded into the ImageView with a progress
 * bar, and any other file type hides the image and plays the URL in a VideoView with media
 * controls.
 */
package com.renvaren.mystatus.Activites;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.renvaren.mystatus.Common.API;
import com.renvaren.mystatus.Common.Global;
import com.renvaren.mystatus.Model.StatusM;
import com.renvaren.mystatus.R;

/**
 * Shows one uploaded status from the server: the image, or the video played. As in the list,
 * every file_type other than "I" is a video.
 */
public class PlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // The extra must be present and must be a StatusM; a missing extra gives null here and
        // fails at the next line.
        StatusM status = (StatusM) getIntent().getSerializableExtra("object");
        setTitle(status.status_name);
        String url = API.MainUrl + status.status_path;
        ImageView imageView = findViewById(R.id.status_imageView);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        // The match is exact and case-sensitive, so "i" takes the video branch, and a null
        // file_type throws here.
        if (status.file_type.equals("I")) {
            Global.LoadImageView(url, imageView, this, progressBar);
        } else {
            imageView.setVisibility(View.GONE);
            VideoView videoView = findViewById(R.id.videoView);
            videoView.setVisibility(View.VISIBLE);
            videoView.setMediaController(new MediaController(this));
            videoView.setVideoURI(Uri.parse(url));
            // start() may be called before the video is prepared; VideoView begins playback once
            // preparation finishes.
            videoView.start();
        }
    }
}
