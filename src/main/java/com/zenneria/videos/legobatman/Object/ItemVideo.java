/*
 * One playlist row that shows a thumbnail, title, publish date and channel. Tapping the play image
 * opens CoverPageActivity with the row's data. The constructor stores the fields before inflate
 * runs, because inflate writes them into the views. Apart from setChanel, the setters only change
 * fields and not the displayed text. The click listener reads the fields at tap time, so setter
 * changes still reach the detail screen.
 */
package com.zenneria.videos.legobatman.Object;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenneria.videos.legobatman.Activities.CoverPageActivity;
import com.zenneria.videos.legobatman.R;
import com.zenneria.videos.legobatman.Utilities.ImageUtils;

public class ItemVideo extends RelativeLayout {

    private ImageView imgPlay, imgThumbnail;
    private TextView txtTitle, txtPublis, txtChanel;
    private String title, publishedAt, thumbnail_url, description, videoUrl, chanel, videoId;

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }

    public void setPublishedAt(String publishedAt) {
        this.publishedAt = publishedAt;
    }


    public void setDescription(String description) {
        this.description = description;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Unlike the other setters, this one also updates the view. It works only after construction,
     * because txtChanel is bound in inflate.
     */
    public void setChanel(String chanel) {
        this.chanel = chanel;
        txtChanel.setText(chanel);
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public ImageView getImgPlay() {
        return imgPlay;
    }

    /**
     * The channel is not a constructor argument. Callers set it afterwards with setChanel.
     */
    public ItemVideo(Context context, String videoId, String title, String publishedAt, String thumbnail_url, String description) {
        super(context);
        this.videoId = videoId;
        this.publishedAt = publishedAt;
        this.title = title;
        this.thumbnail_url = thumbnail_url;
        this.description = description;
        inflate(context);
    }

    private void inflate(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_item_video_new, this);
        imgPlay = (ImageView) findViewById(R.id.imgPlay);
        imgThumbnail = (ImageView) findViewById(R.id.imgThumbnail);
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtPublis = (TextView) findViewById(R.id.txtPublis);
        txtChanel = (TextView) findViewById(R.id.txtChanel);
        // chanel is still null at this point, so the channel text shown comes from a later
        // setChanel call.
        txtChanel.setText(chanel);
        txtPublis.setText(publishedAt);
        ImageUtils.displayThumbnail(context, thumbnail_url, imgThumbnail);
        txtTitle.setText(title);
        // The listener reads the fields when tapped, not copies made when the row was built.
        imgPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CoverPageActivity.class);
                intent.putExtra("videoId", videoId);
                intent.putExtra("publishedAt", publishedAt);
                intent.putExtra("title", title);
                intent.putExtra("thumbnail_url", thumbnail_url);
                intent.putExtra("description", description);
                intent.putExtra("chanel", chanel);
                intent.putExtra("video_url", "http://www.youtube.com/watch?v="+videoId);
                context.startActivity(intent);
            }
        });
    }
}
