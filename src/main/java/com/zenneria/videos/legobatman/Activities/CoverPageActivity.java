/*
 * Shows the details of one video that arrive as Intent extras, and starts playback of it. onCreate
 * reads the extras into fields, puts the title on the toolbar, binds the views and then has
 * initValue copy the fields into them. The floating button passes only the videoId on to
 * VideoPlayerActivity, and any options item closes the screen.
 */
package com.zenneria.videos.legobatman.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenneria.videos.legobatman.R;
import com.zenneria.videos.legobatman.Utilities.ImageUtils;

public class CoverPageActivity extends AppCompatActivity {


    private ImageView imgThumbnail;
    private TextView txtTitle, txtPublis, txtChanel, txtDescription;
    private String title, publishedAt, thumbnail_url, description, video_url, chanel, videoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cover_page);
        // These keys must match the ones that ItemVideo's play click puts on the Intent. A key
        // that is absent gives null here.
        videoId = getIntent().getStringExtra("videoId");
        publishedAt = getIntent().getStringExtra("publishedAt");
        title = getIntent().getStringExtra("title");
        thumbnail_url = getIntent().getStringExtra("thumbnail_url");
        description = getIntent().getStringExtra("description");
        video_url = getIntent().getStringExtra("video_url");
        chanel = getIntent().getStringExtra("chanel");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is set before setSupportActionBar so that the action bar starts with it.
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        imgThumbnail = (ImageView) findViewById(R.id.imgThumbnail);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtDescription = (TextView) findViewById(R.id.txtDescription);
        txtPublis = (TextView) findViewById(R.id.txtPublis);
        txtChanel = (TextView) findViewById(R.id.txtChanel);
        // This has to run after every findViewById above, because initValue writes into those view
        // fields.
        initValue();
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CoverPageActivity.this, VideoPlayerActivity.class);
                // Only the id is forwarded. The player needs nothing else from this screen.
                intent.putExtra("videoId", videoId);
                startActivity(intent);
            }
        });
    }

    /**
     * Every item is handled the same way, including the up arrow enabled above, so any selection
     * returns to the previous screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        this.finish();
        return true;
    }

    /**
     * Loads the thumbnail through ImageUtils and fills the four text views from the extras read in
     * onCreate.
     */
    private void initValue() {
        ImageUtils.displayThumbnail(this, thumbnail_url, imgThumbnail);
        txtTitle.setText(title);
        txtPublis.setText(publishedAt);
        txtChanel.setText(chanel);
        txtDescription.setText(description);
    }

}
