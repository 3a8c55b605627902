/*
 * Robolectric tests of the playlist screen, the cover page and the player, run against a fresh
 * YouTubeApiStub per test. Each test stores the stub's URL under "api_url" before any activity is
 * built. Swapping that preference to deadUrl() makes later requests fail, and storing a page under
 * "sjson" makes the activity show it without asking. Network and image callbacks only arrive while
 * waitUntil pumps the main looper. The static helpers are shared with AppStart.
 */
package com.zenneria.videos.legobatman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenneria.videos.legobatman.Activities.CoverPageActivity;
import com.zenneria.videos.legobatman.Activities.PlaylistActivity;
import com.zenneria.videos.legobatman.Activities.VideoPlayerActivity;
import com.zenneria.videos.legobatman.Object.ItemVideo;
import com.zenneria.videos.legobatman.Object.LoadMoreButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import youtube.YouTubeApiStub;

@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {
    private YouTubeApiStub api;

    @Before
    public void startApi() throws Exception {
        api = new YouTubeApiStub(YouTubeApiStub.DATA_FILE);
        prefs().edit().putString("api_url", api.url()).commit();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /**
     * The file name comes from R.string.app_id; the tests only work if the app reads the same
     * file, which switching "api_url" mid-test shows it does.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getString(R.string.app_id), Context.MODE_PRIVATE);
    }

    /** Runs the main looper, where the HTTP and image callbacks arrive, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Each pass advances the main looper by 10 ms of virtual time and also sleeps 10 ms of
        // real time, so background HTTP threads can finish. The final assert makes a timeout fail
        // the test instead of returning quietly.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Keeps only ItemVideo children, so the trailing load-more button never counts toward row
     * totals.
     */
    static List<ItemVideo> rows(Activity activity) {
        LinearLayout list = activity.findViewById(R.id.lvPlaylist);
        List<ItemVideo> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof ItemVideo) {
                rows.add((ItemVideo) list.getChildAt(i));
            }
        }
        return rows;
    }

    /**
     * Gives null when the list is empty, because getChildAt(-1) returns null, or when the last
     * child is a row.
     */
    static LoadMoreButton lastLoadMore(Activity activity) {
        LinearLayout list = activity.findViewById(R.id.lvPlaylist);
        View last = list.getChildAt(list.getChildCount() - 1);
        return last instanceof LoadMoreButton ? (LoadMoreButton) last : null;
    }

    /**
     * The view must exist under parent and be a TextView, otherwise this throws.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Binds a free ephemeral port and closes it on return, so connections to the URL are refused
     * and the app's request fails fast.
     */
    static String deadUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /**
     * Five rows is the stub's page size, so this waits for exactly the first page.
     */
    private PlaylistActivity firstPage() throws InterruptedException {
        final PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        waitUntil(() -> rows(activity).size() == 5);
        return activity;
    }

    /**
     * The activity shows a page stored under "sjson" on creation, with no waiting.
     */
    private PlaylistActivity storedPage(String json) {
        prefs().edit().putString("sjson", json).commit();
        return Robolectric.buildActivity(PlaylistActivity.class).setup().get();
    }

    private static String item(String title) {
        return "{\"snippet\":{\"title\":\"" + title + "\",\"publishedAt\":\"2017\",\"channelTitle\":\"C\",\"description\":\"D\","
                + "\"thumbnails\":{\"medium\":{\"url\":\"http://127.0.0.1:9/t.png\"}},\"resourceId\":{\"videoId\":\"v\"}}}";
    }

    /**
     * The load-more button is expected because the stub's playlist holds more than five videos, so
     * the first page carries a nextPageToken.
     */
    @Test
    public void firstPageShowsRowsAndLoadMore() throws Exception {
        PlaylistActivity activity = firstPage();
        assertEquals(activity.getString(R.string.title), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        ItemVideo first = rows(activity).get(0);
        assertEquals("Batman Builds the Batmobile", text(first, R.id.txtTitle));
        // The date is shown as the raw publishedAt string, unformatted.
        assertEquals("2017-01-05T10:00:00.000Z", text(first, R.id.txtPublis));
        assertEquals("Brick Films", text(first, R.id.txtChanel));
        assertEquals("Batgirl Saves the Day", rows(activity).get(4).getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.connectView).getVisibility());
        assertTrue(lastLoadMore(activity) != null);
    }

    @Test
    public void storedPageIsShownWithoutRequest() throws Exception {
        // With a dead URL, any request would surface the error view, so a hidden error view after
        // idling proves none was sent.
        prefs().edit().putString("api_url", deadUrl()).commit();
        PlaylistActivity activity = storedPage("{\"pageInfo\":{},\"items\":[" + item("One") + "," + item("Two") + "]}");
        assertEquals(2, rows(activity).size());
        assertEquals("Two", rows(activity).get(1).getTitle());
        // The stored page has no nextPageToken, so no load-more button follows the rows.
        assertNull(lastLoadMore(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.connectView).getVisibility());
    }

    /**
     * A non-object item and one missing publishedAt, channelTitle and a medium thumbnail are both
     * dropped, leaving only "Kept". A page with a token but no items adds neither rows nor a
     * load-more button.
     */
    @Test
    public void pageRulesSkipBrokenItemsAndEmptyPages() {
        PlaylistActivity activity = storedPage("{\"pageInfo\":{},\"items\":[\"not an item\","
                + "{\"snippet\":{\"title\":\"Deleted video\",\"thumbnails\":{},\"resourceId\":{\"videoId\":\"x\"}}}," + item("Kept") + "]}");
        assertEquals(1, rows(activity).size());
        assertEquals("Kept", rows(activity).get(0).getTitle());
        activity = storedPage("{\"nextPageToken\":\"PAGE5\",\"pageInfo\":{},\"items\":[]}");
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.lvPlaylist)).getChildCount());
    }

    @Test
    public void failedFirstPageRetriesOnTap() throws Exception {
        prefs().edit().putString("api_url", deadUrl()).commit();
        final PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        final View connectView = activity.findViewById(R.id.connectView);
        // The retry area only becomes visible once the failed request has been handled.
        waitUntil(() -> connectView.findViewById(R.id.relTapRetry).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.connect_problem), text(connectView, R.id.txtConProblem));
        assertEquals(activity.getString(R.string.tap_retry), text(connectView, R.id.txtTap));

        prefs().edit().putString("api_url", api.url()).commit();
        connectView.findViewById(R.id.relTapRetry).performClick();
        // A tap shows the spinner at once, before the new request completes.
        assertEquals(View.VISIBLE, connectView.findViewById(R.id.myprogress).getVisibility());
        waitUntil(() -> rows(activity).size() == 5);
        assertEquals(View.GONE, connectView.getVisibility());
    }

    /**
     * The failed tap restores the button with both messages joined by a newline. The next tap with
     * a live URL fetches offset 5; seven videos give two more rows, seven in all. Because 5 + 5 >=
     * 7, no nextPageToken comes back, so the old button is removed and none is added.
     */
    @Test
    public void loadMoreAppendsNextPageAndRetriesAfterFailure() throws Exception {
        final PlaylistActivity activity = firstPage();
        final LoadMoreButton button = lastLoadMore(activity);
        prefs().edit().putString("api_url", deadUrl()).commit();
        button.getBtnLoadMore().performClick();
        assertEquals(View.VISIBLE, button.findViewById(R.id.progressLoadMore).getVisibility());
        waitUntil(() -> button.getBtnLoadMore().getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.connect_problem) + "\n" + activity.getString(R.string.tap_retry),
                button.getBtnLoadMore().getText().toString());

        prefs().edit().putString("api_url", api.url()).commit();
        button.getBtnLoadMore().performClick();
        waitUntil(() -> rows(activity).size() == 7);
        assertEquals("Phantom Zone Escape", rows(activity).get(6).getTitle());
        assertNull(button.getParent());
        assertNull(lastLoadMore(activity));
    }

    /**
     * Matching ignores case, since "JOKER" keeps the "Joker" rows, and hides the load-more button.
     * A query with no match reuses the error view with notfound and close texts, and tapping it
     * ends the search.
     */
    @Test
    public void searchFiltersRowsByTitle() throws Exception {
        PlaylistActivity activity = firstPage();
        SearchView searchView = (SearchView) activity.findViewById(R.id.searchView);
        View connectView = activity.findViewById(R.id.connectView);
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        assertEquals(View.VISIBLE, searchView.getVisibility());
        searchView.setQuery("JOKER", true);
        for (ItemVideo row : rows(activity)) {
            assertEquals(row.getTitle(), row.getTitle().contains("Joker") ? View.VISIBLE : View.GONE, row.getVisibility());
        }
        assertEquals(View.GONE, lastLoadMore(activity).getVisibility());

        searchView.setQuery("penguin", true);
        assertEquals(View.VISIBLE, connectView.getVisibility());
        assertEquals(activity.getString(R.string.notfound), text(connectView, R.id.txtConProblem));
        assertEquals(activity.getString(R.string.close), text(connectView, R.id.txtTap));
        connectView.findViewById(R.id.relTapRetry).performClick();
        assertAllShown(activity);

        // Tapping the search item again while searching closes it and shows every row.
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        searchView.setQuery("robin", true);
        shadowOf(activity).clickMenuItem(R.id.menu_search);
        assertAllShown(activity);

        shadowOf(activity).clickMenuItem(R.id.menu_search);
        searchView.setQuery("robin", true);
        // The first tap clears the query and the second closes the search, which also restores all
        // rows.
        searchView.findViewById(R.id.search_close_btn).performClick();
        searchView.findViewById(R.id.search_close_btn).performClick();
        assertAllShown(activity);
    }

    /**
     * Checks every child, the load-more button included, so no hidden row or button is left
     * behind.
     */
    private static void assertAllShown(Activity activity) {
        LinearLayout list = activity.findViewById(R.id.lvPlaylist);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.VISIBLE, list.getChildAt(i).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.searchView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.connectView).getVisibility());
    }

    /**
     * Robolectric only records the started intent, so the cover activity is built here from that
     * intent.
     */
    private CoverPageActivity openCoverPage(PlaylistActivity activity, int row) {
        rows(activity).get(row).getImgPlay().performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CoverPageActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CoverPageActivity.class, intent).setup().get();
    }

    @Test
    public void playIconOpensCoverPage() throws Exception {
        // Row 2 is the third video of the first page, whose fields the cover page repeats.
        CoverPageActivity cover = openCoverPage(firstPage(), 2);
        assertEquals("The Joker's Big Plan", ((Toolbar) cover.findViewById(R.id.toolbar)).getTitle());
        View page = cover.getWindow().getDecorView();
        assertEquals("The Joker's Big Plan", text(page, R.id.txtTitle));
        assertEquals("2017-01-19T10:00:00.000Z", text(page, R.id.txtPublis));
        assertEquals("Gotham Toys", text(page, R.id.txtChanel));
        assertEquals("Trouble in Gotham.", text(page, R.id.txtDescription));
        shadowOf(cover).clickMenuItem(android.R.id.home);
        assertTrue(cover.isFinishing());
    }

    @Test
    public void coverPageButtonPlaysVideo() throws Exception {
        // Row 1's video id reaches the player as the "videoId" extra, which becomes the embed URL.
        CoverPageActivity cover = openCoverPage(firstPage(), 1);
        cover.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(cover).getNextStartedActivity();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // The player's only view is its WebView, so it is the first child of the content frame.
        WebView webView = (WebView) ((android.view.ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://www.youtube.com/embed/vid00000002", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Gives -1 until a bitmap has been set, so waits can poll it without a cast failing.
     */
    static int thumbnailWidth(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
    }

    /**
     * The stub makes each thumbnail 100 plus the video's position pixels wide, so 100 for row 0
     * and 103 for row 3 prove each view got its own video's image.
     */
    @Test
    public void thumbnailsShowServedImages() throws Exception {
        PlaylistActivity activity = firstPage();
        final ImageView rowImage = rows(activity).get(0).findViewById(R.id.imgThumbnail);
        waitUntil(() -> thumbnailWidth(rowImage) == 100);
        final ImageView coverImage = (ImageView) openCoverPage(activity, 3).findViewById(R.id.imgThumbnail);
        waitUntil(() -> thumbnailWidth(coverImage) == 103);
    }

    @Test
    public void upArrowClosesPlaylist() throws Exception {
        PlaylistActivity activity = firstPage();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
