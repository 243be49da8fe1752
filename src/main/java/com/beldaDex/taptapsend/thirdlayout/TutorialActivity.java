/*
 * Plays the app's bundled raw video in a VideoView with standard playback controls, starting as
 * soon as the screen opens.
 */
package com.beldaDex.taptapsend.thirdlayout;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.beldaDex.taptapsend.R;

/**
 * Plays the bundled intro video.
 */
public class TutorialActivity extends AppCompatActivity {
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        videoView = findViewById(R.id.videoView);

        // An android.resource URI of the package name plus the numeric raw id, which lets
        // VideoView read the video from the APK.
        String videoUri = "android.resource://" + getPackageName() + "/" + R.raw.intro_video;
        videoView.setVideoURI(Uri.parse(videoUri));
        videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();
        videoView.start();
    }
}
