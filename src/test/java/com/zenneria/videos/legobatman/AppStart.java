/*
 * Launches whichever activity the app's launcher intent names and points it at a loopback
 * YouTubeApiStub through the "api_url" preference. It waits until rows appear or a finished
 * failure shows. It then prints the toolbar title, one line per video row, the load-more label, or
 * the error text when no row arrived. The prefs, waitUntil and text helpers are borrowed from
 * PlaylistActivityTest.
 */
package com.zenneria.videos.legobatman;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.zenneria.videos.legobatman.Object.ItemVideo;
import com.zenneria.videos.legobatman.Object.LoadMoreButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import youtube.YouTubeApiStub;

/**
 * Starts the app under Robolectric, its host here, against the stubs/ API stand-in, and prints the
 * first page. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        YouTubeApiStub api = new YouTubeApiStub(YouTubeApiStub.DATA_FILE);
        // Written before the activity is built, so the request it makes on start already goes to
        // this server.
        PlaylistActivityTest.prefs().edit().putString("api_url", api.url()).commit();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class is resolved from the launch intent rather than named, so this follows whatever
        // activity the manifest marks as launcher; setup() runs create, start and resume.
        final Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        final LinearLayout list = (LinearLayout) activity.findViewById(R.id.lvPlaylist);
        // Since && binds tighter than ||, this ends on any row or on a visible error view whose
        // spinner is gone, meaning the request failed; waitUntil fails the run after ten seconds
        // otherwise.
        PlaylistActivityTest.waitUntil(() -> list.getChildCount() > 0
                || activity.findViewById(R.id.connectView).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.myprogress).getVisibility() == View.GONE);
        System.out.println("== " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows and the load-more button share the list, so each child is told apart by type.
            if (row instanceof ItemVideo) {
                System.out.println(PlaylistActivityTest.text(row, R.id.txtTitle) + " | "
                        + PlaylistActivityTest.text(row, R.id.txtPublis) + " | " + PlaylistActivityTest.text(row, R.id.txtChanel));
            } else if (row instanceof LoadMoreButton) {
                System.out.println("[" + ((LoadMoreButton) row).getBtnLoadMore().getText() + "]");
            }
        }
        // An empty list here means the request failed, so the error line is printed instead.
        if (list.getChildCount() == 0) {
            System.out.println(PlaylistActivityTest.text(activity.findViewById(R.id.connectView), R.id.txtConProblem));
        }
        api.stop();
    }
}
