/*
 * Runs a WebView through two flows on the note site: a sign-in flow and a note-capture flow. It
 * then downloads images the user picks from the captured album. handle() takes bridge actions:
 * login and capture set operation and request and load a page, and the page callbacks and
 * toolbar() then run the injected extractor through inspect(). inspect() polls until the page
 * reports captured, verification or signed_out, or until its time limit passes. A generation
 * counter makes callbacks from older loads drop out, and finish/reset end an operation and clear
 * its request id. Photo URLs from a capture are filtered into album; save and references accept
 * only those URLs, fetch them on the executor and post replies back through handler.
 */
package com.drareza.studio;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class XiaohongshuImport {
    private static final String HOME = "https://www.xiaohongshu.com";
    private static final String HOST = "www.xiaohongshu.com";
    private final Context context;
    private final WebView view;
    private final TextView title;
    private final Handler handler;
    private final Executor executor;
    private final SharedPreferences preferences;
    private final Supplier<String> user;
    private final Consumer<Boolean> show;
    private final BiConsumer<String, JSONObject> reply;
    private final OperationLog operationLog;
    /**
     * Script evaluated in the page; its JSON result supplies the "state" string and, on capture,
     * the "photos" array.
     */
    private final String extractor;
    /**
     * Id of the reply owed for the running operation; reset() sets it to null, so a later finish
     * has nothing to answer.
     */
    private String request;
    /**
     * Either "login", "note" or null when idle; active() and selecting() read only this field.
     */
    private String operation;
    /**
     * URL being captured; after a short link resolves, onPageReady replaces it with the note URL
     * it landed on.
     */
    private String target;
    /**
     * Raised by load, toolbar, onPageReady and reset; a script callback or poll holding an older
     * value returns without acting.
     */
    private long generation;
    /**
     * Count of extractor results in the current inspection run, used only in diagnostic text.
     */
    private int attempts;
    private long startedAt;
    /**
     * Last page URL that started an inspection, so repeated ready events for one URL do not
     * restart polling.
     */
    private String inspectionUrl;
    /**
     * Last logged extractor state; diagnostics are recorded only when it changes.
     */
    private String extractionState;
    /**
     * Photo URLs kept by the last setAlbum; save and references reject any URL outside this set.
     */
    private Set<String> album = Collections.emptySet();
    /**
     * User who owned the album when it was set; requests from any other user are answered as
     * invalid.
     */
    private String albumOwner;
    /**
     * https URLs already loaded in place of http navigations during this load, so each is upgraded
     * once; load() and each sign-in empty it.
     */
    private final Set<String> upgraded = new HashSet<>();

    XiaohongshuImport(
            Context context,
            WebView view,
            TextView title,
            Handler handler,
            Executor executor,
            SharedPreferences preferences,
            Supplier<String> user,
            Consumer<Boolean> show,
            BiConsumer<String, JSONObject> reply,
            OperationLog operationLog,
            String extractor) {
        this.context = context;
        this.view = view;
        this.title = title;
        this.handler = handler;
        this.executor = executor;
        this.preferences = preferences;
        this.user = user;
        this.show = show;
        this.reply = reply;
        this.operationLog = operationLog;
        this.extractor = extractor;
    }

    boolean active() {
        return operation != null;
    }

    boolean selecting() {
        return "note".equals(operation);
    }

    static boolean isSite(Uri url) {
        String host = url.getHost();
        return "https".equals(url.getScheme())
                && host != null
                && ("xiaohongshu.com".equals(host) || host.endsWith(".xiaohongshu.com"))
                && url.getUserInfo() == null
                && url.getPort() == -1;
    }

    static boolean isImage(Uri url) {
        String host = url.getHost();
        return "https".equals(url.getScheme())
                && host != null
                && (host.endsWith(".xhscdn.com") || "ci.xiaohongshu.com".equals(host))
                && url.getUserInfo() == null
                && url.getPort() == -1;
    }

    /**
     * The path needs an optional one-letter a/m/o prefix and a 3 to 80 character token, so
     * "/a/AbC123/" matches and "/ab" does not.
     */
    static boolean isShort(Uri url) {
        return "https".equals(url.getScheme())
                && ("xhslink.com".equals(url.getHost()) || "www.xhslink.com".equals(url.getHost())
                        || "xhslink.cn".equals(url.getHost())
                        || "www.xhslink.cn".equals(url.getHost()))
                && url.getUserInfo() == null
                && url.getPort() == -1
                && url.getPath() != null
                && url.getPath().matches("/(?:[amo]/)?[a-zA-Z0-9_-]{3,80}/?");
    }

    private static boolean isDianpingImage(Uri url) {
        String host = url.getHost();
        return "https".equals(url.getScheme())
                && host != null
                && (host.endsWith(".meituan.net") || host.endsWith(".dpfile.com")
                        || host.endsWith(".dianping.com"))
                && url.getUserInfo() == null
                && url.getPort() == -1;
    }

    /**
     * Only the www host counts, with a 24-character hex note id under one of three path prefixes.
     */
    private static boolean isNote(Uri url) {
        return isSite(url)
                && HOST.equals(url.getHost())
                && url.getPath() != null
                && url.getPath().matches("/(explore|search_result|discovery/item)/[a-fA-F0-9]{24}/?");
    }

    private boolean hasCookie() {
        String cookies = CookieManager.getInstance().getCookie(HOME);
        // Looks for a web_session cookie with a non-empty value anywhere in the cookie header.
        return cookies != null && Pattern.compile("(^|;\\s*)web_session=[^;]+").matcher(cookies).find();
    }

    private boolean signedIn() {
        String owner = user.get();
        // The stored owner must be the current user, so a different user on the same device reads
        // as signed out even with a live cookie.
        return owner != null && owner.equals(preferences.getString("xhsOwner", "")) && hasCookie();
    }

    /**
     * Status, save and references are served even while an operation runs; only login and capture
     * are refused as busy.
     */
    void handle(String action, String id, JSONObject data, boolean otherActive) throws Exception {
        String owner = user.get();
        if (owner == null) {
            respond(id, "signed_out");
            return;
        }
        if ("xhsStatus".equals(action)) {
            respond(id, signedIn() ? "signed_in" : "signed_out");
            return;
        }
        if ("xhsSave".equals(action)) {
            save(id, data.optJSONArray("photos"), owner);
            return;
        }
        if ("xhsReferences".equals(action)) {
            references(id, data.optJSONArray("photos"), owner);
            return;
        }
        if (otherActive || active()) {
            respond(id, "busy");
            return;
        }
        // The view is shown and stays on the site until the user confirms through toolbar().
        if ("xhsLogin".equals(action)) {
            operation = "login";
            request = id;
            show.accept(true);
            title.setText("请在小红书完成登录，再点击「完成登录」");
            upgraded.clear();
            view.loadUrl(HOME + "/explore");
            return;
        }
        if (!"xhsCapture".equals(action)) {
            respond(id, "invalid");
            return;
        }
        if (!signedIn()) {
            respond(id, "signed_out");
            return;
        }
        Uri url = Uri.parse(data.optString("url"));
        if (!isNote(url) && !isShort(url)) {
            respond(id, "invalid");
            return;
        }
        // The capture runs with the view hidden; inspect() shows it only when verification is
        // needed.
        operation = "note";
        request = id;
        startedAt = SystemClock.elapsedRealtime();
        show.accept(false);
        load(url.toString());
        // Checks the id so that a later operation is not ended by this timer. inspect() stops
        // polling at 38 s, so a page that keeps giving non-final states can end as unreadable
        // before this fires.
        handler.postDelayed(() -> {
            if (id.equals(request)) {
                finish("timeout");
            }
        }, 40000);
    }

    /**
     * Button handler: in login it confirms the session through the extractor; in capture it
     * restarts inspection after the user has dealt with a verification page.
     */
    void toolbar() {
        if ("login".equals(operation)) {
            String url = view.getUrl();
            if (url == null || !isSite(Uri.parse(url)) || !hasCookie()) {
                title.setText("尚未确认小红书登录，请完成登录后再试");
                return;
            }
            // The callback compares this snapshot with generation, so a result that arrives after
            // a reset or a new load is ignored.
            long current = generation;
            view.evaluateJavascript(extractor, value -> {
                if (current != generation || !"login".equals(operation)) {
                    return;
                }
                // Any state other than the three refusal states, including an empty one from an
                // unparsable result, stores the owner and completes sign-in.
                String state = decode(value).optString("state");
                if ("signed_out".equals(state) || "verification".equals(state)
                        || "unreadable".equals(state)) {
                    title.setText("请完成小红书登录或页面验证，再点击「完成登录」");
                } else {
                    preferences.edit().putString("xhsOwner", user.get()).apply();
                    CookieManager.getInstance().flush();
                    finish("signed_in");
                }
            });
            return;
        }
        if (selecting()) {
            // A restart is allowed only on the original note, so inspection never captures some
            // other page.
            if (!sameTarget(view.getUrl())) {
                title.setText("请完成验证并返回原笔记后重试");
                return;
            }
            attempts = 0;
            inspect(++generation);
        }
    }

    void onPageStarted(String url) {
        if (selecting() && url != null) {
            logPage("navigation", Uri.parse(url), 0);
        }
    }

    /**
     * Logs the event, then during a capture decides whether the loaded page should be inspected.
     */
    void onPageReady(String url, String event) {
        if (url != null && active()) {
            logPage(event, Uri.parse(url), 0);
        }
        if (!selecting() || url == null) {
            return;
        }
        Uri current = Uri.parse(url);
        // Once a short link lands on a note page, target takes the note URL, so sameTarget
        // compares later pages with the resolved note.
        if (target != null && isShort(Uri.parse(target)) && isNote(current)) {
            target = url;
        }
        // Login, captcha and verify paths are also inspected so the extractor can report
        // verification or signed_out instead of waiting for the timeout.
        if (sameTarget(url) || isSite(current) && current.getPath() != null
                && current.getPath().matches("/(login|website-login|captcha|verify|security)(/.*)?")) {
            if (url.equals(inspectionUrl)) {
                return;
            }
            inspectionUrl = url;
            attempts = 0;
            inspect(++generation);
        }
    }

    /**
     * Non-web schemes are only logged; a web URL that cannot be opened ends a capture as
     * "redirect" but only updates the title during login.
     */
    void onBlockedRedirect(Uri url) {
        if (!active()) {
            return;
        }
        logPage("blocked", url, 0);
        String scheme = url.getScheme();
        if (!"https".equals(scheme) && !"http".equals(scheme)) {
            return;
        }
        title.setText("小红书跳转到当前 App 无法打开的页面，请返回后重试");
        if (selecting()) {
            finish("redirect");
        }
    }

    boolean upgradeNavigation(Uri url) {
        if (!active() || !"http".equals(url.getScheme()) || url.getPort() != -1) {
            return false;
        }
        Uri secure = url.buildUpon().scheme("https").build();
        if ((!isSite(secure) && !isShort(secure)) || !upgraded.add(secure.toString())) {
            return false;
        }
        view.loadUrl(secure.toString());
        return true;
    }

    void onPageError(Uri url, int code) {
        if (!active()) {
            return;
        }
        logPage("failed", url, code);
        if (selecting()) {
            // Maps 404 to unreadable and 403 or 429 to verification; every other code counts as
            // network.
            finish(code == 404 ? "unreadable" : code == 403 || code == 429 ? "verification" : "network");
        } else {
            title.setText("小红书登录页加载失败，请返回后重试");
        }
    }

    private void logPage(String event, Uri uri, int code) {
        if (selecting()) {
            diagnostic(event, "page=" + diagnosticLink(uri) + " code=" + code);
        }
    }

    static String diagnosticLink(Uri uri) {
        String host = uri.getHost();
        String path = uri.getEncodedPath();
        if (host == null || path == null || !path.matches("/[a-zA-Z0-9/_-]{1,240}")) {
            return "";
        }
        return host.matches("(?i)(?:[a-z0-9-]+\\.)*(?:xiaohongshu\\.com|xhslink\\.(?:com|cn)|dianping\\.com)")
                ? "https://" + host + path : "";
    }

    private void diagnostic(String outcome, String detail) {
        // Elapsed time is measured from startedAt, which only a capture sets.
        operationLog.record(user.get(), "bridge.xhs_page", outcome,
                "request=" + request + " elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt)
                + " " + detail);
    }

    /**
     * Resets all per-load state before loading; raising generation also stops any poll already
     * scheduled.
     */
    private void load(String url) {
        generation++;
        attempts = 0;
        inspectionUrl = null;
        extractionState = null;
        upgraded.clear();
        target = url;
        view.loadUrl(url);
    }

    private boolean sameTarget(String url) {
        if (url == null || target == null) {
            return false;
        }
        Uri actual = Uri.parse(url);
        Uri expected = Uri.parse(target);
        // Note URLs match by id alone, so the same note under explore, search_result or
        // discovery/item counts as one target.
        if (isNote(actual) && isNote(expected)) {
            return Objects.equals(actual.getLastPathSegment(), expected.getLastPathSegment());
        }
        // Other pages need the same host and path, ignoring one trailing slash and any query.
        return isSite(actual)
                && Objects.equals(actual.getHost(), expected.getHost())
                && trimSlash(actual.getPath()).equals(trimSlash(expected.getPath()));
    }

    private static String trimSlash(String path) {
        return path == null ? "" : path.replaceAll("/$", "");
    }

    private void inspect(long token) {
        // A token from an older load or operation is ignored.
        if (token != generation || !selecting()) {
            return;
        }
        String url = view.getUrl();
        if (url == null || !isSite(Uri.parse(url))) {
            return;
        }
        view.evaluateJavascript(extractor, value -> {
            if (token != generation || !selecting()) {
                return;
            }
            JSONObject result = decode(value);
            String state = result.optString("state");
            // A state outside short lowercase words becomes no_state and falls through to the
            // retry branch.
            if (!state.matches("[a-z_]{1,32}")) {
                state = "no_state";
            }
            if (!state.equals(extractionState)) {
                extractionState = state;
                diagnostic("extraction", "state=" + state + " attempt=" + (attempts + 1));
            }
            switch (state) {
            case "captured":
                // A capture is used only while the view is still on the target note.
                if (sameTarget(view.getUrl())) {
                    capture(result);
                }
                return;
            case "verification":
                // Polling stops here; the user completes verification and taps the toolbar, which
                // starts a new inspection.
                show.accept(true);
                title.setText("小红书需要验证，请在页面完成验证后打开图文笔记");
                return;
            case "signed_out":
                preferences.edit().remove("xhsOwner").apply();
                finish("signed_out");
                return;
            default:
                attempts++;
                // Non-final states retry every 850 ms until 38 s after the capture began.
                if (SystemClock.elapsedRealtime() - startedAt < 38000) {
                    handler.postDelayed(() -> inspect(token), 850);
                } else {
                    finish("unreadable");
                }
            }
        });
    }

    private void capture(JSONObject data) {
        try {
            // setAlbum runs before reset(), so if it throws, finish still has the request id to
            // answer with unreadable.
            setAlbum(data, false);
            CookieManager.getInstance().flush();
            // The reply carries the whole extractor result, with photos replaced by the filtered
            // list.
            reply.accept(reset(), data);
        } catch (Exception error) {
            finish("unreadable");
        }
    }

    /**
     * Reads only the first 18 entries and drops URLs on the wrong hosts and duplicates; the
     * dianping flag selects which host check applies. With 20 entries and one repeat among the
     * first 18, 17 are kept. album and albumOwner are replaced, and data.photos is rewritten in
     * place.
     */
    void setAlbum(JSONObject data, boolean dianping) throws Exception {
        JSONArray images = data.optJSONArray("photos");
        JSONArray validated = new JSONArray();
        Set<String> allowed = new HashSet<>();
        if (images != null) {
            for (int i = 0; i < images.length() && i < 18; i++) {
                String url = images.optString(i);
                Uri parsed = Uri.parse(url);
                if ((dianping ? isDianpingImage(parsed) : isImage(parsed)) && allowed.add(url)) {
                    validated.put(url);
                }
            }
        }
        album = allowed;
        albumOwner = user.get();
        data.put("photos", validated);
    }

    private void save(String id, JSONArray urls, String owner) throws Exception {
        // Checks run before any download, and one bad or repeated URL rejects the whole request.
        if (!owner.equals(albumOwner) || urls == null || urls.length() == 0
                || urls.length() > 18) {
            respond(id, "invalid");
            return;
        }
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < urls.length(); i++) {
            String url = urls.getString(i);
            if (!album.contains(url) || selected.contains(url)) {
                respond(id, "invalid");
                return;
            }
            selected.add(url);
        }
        // Each photo's failure is skipped, so the reply lists only the URLs that were saved; the
        // loop stops if the signed-in user changes midway.
        executor.execute(() -> {
            JSONArray saved = new JSONArray();
            for (String photoUrl : selected) {
                if (!owner.equals(user.get())) {
                    break;
                }
                try {
                    savePhoto(photoUrl);
                    saved.put(photoUrl);
                } catch (Exception ignored) {
                }
            }
            // The reply is posted through handler so it runs on the handler's thread rather than
            // the executor's.
            handler.post(() -> {
                try {
                    reply.accept(id, new JSONObject().put("state", "saved").put("photos", saved));
                } catch (Exception ignored) {
                }
            });
        });
    }

    private HttpURLConnection connectImage(String value) throws Exception {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(value).openConnection();
        // Redirects are not followed, so a 3xx reply gives a non-200 code that both callers
        // reject.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(7000);
        connection.setRequestProperty("Referer",
                isDianpingImage(Uri.parse(value)) ? "https://m.dianping.com/" : HOME + "/");
        return connection;
    }

    /**
     * Accepts one to four album URLs and is all-or-nothing: an account change or any failed image
     * answers the whole request as unreadable.
     */
    private void references(String id, JSONArray urls, String owner) throws Exception {
        if (!owner.equals(albumOwner) || urls == null || urls.length() < 1
                || urls.length() > 4) {
            respond(id, "invalid");
            return;
        }
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < urls.length(); i++) {
            String url = urls.getString(i);
            if (!album.contains(url) || selected.contains(url)) {
                respond(id, "invalid");
                return;
            }
            selected.add(url);
        }
        executor.execute(() -> {
            try {
                JSONArray result = new JSONArray();
                for (String photoUrl : selected) {
                    if (!owner.equals(user.get())) {
                        throw new IOException("Account changed");
                    }
                    result.put(prepareReference(photoUrl));
                }
                handler.post(() -> {
                    try {
                        reply.accept(id, new JSONObject()
                                .put("state", "ready").put("references", result));
                    } catch (Exception ignored) {
                    }
                });
            } catch (Exception error) {
                handler.post(() -> respond(id, "unreadable"));
            }
        });
    }

    private String prepareReference(String url) throws Exception {
        HttpURLConnection connection = connectImage(url);
        try {
            String mime = connection.getContentType();
            // An unknown length reads as -1 and passes this check; the streaming cap below still
            // limits the body to 15,000,000 bytes.
            if (connection.getResponseCode() != 200 || mime == null
                    || !mime.startsWith("image/")
                    || connection.getContentLengthLong() > 15_000_000) {
                throw new IOException("Image unavailable");
            }
            byte[] data;
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (output.size() + read > 15_000_000) {
                        throw new IOException("Image too large");
                    }
                    output.write(buffer, 0, read);
                }
                data = output.toByteArray();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Decoding only the bounds reads the dimensions without allocating pixels; a result
            // outside 240 to 16,000 pixels on either side is rejected.
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int width = options.outWidth;
            int height = options.outHeight;
            if (width < 240 || height < 240 || width > 16_000 || height > 16_000) {
                throw new IOException("Image dimensions unavailable");
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size while the longest side is above 2000 and the next halving
            // keeps the shortest side at least 240. For 4000x3000 this stops at 2, giving
            // 2000x1500.
            while (Math.max(width, height) / options.inSampleSize > 2000
                    && Math.min(width, height) / (options.inSampleSize * 2) >= 240) {
                options.inSampleSize *= 2;
            }
            Bitmap original = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (original == null) {
                throw new IOException("Image unreadable");
            }
            Bitmap resized = original;
            try {
                // Scales the longest side down to 1280 at most, so 2000x1500 becomes 1280x960.
                // Each side is raised to 240, so a 4000x250 image becomes 1280x240.
                float scale = Math.min(1f, 1280f / Math.max(
                        original.getWidth(), original.getHeight()));
                resized = Bitmap.createScaledBitmap(original,
                        Math.max(240, Math.round(original.getWidth() * scale)),
                        Math.max(240, Math.round(original.getHeight() * scale)), true);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // Tries quality 82, 70, 58 and 46 and returns the first JPEG of at most 320,000
                // bytes as a base64 data URL.
                for (int quality = 82; quality >= 46; quality -= 12) {
                    output.reset();
                    if (resized.compress(Bitmap.CompressFormat.JPEG, quality, output)
                            && output.size() <= 320_000) {
                        return "data:image/jpeg;base64,"
                                + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                    }
                }
                throw new IOException("Reference exceeds limit");
            } finally {
                // createScaledBitmap can return the source bitmap when the size is unchanged, so
                // this check keeps one bitmap from being recycled twice.
                if (resized != original) {
                    resized.recycle();
                }
                original.recycle();
            }
        } finally {
            connection.disconnect();
        }
    }

    private void savePhoto(String value) throws Exception {
        HttpURLConnection connection = connectImage(value);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("CDN unavailable");
            }
            // Takes the media type before any ";" in lower case, so "image/JPEG; q=1" becomes
            // "image/jpeg"; a missing header becomes "null" and is rejected as unsupported.
            String mime = String.valueOf(connection.getContentType())
                    .split(";", 2)[0].toLowerCase(Locale.ROOT);
            String ext;
            switch (mime) {
            case "image/jpeg":
                ext = "jpg";
                break;
            case "image/png":
                ext = "png";
                break;
            case "image/webp":
                ext = "webp";
                break;
            // Halves the sample size until the longest side is at most 4096, so a 10000-pixel side
            // uses a sample size of 4 and decodes to 2500.
            case "image/avif":
                // AVIF is re-encoded as JPEG before it is saved.
                try (InputStream input = connection.getInputStream();
                        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (output.size() + read > 20_000_000) {
                            throw new IOException("Image too large");
                        }
                        output.write(buffer, 0, read);
                    }
                    byte[] data = output.toByteArray();
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                    if (bounds.outWidth < 1 || bounds.outHeight < 1
                            || bounds.outWidth > 16_000 || bounds.outHeight > 16_000) {
                        throw new IOException("Invalid AVIF");
                    }
                    int largest = Math.max(bounds.outWidth, bounds.outHeight);
                    bounds.inJustDecodeBounds = false;
                    bounds.inSampleSize = 1;
                    while (largest / bounds.inSampleSize > 4096) {
                        bounds.inSampleSize *= 2;
                    }
                    Bitmap converted = BitmapFactory.decodeByteArray(
                            data, 0, data.length, bounds);
                    if (converted == null) {
                        throw new IOException("Unreadable AVIF");
                    }
                    try {
                        ByteArrayOutputStream target = new ByteArrayOutputStream();
                        if (!converted.compress(Bitmap.CompressFormat.JPEG, 94, target)) {
                            throw new IOException("JPEG conversion failed");
                        }
                        MainActivity.saveImage(context, new ByteArrayInputStream(target.toByteArray()),
                                "image/jpeg", "drareza-food-" + UUID.randomUUID() + ".jpg");
                    } finally {
                        converted.recycle();
                    }
                }
                return;
            default:
                throw new IOException("Unsupported image");
            }
            // This length check applies only to the types that are streamed directly; an unknown
            // length of -1 passes it.
            if (connection.getContentLengthLong() > 20_000_000) {
                throw new IOException("Image too large");
            }
            try (InputStream input = connection.getInputStream()) {
                MainActivity.saveImage(
                        context, input, mime, "drareza-xhs-" + UUID.randomUUID() + "." + ext);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Beyond cancelling, it drops the album, so later save or references calls are invalid until
     * the next capture.
     */
    void clear() {
        if (active()) {
            finish("cancelled");
        }
        album = Collections.emptySet();
        albumOwner = null;
    }

    void cancel() {
        if (active()) {
            finish("cancelled");
        }
    }

    /**
     * Raises generation so pending callbacks drop out, clears the operation and hands back the
     * request id for the caller to answer.
     */
    private String reset() {
        generation++;
        String id = request;
        operation = null;
        request = null;
        target = null;
        view.stopLoading();
        show.accept(false);
        return id;
    }

    private void finish(String state) {
        // Logging has to happen before reset(), because reset clears operation and selecting()
        // would then be false.
        if (selecting()) {
            String current = view.getUrl();
            diagnostic(state, "page=" + (current == null ? "" : diagnosticLink(Uri.parse(current)))
                    + " pageReady=" + (inspectionUrl != null)
                    + " extraction=" + extractionState
                    + " attempts=" + attempts);
        }
        respond(reset(), state);
    }

    private void respond(String id, String state) {
        // A null id means the request was already answered or never existed, so nothing is sent.
        if (id == null) {
            return;
        }
        try {
            reply.accept(id, new JSONObject().put("state", state));
        } catch (Exception ignored) {
        }
    }

    /**
     * An unparsable script result becomes an empty object, whose optString("state") gives an empty
     * string.
     */
    private static JSONObject decode(String value) {
        try {
            return new JSONObject(value);
        } catch (Exception error) {
            return new JSONObject();
        }
    }
}
