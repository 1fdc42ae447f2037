/*
 * Home screen with four buttons, each of which starts a duplicate scan for one kind of file. A
 * click passes a title, a number and three file extensions to Scan. Scan stores them in
 * Apphelper's static fields and then starts ScanningActivity with an Intent that carries no
 * extras. The choice is therefore left only in that shared static state.
 */
package com.obmetra.globle.duplicatefileremover;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Start screen: each choice sets the file kind in Apphelper and opens ScanningActivity.
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        findViewById(R.id.images).setOnClickListener(this);
        findViewById(R.id.videos).setOnClickListener(this);
        findViewById(R.id.audio).setOnClickListener(this);
        findViewById(R.id.documents).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the four registered button ids have a case, so a click from any other view does
        // nothing.
        switch (v.getId()) {
            case R.id.images:
                Scan("Image", 1, "jpg", "png", "jpeg");
                break;
            case R.id.videos:
                Scan("Video", 2, "mp4", "3gp", "mkv");
                break;
            case R.id.audio:
                Scan("Audio", 3, "mp3", "wav", "m4a");
                break;
            case R.id.documents:
                Scan("Document", 4, "pdf", "doc", "txt");
                break;
        }
    }

    /**
     * The five fields are written before startActivity, so the new screen is started only after
     * the kind has been chosen; the next choice overwrites them.
     */
    private void Scan(String titlename, int img, String filetype1, String filetype2, String filetype3) {
        Apphelper.titlename = titlename;
        Apphelper.img = img;
        Apphelper.filetype1 = filetype1;
        Apphelper.filetype2 = filetype2;
        Apphelper.filetype3 = filetype3;
        startActivity(new Intent(HomeActivity.this, ScanningActivity.class));
    }
}
