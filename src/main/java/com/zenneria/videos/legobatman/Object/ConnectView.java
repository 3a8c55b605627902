/*
 * An overlay with four states: loading, connection failure with retry, nothing found with close,
 * and hidden after success. Callers give it two Runnables, runTry for retry and runBack for close,
 * and call one state method per outcome. Every constructor inflates the layout and binds the child
 * views, so the state methods work as soon as the view exists.
 */
package com.zenneria.videos.legobatman.Object;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenneria.videos.legobatman.R;

public class ConnectView extends RelativeLayout {
    private TextView txtConProblem, txtTap;
    private RelativeLayout relTapRetry;
    private ProgressBar myprogress;
    private Runnable runTry;
    private Runnable runBack;
    /**
     * Refers to this same view, so the anonymous listeners below can name it.
     */
    ConnectView connectView = this;


    public void onConnectFailed() {
        connectView.setVisibility(VISIBLE);
        myprogress.setVisibility(GONE);
        txtConProblem.setText(R.string.connect_problem);
        txtTap.setText(R.string.tap_retry);
        relTapRetry.setVisibility(VISIBLE);
        // Each call replaces the listener, so the tap area only ever runs the action of the state
        // it currently shows.
        relTapRetry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does nothing until runTry is set. When it is set, the runnable runs first
                // and then the loading state is shown.
                if (runTry != null) {
                    runTry.run();
                    onProgress();
                }
            }
        });
    }

    public void onNotFound() {
        connectView.setVisibility(VISIBLE);
        myprogress.setVisibility(GONE);
        txtConProblem.setText(R.string.notfound);
        txtTap.setText(R.string.close);
        relTapRetry.setVisibility(VISIBLE);
        relTapRetry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (runBack != null) {
                    runBack.run();
                }
                // The overlay hides itself even when no runBack was set.
                connectView.setVisibility(GONE);
            }
        });
    }

    /**
     * Shows the spinner and hides the tap area. The message texts stay as they were but are not
     * visible.
     */
    public void onProgress() {
        connectView.setVisibility(VISIBLE);
        myprogress.setVisibility(VISIBLE);
        relTapRetry.setVisibility(GONE);
    }

    public void onSuccess() {
        connectView.setVisibility(GONE);
    }


    public void setRunTry(Runnable runTry) {
        this.runTry = runTry;
    }

    public void setRunBack(Runnable runBack) {
        this.runBack = runBack;
    }

    public ConnectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConnectView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context);
    }

    public ConnectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public ConnectView(Context context) {
        super(context);
        inflate(context);
    }


    /**
     * The layout is inflated with this view as its parent, so the child lookups that follow search
     * inside it.
     */
    private void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_connect_view, this);
        txtConProblem = (TextView) findViewById(R.id.txtConProblem);
        txtTap = (TextView) findViewById(R.id.txtTap);
        relTapRetry = (RelativeLayout) findViewById(R.id.relTapRetry);
        myprogress = (ProgressBar) findViewById(R.id.myprogress);
    }


}
