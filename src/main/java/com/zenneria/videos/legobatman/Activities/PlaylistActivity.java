/*
 * Lists the videos of one YouTube playlist page by page and filters them by title. loadData builds
 * a playlistItems URL from the stored "api_url" (the googleapis host by default), the playlist id
 * and the API key. The first page may instead come from JSON stored under "sjson". parseJson
 * records the next page token and gives the items to displayItem, which appends one ItemVideo per
 * entry and, when a token exists, a LoadMoreButton that fetches the next page. ConnectView shows
 * the progress, failure and not-found states. Its retry runs loadData again, and its close action
 * makes every row visible once more.
 */
package com.zenneria.videos.legobatman.Activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BaseJsonHttpResponseHandler;
import com.zenneria.videos.legobatman.Object.ConnectView;
import com.zenneria.videos.legobatman.Object.ItemVideo;
import com.zenneria.videos.legobatman.Object.LoadMoreButton;
import com.zenneria.videos.legobatman.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistActivity extends AppCompatActivity {

    private SearchView searchView;
    private Toolbar toolbar;
    /**
     * Holds the ItemVideo rows in page order. While more pages remain, the last child is a
     * LoadMoreButton.
     */
    private LinearLayout lvPlaylist;
    private ConnectView connectView;
    /**
     * This is an empty string, not null, when a response has no token, because optString returns
     * "" for a missing key.
     */
    private String nextPageToken;
    private String prevPageToken;
    private JSONObject pageInfo, totalResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title);
        toolbar.setPadding(20, 0, 0, 0);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        // The search bar stays hidden until the search menu item shows it.
        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Counts the matches so that a search with no hits can show the not-found state.
                int videoFound = 0;
                for (int i = 0; i < lvPlaylist.getChildCount(); i++) {
                    // A child that is not an ItemVideo, such as the LoadMoreButton, throws on the
                    // cast and is simply hidden while the filter is on.
                    try {
                        ItemVideo itemVideo = (ItemVideo) lvPlaylist.getChildAt(i);
                        // The match ignores case. For example, the query "bat" becomes "BAT",
                        // which is found in "LEGO BATMAN TRAILER".
                        if (itemVideo.getTitle().toUpperCase().contains(query.toUpperCase())) {
                            videoFound++;
                            itemVideo.setVisibility(View.VISIBLE);
                        } else {
                            itemVideo.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        lvPlaylist.getChildAt(i).setVisibility(View.GONE);
                    }

                }

                if (videoFound == 0) {
                    connectView.onNotFound();
                }
                // Returning false lets the SearchView carry out its default submit handling as
                // well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning true stops the SearchView from running its default clear-and-collapse
                // behaviour, because cancelSearch handles the close.
                cancelSearch();
                return true;
            }
        });
        lvPlaylist = (LinearLayout) findViewById(R.id.lvPlaylist);
        connectView = (ConnectView) findViewById(R.id.connectView);
        // Retry from the failure screen reloads the first page.
        connectView.setRunTry(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        });
        // The close action of the not-found screen shows all rows again and hides the search bar.
        // ConnectView then hides itself.
        connectView.setRunBack(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < lvPlaylist.getChildCount(); i++) {
                    lvPlaylist.getChildAt(i).setVisibility(View.VISIBLE);
                }
                searchView.setVisibility(View.GONE);
            }
        });

        loadData();

    }

    /**
     * Undoes a search filter. The LoadMoreButton becomes visible again too, because it is a child
     * of lvPlaylist.
     */
    private void cancelSearch() {
        for (int i = 0; i < lvPlaylist.getChildCount(); i++) {
            lvPlaylist.getChildAt(i).setVisibility(View.VISIBLE);
        }
        searchView.setVisibility(View.GONE);
        connectView.setVisibility(View.GONE);
    }

    /**
     * Appends one page of items. A null or empty array adds nothing, not even a load-more button.
     * It depends on parseJson having already stored this page's nextPageToken.
     */
    private void displayItem(JSONArray jsonArray) {

        if (jsonArray != null && jsonArray.length() != 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject snippet = jsonArray.getJSONObject(i).getJSONObject("snippet");
                    // A JSONException, which comes from an entry that is not an object or lacks
                    // its snippet, resource id or medium thumbnail (a deleted or private video),
                    // skips only that entry. The rest of the page is still added.
                    String videoId = snippet.getJSONObject("resourceId").optString("videoId");
                    String title = snippet.optString("title");
                    String publishedAt = snippet.optString("publishedAt");
                    // This is the key of the thumbnail size that is read from the "thumbnails"
                    // object.
                    String sizeThumbnail = "medium";
                    String thumbnail_url = snippet.getJSONObject("thumbnails").getJSONObject(sizeThumbnail).optString("url");
                    String chanel = snippet.optString("channelTitle");
                    String description = snippet.optString("description");
                    ItemVideo itemVideo = new ItemVideo(this, videoId, title, publishedAt, thumbnail_url, description);
                    itemVideo.setChanel(chanel);
                    lvPlaylist.addView(itemVideo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            // An empty token marks the last page, so no button is added after it.
            if (nextPageToken != null && !nextPageToken.isEmpty()) {
                final LoadMoreButton btnLoadmore = new LoadMoreButton(this);
                btnLoadmore.getBtnLoadMore().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The field is read when the button is clicked, not when the button is
                        // created.
                        loadDataNext(nextPageToken, btnLoadmore);
                    }
                });
                lvPlaylist.addView(btnLoadmore);
            }
        } else {
            Log.d("SIP", "return");
        }

    }


    /**
     * Any non-empty string stored under "sjson" is parsed in place of the network call for the
     * first page. Later pages are always fetched with the token it holds.
     */
    private String getDataJson() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_id), MODE_PRIVATE);
        return prefs.getString("sjson", "");
    }

    /**
     * Stores the tokens before calling displayItem, so the load-more decision uses this page's
     * token. If the text is not valid JSON, the exception is only logged: no rows are added and
     * connectView is not updated.
     */
    private void parseJson(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            nextPageToken = jsonObject.optString("nextPageToken");
            prevPageToken = jsonObject.optString("prevPageToken");
            pageInfo = jsonObject.optJSONObject("pageInfo");
            totalResults = pageInfo.optJSONObject("totalResults");
            JSONArray jsonArray = jsonObject.optJSONArray("items");
            displayItem(jsonArray);
            // This hides the status overlay after a page parsed from the stored JSON, which never
            // passes through the HTTP success handler.
            connectView.onSuccess();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The search item toggles the search bar. On the first tap it opens and focuses the
            // bar.
            case R.id.menu_search:
                if (searchView.getVisibility() == View.GONE) {
                    searchView.setVisibility(View.VISIBLE);
                    searchView.setFocusable(true);
                    searchView.setIconified(false);
                    searchView.requestFocusFromTouch();
                    // This break matters: without it, the visibility check below would see VISIBLE
                    // and hide the bar again straight away.
                    break;
                }
                if (searchView.getVisibility() == View.VISIBLE) {
                    searchView.setVisibility(View.GONE);
                    cancelSearch();
                }
                break;
            // Any other item, including the up arrow, closes the activity.
            default:
                this.finish();
                break;
        }

        return true;
    }

    /**
     * The first request carries no pageToken, so it gets the full-screen progress and may use the
     * stored JSON.
     */
    private void loadData() {
        String url = getSharedPreferences(getString(R.string.app_id), MODE_PRIVATE).getString("api_url", "https://www.googleapis.com") + "/youtube/v3/playlistItems?part=snippet&playlistId=" + getString(R.string.PLAYLIST_ID) + "&key=" + getString(R.string.API_KEY);
        loadData(url, null, null);
    }

    /**
     * Uses the same base URL as the first page. The token is added in loadData(url, pageToken,
     * button).
     */
    private void loadDataNext(String pageToken, LoadMoreButton loadMoreButton) {
        String url = getSharedPreferences(getString(R.string.app_id), MODE_PRIVATE).getString("api_url", "https://www.googleapis.com") + "/youtube/v3/playlistItems?part=snippet&playlistId=" + getString(R.string.PLAYLIST_ID) + "&key=" + getString(R.string.API_KEY);

        loadData(url, pageToken, loadMoreButton);
    }

    private void loadData(String url, String pageToken, final LoadMoreButton loadMoreButton) {
        // A token means a next-page request: the button shows its spinner in place of the
        // full-screen overlay.
        if (pageToken != null) {
            url = url + "&pageToken=" + pageToken;
            if (loadMoreButton != null) {
                loadMoreButton.setOnLoadMore(true);
            }
        } else {
            connectView.onProgress();
        }
        // The API key is masked so it does not end up in the log
        Log.d("SIP", url.replace(getString(R.string.API_KEY), "***"));
        String jsonData = getDataJson();
        // Stored JSON is only used for the first page. Any request with a token always goes to the
        // network.
        if (pageToken == null && jsonData != null && !jsonData.isEmpty()) {
            parseJson(jsonData);
            Log.d("SIP", "preff");
        } else {
            Log.d("SIP", "load api");
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            asyncHttpClient.get(url, new BaseJsonHttpResponseHandler<JSONObject>() {
                @Override
                protected JSONObject parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
                    // With null returned here, the typed response is always null, so the handlers
                    // below work from the raw text.
                    return null;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, JSONObject response) {
                    // Only a 200 status is parsed.
                    if (statusCode == 200) {
                        connectView.onSuccess();
                        parseJson(rawJsonResponse);
                        // The old button is removed after the new page and its own button are
                        // appended. For example, items1, A, items2, B becomes items1, items2, B.
                        if (loadMoreButton != null) {
                            lvPlaylist.removeView(loadMoreButton);
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData, JSONObject errorResponse) {
                    // A failed next page puts retry text on its button, whose click listener still
                    // calls loadDataNext. A failed first page shows the full-screen failure state.
                    if (loadMoreButton != null) {
                        loadMoreButton.onFailure();
                    } else {
                        connectView.onConnectFailed();
                    }


                }
            });
        }


    }


}
