/*
 * A list footer that shows either a button or a spinner in the same place. The caller attaches the
 * click action through getBtnLoadMore, calls setOnLoadMore(true) while a request runs, and calls
 * onFailure to bring back the button with retry text.
 */
package com.zenneria.videos.legobatman.Object;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zenneria.videos.legobatman.R;

public class LoadMoreButton extends RelativeLayout {
    private Button btnLoadMore;
    private ProgressBar progressLoadMore;
    /**
     * Kept so that onFailure can read string resources.
     */
    private Context mContext;

    public Button getBtnLoadMore() {
        return btnLoadMore;
    }

    public LoadMoreButton(Context context) {
        super(context);
        inflate(context);
    }

    public LoadMoreButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public LoadMoreButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }

    /**
     * Passing false restores the button and hides the spinner.
     */
    public void setOnLoadMore(boolean isOnLoadmore) {
        if (isOnLoadmore) {
            progressLoadMore.setVisibility(VISIBLE);
            btnLoadMore.setVisibility(GONE);
        } else {
            progressLoadMore.setVisibility(GONE);
            btnLoadMore.setVisibility(VISIBLE);
        }
    }

    public void onFailure() {
        progressLoadMore.setVisibility(GONE);
        btnLoadMore.setVisibility(VISIBLE);
        // The two strings are joined with a newline, so the message appears on two lines.
        btnLoadMore.setText(mContext.getString(R.string.connect_problem) + "\n" + mContext.getString(R.string.tap_retry));

    }

    private void inflate(Context context) {
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.layout_button_loadmore, this);
        // In the layout editor preview the child lookups are skipped and both view fields stay
        // null.
        if (isInEditMode())
            return;
        progressLoadMore = (ProgressBar) findViewById(R.id.progressLoadMore);
        btnLoadMore = (Button) findViewById(R.id.btnLoadMore);

    }
}
