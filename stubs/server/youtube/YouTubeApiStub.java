// Stand-in for the YouTube Data API's playlistItems endpoint, which can't be reached here: an HTTP
// server on loopback that pages the playlists of a data file (playlist.json beside this file) and
// serves each video's thumbnail as a placeholder PNG, 100 + the video's position pixels wide.
package youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class YouTubeApiStub {
    public static final String DATA_FILE = "stubs/server/youtube/playlist.json";
    /** The API's default maxResults. */
    static final int PAGE_SIZE = 5;

    private final JSONObject playlists;
    private final HttpServer server;

    public YouTubeApiStub(String dataFile) throws IOException, JSONException {
        playlists = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/youtube/v3/playlistItems", this::playlistItems);
        server.createContext("/vi/", this::thumbnail);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Only key, playlistId and pageToken are read; maxResults and part are ignored, so every page
     * holds up to five items, whereas the real API honours maxResults up to 50 and requires part.
     */
    private void playlistItems(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String key = query.get("key");
        JSONArray videos = playlists.optJSONArray(query.get("playlistId"));
        String pageToken = query.get("pageToken");
        int start = pageToken == null ? 0 : -1;
        for (int s = PAGE_SIZE; videos != null && s < videos.length(); s += PAGE_SIZE) {
            if (pageTokenAt(s).equals(pageToken)) {
                start = s;
            }
        }
        try {
            // Any non-empty key is accepted, while the real API rejects keys it does not
            // recognise.
            if (key == null || key.isEmpty()) {
                error(exchange, 403, "The request is missing a valid API key.");
            } else if (videos == null) {
                error(exchange, 404, "The playlist identified with the request's playlistId parameter cannot be found.");
            } else if (start < 0) {
                error(exchange, 400, "The request specifies an invalid page token.");
            } else {
                JSONArray items = new JSONArray();
                for (int i = start; i < Math.min(start + PAGE_SIZE, videos.length()); i++) {
                    JSONObject video = videos.getJSONObject(i);
                    JSONObject snippet = new JSONObject()
                            .put("publishedAt", video.getString("publishedAt"))
                            .put("title", video.getString("title"))
                            .put("description", video.getString("description"))
                            .put("channelTitle", video.getString("channelTitle"))
                            .put("thumbnails", new JSONObject().put("medium", new JSONObject()
                                    .put("url", url() + "/vi/" + video.getString("videoId") + "/mqdefault.png")))
                            .put("resourceId", new JSONObject().put("videoId", video.getString("videoId")));
                    items.put(new JSONObject().put("snippet", snippet));
                }
                JSONObject page = new JSONObject();
                if (start + PAGE_SIZE < videos.length()) {
                    page.put("nextPageToken", pageTokenAt(start + PAGE_SIZE));
                }
                if (start > 0) {
                    page.put("prevPageToken", pageTokenAt(start - PAGE_SIZE));
                }
                page.put("pageInfo", new JSONObject().put("totalResults", videos.length()).put("resultsPerPage", PAGE_SIZE));
                page.put("items", items);
                send(exchange, 200, "application/json; charset=UTF-8", page.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            error(exchange, 500, e.getMessage());
        }
    }

    /**
     * Tokens are readable offsets such as "PAGE5", where the real API issues opaque strings.
     */
    private static String pageTokenAt(int start) {
        return "PAGE" + start;
    }

    private void thumbnail(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String videoId = parts.length > 2 ? parts[2] : "";
        for (java.util.Iterator<String> ids = playlists.keys(); ids.hasNext(); ) {
            JSONArray videos = playlists.optJSONArray(ids.next());
            for (int i = 0; i < videos.length(); i++) {
                if (videoId.equals(videos.optJSONObject(i).optString("videoId"))) {
                    // A blank PNG 56 pixels high, unlike the real medium thumbnail, a 320 by 180
                    // JPEG.
                    BufferedImage image = new BufferedImage(100 + i, 56, BufferedImage.TYPE_INT_RGB);
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(image, "png", png);
                    send(exchange, 200, "image/png", png.toByteArray());
                    return;
                }
            }
        }
        error(exchange, 404, "No such video.");
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        String body = "{\"error\":{\"code\":" + status + ",\"message\":" + JSONObject.quote(message) + "}}";
        send(exchange, status, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
