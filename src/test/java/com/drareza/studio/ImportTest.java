/*
 * Drives MainActivity's JavaScript bridge the way its page would. Each request goes in through the
 * "studio" interface's post(action, id, json). The answer is read back from the last script the
 * app's own WebView evaluated, an onStudioReply(id, json) call. A second WebView inside a hidden
 * layer shows the note site, and the tests finish its page scripts by handing results to its last
 * evaluation callback. A local HTTP server plus a JVM-wide https handler serve image downloads
 * without any network. The tests cover sign-in, capture, saving into the media store, references,
 * link upgrades and the refusal states.
 */
package com.drareza.studio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * A well-formed https note link; captureRefusesBadLinksAndSignedOutUsers shows that the http
     * form of the same path is refused.
     */
    private static final String NOTE = "https://www.xiaohongshu.com/explore/0123456789abcdef01234567";
    /**
     * Its /photo/ path is answered by the local server with IMAGE, so a save of this URL must
     * store exactly those bytes.
     */
    private static final String PHOTO = "https://sns-img.xhscdn.com/photo/1.png";
    /**
     * The body served for every /photo/ request; capturedPhotosAreSavedIntoPictures compares the
     * stored file with it byte for byte.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
    /**
     * Static, so the server and the stream handler factory are set up once per JVM.
     * URL.setURLStreamHandlerFactory may only be called once, and a second call throws an Error.
     */
    private static int port;

    /**
     * A new instance per test, because JUnit creates a fresh test object for each test method.
     */
    private MainActivity activity;
    /**
     * The app's own WebView, first child of the activity's frame; bridge replies are read from its
     * evaluated scripts.
     */
    private ShadowWebView page;
    /**
     * The site WebView, second child of siteLayer; its load calls and script callbacks stand in
     * for the real site.
     */
    private ShadowWebView site;
    /**
     * Shown while the site is open and hidden after sign-in; the tests assert its visibility.
     */
    private View siteLayer;
    /**
     * Source of the unique "q1", "q2", ... request ids. It starts from zero in each test.
     */
    private int requests;

    /**
     * The image CDN can't be reached here: a local HTTP server serves its paths, and https URLs
     * in this test JVM are routed to it.
     */
    @Before
    public void start() throws IOException {
        // Only the first test in the JVM sees port 0; later tests reuse the running server and the
        // installed handler.
        if (port == 0) {
            // Port 0 lets the OS choose a free ephemeral port, which is read back after start.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/photo/", exchange -> {
                exchange.getResponseHeaders().add("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, IMAGE.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(IMAGE);
                }
            });
            // Encodes a fresh 400x300 all-black RGB image on each request.
            // referencesAreAllOrNothing relies on this image being accepted as a reference while
            // PHOTO is refused.
            server.createContext("/large/", exchange -> {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
                exchange.getResponseHeaders().add("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, png.size());
                try (OutputStream body = exchange.getResponseBody()) {
                    png.writeTo(body);
                }
            });
            server.start();
            port = server.getAddress().getPort();
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                }
            });
        }
        // setup() runs the activity through create, start and resume, so the bridge and both
        // WebViews exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        // In the frame, child 0 is the page WebView and child 1 is the site layer. Inside the
        // layer, child 0 is a group whose second child ends sign-in, and child 1 is the site
        // WebView.
        ViewGroup frame = (ViewGroup) root.getChildAt(0);
        page = shadowOf((WebView) frame.getChildAt(0));
        siteLayer = frame.getChildAt(1);
        site = shadowOf((WebView) ((ViewGroup) siteLayer).getChildAt(1));
        // Completes the site WebView's initial page load, so its client callbacks have run before
        // a test drives it.
        site.performSuccessfulPageLoadClientCallbacks();
    }

    /**
     * Sends one bridge request, then polls up to 200 times, 25 ms apart, which is about five
     * seconds. Each poll idles the main looper, so posted work and results handed back to it run.
     * Only the last evaluated script is checked, so a reply must still be the latest evaluation
     * when a poll looks. The method returns null if no reply arrives, and the caller's getString
     * then fails the test with a NullPointerException.
     */
    private JSONObject ask(String action, JSONObject data) throws Exception {
        // Pre-increment, so the first request of a test is "q1".
        String id = "q" + (++requests);
        ((MainActivity) page.getJavascriptInterface("studio")).post(action, id, data.toString());
        // JSONObject.quote wraps the id in double quotes, matching how the reply call is written.
        String prefix = "onStudioReply(" + JSONObject.quote(id) + ",";
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String reply = page.getLastEvaluatedJavascript();
            if (reply != null && reply.startsWith(prefix)) {
                // Strips the prefix and the closing parenthesis:
                // onStudioReply("q3",{"state":"saved"}) yields {"state":"saved"}.
                return new JSONObject(reply.substring(prefix.length(), reply.length() - 1));
            }
            Thread.sleep(25);
        }
        return null;
    }

    /**
     * Runs the sign-in flow. The login request opens the layer on the explore page, and a session
     * cookie is set as a real login would leave it. The click triggers a page check, whose script
     * result is answered with {"state":"page"}. It does not use ask, because the signed_in reply
     * only comes after that click.
     */
    private void signIn() throws Exception {
        String id = "q" + (++requests);
        ((MainActivity) page.getJavascriptInterface("studio")).post("xhsLogin", id, "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.xiaohongshu.com/explore", site.getLastLoadedUrl());
        assertEquals(View.VISIBLE, siteLayer.getVisibility());
        // Until this cookie exists, xhsStatus answers signed_out, as the first test checks.
        CookieManager.getInstance().setCookie("https://www.xiaohongshu.com", "web_session=session-1");
        ((ViewGroup) ((ViewGroup) siteLayer).getChildAt(0)).getChildAt(1).performClick();
        // Answers the script that the click made the site WebView evaluate.
        site.getLastEvaluatedJavascriptCallback().onReceiveValue("{\"state\":\"page\"}");
        assertTrue(page.getLastEvaluatedJavascript().contains("\"signed_in\""));
        assertEquals(View.GONE, siteLayer.getVisibility());
    }

    /** Captures the note, with the extractor finding these photos; returns the reply. */
    private JSONObject capture(JSONArray photos) throws Exception {
        ((MainActivity) page.getJavascriptInterface("studio")).post("xhsCapture", "q" + (++requests),
                new JSONObject().put("url", NOTE).toString());
        // Idling lets the capture request load NOTE into the site WebView before the extractor's
        // result is handed back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NOTE, site.getLastLoadedUrl());
        site.getLastEvaluatedJavascriptCallback().onReceiveValue(
                new JSONObject().put("state", "captured").put("photos", photos).toString());
        String reply = page.getLastEvaluatedJavascript();
        // Cutting at the first comma works because the ids "qN" never contain one.
        return new JSONObject(reply.substring(reply.indexOf(',') + 1, reply.length() - 1));
    }

    @Test
    public void capturedPhotosAreSavedIntoPictures() throws Exception {
        assertEquals("signed_out", ask("xhsStatus", new JSONObject()).getString("state"));
        signIn();
        assertEquals("signed_in", ask("xhsStatus", new JSONObject()).getString("state"));

        // The list holds a foreign host and a duplicate; the reply keeps a single PHOTO.
        JSONObject album = capture(new JSONArray().put(PHOTO).put("https://evil.example/1.png").put(PHOTO));
        assertEquals(new JSONArray().put(PHOTO).toString(), album.getJSONArray("photos").toString());

        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // The first media insert is expected at EXTERNAL_CONTENT_URI/1, so the bytes written there
        // are collected in stored.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), stored);
        JSONObject saved = ask("xhsSave", new JSONObject().put("photos", new JSONArray().put(PHOTO)));
        assertEquals("saved", saved.getString("state"));
        assertEquals(PHOTO, saved.getJSONArray("photos").getString(0));
        assertArrayEquals(IMAGE, stored.toByteArray());
        // The first insert's values must carry the served MIME type, a generated .png display name
        // and the Pictures folder.
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertTrue(values.getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("drareza-xhs-.+\\.png"));
        assertEquals("Pictures", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));

        // Only photos of the last capture may be saved.
        JSONArray foreign = new JSONArray().put("https://sns-img.xhscdn.com/photo/2.png");
        // Same host and path shape, but never captured, so the save is refused.
        assertEquals("invalid", ask("xhsSave", new JSONObject().put("photos", foreign)).getString("state"));
    }

    @Test
    public void referencesAreAllOrNothing() throws Exception {
        signIn();
        String large = "https://sns-img.xhscdn.com/large/1.png";
        // Both photos come from the last capture, so either may be asked for as a reference.
        capture(new JSONArray().put(large).put(PHOTO));

        JSONObject ready = ask("xhsReferences", new JSONObject().put("photos", new JSONArray().put(large)));
        assertEquals("ready", ready.getString("state"));
        // The reference comes back as a JPEG data URL even though the server sent a PNG.
        assertTrue(ready.getJSONArray("references").getString(0).startsWith("data:image/jpeg;base64,/9j/"));
        // The small photo can't be a reference, so the whole request fails.
        JSONObject both = new JSONObject().put("photos", new JSONArray().put(large).put(PHOTO));
        // The reply is "unreadable" rather than "ready" with one entry, so one bad photo fails the
        // whole request.
        assertEquals("unreadable", ask("xhsReferences", both).getString("state"));
    }

    @Test
    public void eachSignInUpgradesTheSiteHttpLinksAgain() throws Exception {
        WebView view = (WebView) ((ViewGroup) siteLayer).getChildAt(1);
        // Answers every method with the same http Uri; only getUrl is expected to matter.
        WebResourceRequest link = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> Uri.parse("http://www.xiaohongshu.com/user/profile"));
        // The second round checks that signing in again still upgrades links.
        for (int round = 0; round < 2; round++) {
            ((MainActivity) page.getJavascriptInterface("studio")).post("xhsLogin", "q" + (++requests), "{}");
            shadowOf(Looper.getMainLooper()).idle();
            // The returned boolean is ignored; what counts is that the site WebView then loads the
            // https form.
            site.getWebViewClient().shouldOverrideUrlLoading(view, link);
            assertEquals("https://www.xiaohongshu.com/user/profile", site.getLastLoadedUrl());
            // Backs out of the site before the next round's login request.
            activity.onBackPressed();
        }
    }

    @Test
    public void captureRefusesBadLinksAndSignedOutUsers() throws Exception {
        JSONObject empty = new JSONObject().put("url", "");
        // An empty link while signed out is answered signed_out, so the sign-in check comes before
        // link validation.
        assertEquals("signed_out", ask("xhsCapture", empty).getString("state"));
        signIn();
        assertEquals("invalid", ask("xhsCapture", empty).getString("state"));
        // An http link is refused even though its path matches a valid note.
        assertEquals("invalid", ask("xhsCapture", new JSONObject().put("url", "http://www.xiaohongshu.com/explore/0123456789abcdef01234567")).getString("state"));
        // With no capture since sign-in, no photo may be saved.
        assertEquals("invalid", ask("xhsSave", new JSONObject().put("photos", new JSONArray().put(PHOTO))).getString("state"));
        // An action the bridge does not know still gets an "invalid" reply rather than no reply.
        assertEquals("invalid", ask("xhsUnknown", new JSONObject()).getString("state"));
    }
}
