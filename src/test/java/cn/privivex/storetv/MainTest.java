/*
 * Drives Main under Robolectric through the address form, WebView navigation and error handling,
 * the back/menu dialog and the JavaScript audio bridge, checking both what the screen shows and
 * what script is sent back to the page. Every test begins with launch, which stores an endpoint
 * and builds the activity. Helpers then reach into the current content view by child index, into
 * the WebView's shadow for its client, bridge object and last evaluated script, and into Main's
 * private fields by reflection. Audio work runs on Main's voice thread, so tests pump that looper
 * and the main looper in turn before reading events.
 */
package cn.privivex.storetv;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.SoundPool;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow registered here replaces ShadowSoundPool for every SoundPool these tests create,
 * which is why tonesLoaded can extract Main's pool as StopRecordingSoundPool.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainTest.StopRecordingSoundPool.class)
public class MainTest {
    /**
     * A saved endpoint with no path; launching with it skips the form and loads ENDPOINT + "/tv"
     * directly.
     */
    private static final String ENDPOINT = "http://10.0.0.5:8766";
    private ActivityController<Main> controller;
    private Main main;

    /** SoundPool.stop is native; the host's shadow records nothing of it, so this one does. */
    @Implements(SoundPool.class)
    public static class StopRecordingSoundPool extends ShadowSoundPool {
        /**
         * Stream ids in the order stop was called, so a test can assert exactly which streams were
         * stopped.
         */
        final List<Integer> stopped = new ArrayList<>();

        @Implementation
        protected void stop(int streamId) {
            stopped.add(streamId);
        }
    }

    /**
     * Every clip the shadow MediaPlayer opens reports a duration of 800 ms and prepares with no
     * delay, which is where the 800 in expected events and the advance(800) calls come from.
     */
    @Before
    public void clips() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
    }

    /**
     * Each call reassigns controller and main, so a test may relaunch and later helpers act on the
     * newest activity.
     */
    private Main launch(String saved) {
        // A null value removes the key, giving a first start with the form; commit writes
        // synchronously so the preference is in place before onCreate reads it.
        getApplication().getSharedPreferences("Main", 0).edit().putString("endpoint", saved).commit();
        Intent launcher = getApplication().getPackageManager().getLaunchIntentForPackage("cn.privivex.storetv");
        assertNotNull("the manifest's launcher activity", launcher);
        // setup runs create, start and resume, so the first screen is already laid out when this
        // returns.
        controller = Robolectric.buildActivity(Main.class, launcher).setup();
        return main = controller.get();
    }

    /**
     * The root view Main set as its content; which children it holds depends on whether the form
     * or the web screen is showing.
     */
    private ViewGroup content() {
        return (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Concatenates the text of every visible TextView, one per line in depth-first order, so
     * assertions can match multi-line notices with contains.
     */
    private String screen() {
        StringBuilder out = new StringBuilder();
        collect(content(), out, null);
        return out.toString();
    }

    /**
     * Depth-first walk over visible views: returns the first TextView whose text equals wanted,
     * otherwise appends each TextView's text to out and returns null. A matched view's text is not
     * appended, and a hidden view hides its whole subtree.
     */
    private static View collect(View view, StringBuilder out, String wanted) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.toString().equals(wanted)) return view;
            out.append(text).append('\n');
        }
        // WebView is a ViewGroup, but its internal children are not part of the native screen
        // being checked.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = collect(((ViewGroup) view).getChildAt(i), out, wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Expects a visible view with exactly this text; idling the main looper runs whatever the
     * click posted.
     */
    private void click(String text) {
        collect(content(), new StringBuilder(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText connect(String input) {
        // On the form, child 2 is the address field, as Start also assumes; the button is found by
        // its label instead.
        EditText address = (EditText) content().getChildAt(2);
        address.setText(input);
        click("连接门店");
        return address;
    }

    private WebView web() {
        return (WebView) content().getChildAt(0);
    }

    private ShadowWebView shadowWeb() {
        return shadowOf(web());
    }

    /**
     * The client Main installed; tests call its callbacks directly to simulate page loads and
     * failures.
     */
    private WebViewClient client() {
        return shadowWeb().getWebViewClient();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Any method other than getUrl answers with mainFrame, which is what isForMainFrame needs;
        // only methods returning a boolean can be asked.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> "getUrl".equals(method.getName()) ? Uri.parse(url) : mainFrame);
    }

    /**
     * Minimal error carrying the given code and a fixed description that the hint tests expect to
     * see echoed.
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR";
            }
        };
    }

    /** Calls the bridge as the page does, on the object registered as window.LimpTvAudio. */
    private Object page(String call, Object... args) throws Exception {
        // Finds the first public method with this name on the registered bridge object and invokes
        // it with the given arguments, mimicking a call from page script.
        Object bridge = shadowWeb().getJavascriptInterface("LimpTvAudio");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(call)) {
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(call);
    }

    /**
     * Reads a private field of the current Main by name; used for its voice thread, release
     * executor, tone pool and player.
     */
    private Object field(String name) throws Exception {
        Field field = Main.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(main);
    }

    private void idle() throws Exception {
        // Three rounds, each draining the voice looper and then the main looper, let work posted
        // from one thread to the other and back settle before events are read.
        for (int i = 0; i < 3; i++) {
            shadowOf(((HandlerThread) field("voiceThread")).getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Moves the main looper's clock forward so delayed callbacks, such as a clip finishing after
     * 800 ms, fire; idle then drains any follow-up work.
     */
    private void advance(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /**
     * The most recent script Main evaluated in the WebView, which is how bridge events reach the
     * page.
     */
    private String event() {
        return shadowWeb().getLastEvaluatedJavascript();
    }

    /**
     * The exact script expected for an event: clip id, event name in quotes and a duration in ms,
     * for example event(42, "started", 800) for the 800 ms clip.
     */
    private static String event(int id, String event, int millis) {
        return "window.LimpNativeVoice&&window.LimpNativeVoice.onNativeEvent(" + id + ",'" + event + "'," + millis + ")";
    }

    /**
     * Zero-filled clip of size bytes that begins with head; head must not be longer than size.
     * NO_WRAP keeps the base64 on one line inside the URL.
     */
    private static String dataUrl(String type, byte[] head, int size) {
        byte[] data = new byte[size];
        System.arraycopy(head, 0, data, 0, head.length);
        return "data:audio/" + type + ";base64," + Base64.encodeToString(data, Base64.NO_WRAP);
    }

    @Test
    public void j1_formChecksAddressSavesItAndLoadsTv() {
        launch(null);
        assertTrue(screen().contains("连接门店"));
        assertEquals("输入电脑显示的局域网 IP 或 HTTP/HTTPS 地址", connect("").getError().toString());
        connect("192.168.1.10");
        assertEquals("http://192.168.1.10:8766/tv", shadowWeb().getLastLoadedUrl());
        assertTrue(screen().contains("正在连接门店电视服务…\nhttp://192.168.1.10:8766"));
        assertEquals("http://192.168.1.10:8766", getApplication().getSharedPreferences("Main", 0).getString("endpoint", ""));
    }

    @Test
    public void addressRules() {
        String[][] cases = {
                {"ftp://10.0.0.5", null}, {"http://", null}, {"http://user:pw@10.0.0.5", null},
                {"https://shop.lan", "https://shop.lan"}, {"shop.lan:80", "http://shop.lan:80"},
                {"[fe80::1]:8766", "http://[fe80::1]:8766"}, {"[fe80::1]", "http://[fe80::1]:8766"},
        };
        for (String[] item : cases) {
            launch(null);
            EditText address = connect(item[0]);
            if (item[1] == null) {
                assertEquals(item[0], "输入电脑显示的局域网 IP 或 HTTP/HTTPS 地址", address.getError().toString());
            } else {
                assertEquals(item[0], item[1] + "/tv", shadowWeb().getLastLoadedUrl());
            }
        }
    }

    @Test
    public void j2_savedAddressSkipsForm() {
        launch(ENDPOINT);
        assertEquals(ENDPOINT + "/tv", shadowWeb().getLastLoadedUrl());
    }

    /**
     * After onPageFinished, Main evaluates a script whose result is a JSON string; an empty string
     * shows nothing, while a non-empty one is decoded, turning escaped \n and \" into a line break
     * and quotes, and shown under the failure title.
     */
    @Test
    public void j3_finishedPageHidesLoadingAndShowsItsConnectionHint() {
        launch(ENDPOINT);
        client().onPageFinished(web(), ENDPOINT + "/tv");
        assertFalse(screen().contains("正在连接门店电视服务"));
        shadowWeb().getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        assertFalse(screen().contains("电视页面连接失败"));
        shadowWeb().getLastEvaluatedJavascriptCallback().onReceiveValue("\"门店未响应\\n请检查\\\"服务\\\"\"");
        assertTrue(screen().contains("电视页面连接失败\n门店未响应\n请检查\"服务\""));
    }

    /**
     * Returning false lets the WebView load a same-origin URL; true blocks it and shows the
     * interception notice.
     */
    @Test
    public void j4_sameOriginLoadsOtherOriginIsBlocked() {
        launch(ENDPOINT);
        assertFalse(client().shouldOverrideUrlLoading(web(), request(ENDPOINT + "/clock-beta", true)));
        assertFalse(screen().contains("页面跳转被拦截"));
        assertTrue(client().shouldOverrideUrlLoading(web(), request("http://ads.example:8766/tv", true)));
        assertTrue(screen().contains("页面跳转被拦截"));
    }

    /**
     * Only scheme and authority decide: a different query still passes, while a change of scheme
     * or of port is blocked.
     */
    @Test
    public void navigationGuardComparesSchemeAndAuthority() {
        launch(ENDPOINT);
        assertFalse(client().shouldOverrideUrlLoading(web(), ENDPOINT + "/tv?x=1"));
        assertTrue(client().shouldOverrideUrlLoading(web(), "https://10.0.0.5:8766/tv"));
        assertTrue(client().shouldOverrideUrlLoading(web(), "http://10.0.0.5:8767/tv"));
    }

    /**
     * A failing subresource such as /tv.js is ignored; only a main-frame error replaces the page
     * with the hint, the browser description, the code (-6 for ERROR_CONNECT) and the service
     * address.
     */
    @Test
    public void j5_mainFrameErrorShowsNetworkHint() {
        launch(ENDPOINT);
        client().onReceivedError(web(), request(ENDPOINT + "/tv.js", false), error(WebViewClient.ERROR_CONNECT));
        assertFalse(screen().contains("无法打开电视绑定页"));
        client().onReceivedError(web(), request(ENDPOINT + "/tv", true), error(WebViewClient.ERROR_CONNECT));
        assertTrue(screen().contains("无法打开电视绑定页\n无法连接门店服务。"));
        assertTrue(screen().contains("浏览器信息：net::ERR（错误码 -6）\n\n服务地址：" + ENDPOINT));
    }

    @Test
    public void networkHintPerErrorKind() {
        launch(ENDPOINT);
        int[] codes = {WebViewClient.ERROR_HOST_LOOKUP, WebViewClient.ERROR_TIMEOUT, WebViewClient.ERROR_FAILED_SSL_HANDSHAKE};
        String[] hints = {"找不到服务器地址。", "连接超时。", "HTTPS 连接失败。"};
        for (int i = 0; i < codes.length; i++) {
            client().onReceivedError(web(), request(ENDPOINT + "/tv", true), error(codes[i]));
            assertTrue(hints[i], screen().contains(hints[i]));
        }
        // Null request and error still produce the generic advice with a fallback description and
        // code -1.
        client().onReceivedError(web(), null, null);
        assertTrue(screen().contains("请确认地址正确、服务正在运行，并检查电视和门店电脑的网络。\n浏览器信息：网络请求失败（错误码 -1）"));
    }

    /**
     * Status 200 passes silently and 404 shows status and reason; an SSL error cancels the handler
     * even with a null error; of the three console messages, only the error-level one from page.js
     * brings up the incompatibility notice.
     */
    @Test
    public void httpSslAndScriptFailures() {
        launch(ENDPOINT);
        client().onReceivedHttpError(web(), request(ENDPOINT + "/tv", true), new WebResourceResponse("text/html", "utf-8", 200, "OK", null, null));
        assertFalse(screen().contains("门店服务返回错误"));
        client().onReceivedHttpError(web(), request(ENDPOINT + "/tv", true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertTrue(screen().contains("门店服务返回错误\nHTTP 404 Not Found。"));
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        client().onReceivedSslError(web(), handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
        assertTrue(screen().contains("HTTPS 安全连接失败"));
        shadowWeb().getWebChromeClient().onConsoleMessage(new ConsoleMessage("SyntaxError: x", ENDPOINT + "/tv.js", 3, ConsoleMessage.MessageLevel.WARNING));
        assertFalse(screen().contains("电视页面不兼容"));
        shadowWeb().getWebChromeClient().onConsoleMessage(new ConsoleMessage("TypeError: y", ENDPOINT + "/native-voice.js", 3, ConsoleMessage.MessageLevel.ERROR));
        assertFalse(screen().contains("电视页面不兼容"));
        shadowWeb().getWebChromeClient().onConsoleMessage(new ConsoleMessage("Uncaught SyntaxError: z", ENDPOINT + "/page.js", 3, ConsoleMessage.MessageLevel.ERROR));
        assertTrue(screen().contains("电视页面不兼容"));
    }

    /**
     * Retry hides the failure and shows the loading notice again; re-entering goes back to the
     * form with the saved endpoint already filled in.
     */
    @Test
    public void j6_failureButtonsRetryOrReenterAddress() {
        launch(ENDPOINT);
        client().onReceivedError(web(), request(ENDPOINT + "/tv", true), error(WebViewClient.ERROR_TIMEOUT));
        click("重试连接");
        assertFalse(screen().contains("无法打开电视绑定页"));
        assertTrue(screen().contains("正在连接门店电视服务"));
        client().onReceivedError(web(), request(ENDPOINT + "/tv", true), error(WebViewClient.ERROR_TIMEOUT));
        click("重新设置地址");
        assertEquals(ENDPOINT, ((EditText) content().getChildAt(2)).getText().toString());
    }

    /**
     * Clicks an item in the newest dialog and idles so the choice takes effect before the caller
     * asserts.
     */
    private AlertDialog menu(int option) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(option);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Back and the menu key both open the same menu: item 0 sends the page home by script, item 1
     * returns to the form, and back on the form finishes; item 3 finishes from a fresh launch.
     */
    @Test
    public void j7_menuGoesHomeReconfiguresOrExits() {
        launch(ENDPOINT);
        main.onBackPressed();
        menu(0);
        assertTrue(event().contains("location.assign('/tv')"));
        main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        menu(1);
        assertTrue(screen().contains("连接门店"));
        main.onBackPressed();
        assertTrue(main.isFinishing());
        launch(ENDPOINT).onBackPressed();
        menu(3);
        assertTrue(main.isFinishing());
    }

    /**
     * Item 2 plays a prompt: a toast appears once playback starts and another when the 800 ms clip
     * ends.
     */
    @Test
    public void j7_voiceTestPlaysPromptToTheEnd() throws Exception {
        launch(ENDPOINT).onBackPressed();
        menu(2);
        idle();
        assertEquals("语音正在播放", ShadowToast.getTextOfLatestToast());
        advance(800);
        assertEquals("语音测试完成", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The page passes its id as a string; "42" comes back as the number 42 in both events, each
     * with the clip's 800 ms duration.
     */
    @Test
    public void j8_pagePlaysAssetAndHearsStartedAndEnded() throws Exception {
        launch(ENDPOINT);
        page("playAsset", "prompt-warning-blind", "42");
        idle();
        assertEquals(event(42, "started", 800), event());
        advance(800);
        assertEquals(event(42, "ended", 800), event());
    }

    @Test
    public void voiceKeysAndPlayerRules() throws Exception {
        launch(ENDPOINT);
        // Each of these keys ends in an error event with duration 0 rather than playback.
        for (String key : new String[]{"silent-prime", "../x", "no-such-clip"}) {
            page("playAsset", key, "7");
            idle();
            assertEquals(key, event(7, "error", 0), event());
        }
        // A non-numeric id brings no new script, so the last one is still clip 7's error.
        page("playAsset", "prompt-warning-blind", "x1");
        idle();
        assertEquals(event(7, "error", 0), event());
        page("preloadAsset", "prompt-warning-blind");
        idle();
        page("playAsset", "prompt-warning-blind", "8");
        idle();
        assertEquals(event(8, "started", 800), event());
        // After stop, advancing past the clip's length brings no ended event; the last script
        // stays the start of clip 8.
        page("stop");
        advance(800);
        assertEquals(event(8, "started", 800), event());
    }

    /**
     * An ID3-prefixed 128-byte mpeg clip is accepted and started like an asset.
     */
    @Test
    public void j9_pagePlaysItsOwnClip() throws Exception {
        launch(ENDPOINT);
        page("playData", dataUrl("mpeg", new byte[]{'I', 'D', '3'}, 128), "9");
        idle();
        assertEquals(event(9, "started", 800), event());
    }

    @Test
    public void playDataSizeAndHeaderLimits() throws Exception {
        launch(ENDPOINT);
        byte[] wave = {'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E'};
        byte[] frame = {(byte) 0xff, (byte) 0xe3};
        // Rejected cases in order: a 127-byte clip, an ID4 header, wav content with frame bytes,
        // ogg content with a RIFF/WAVE header, text that is not base64, and a clip of 1048577
        // bytes; ids "50" to "55" come back as numbers.
        String[] bad = {dataUrl("mpeg", frame, 127), dataUrl("mpeg", new byte[]{'I', 'D', '4'}, 200),
                dataUrl("wav", frame, 200), dataUrl("ogg", wave, 200), "data:audio/wav;base64,@@@@",
                dataUrl("mpeg", frame, 1048577)};
        for (int i = 0; i < bad.length; i++) {
            page("playData", bad[i], "5" + i);
            idle();
            assertEquals(event(Integer.parseInt("5" + i), "error", 0), event());
        }
        // Clip 6 is valid but replaced by 7 before the threads run, so only 7's start is expected;
        // 1048000 bytes is within the size limit.
        page("playData", dataUrl("wav", wave, 200), "6");
        page("playData", dataUrl("mpeg", frame, 1048000), "7");
        idle();
        assertEquals(event(7, "started", 800), event());
        // Clip 6's file is deleted on the release thread once 7 replaces it.
        ((ExecutorService) field("mediaReleaseExecutor")).submit(() -> { }).get();
        assertEquals(1, new File(main.getCacheDir(), "tournament-voice").list((dir, name) -> name.startsWith("event-")).length);
    }

    /**
     * Waits for the tone asset thread to end, lets the main looper post its work, then reports
     * both tone files to the pool as loaded or failed; the returned shadow exposes played paths
     * and stopped streams.
     */
    private StopRecordingSoundPool tonesLoaded(boolean success) throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("LimpTV-tone-assets")) thread.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
        StopRecordingSoundPool pool = Shadow.extract(field("tonePool"));
        File tones = new File(main.getCacheDir(), "tournament-voice");
        pool.notifyPathLoaded(new File(tones, "tone-countdown.mp3").getPath(), success);
        pool.notifyPathLoaded(new File(tones, "tone-countdown-final.mp3").getPath(), success);
        return pool;
    }

    /**
     * With both tones loaded and a time 5 s ahead, playTone returns true and plays the cached
     * final-countdown file; stopTones stops the single stream it started.
     */
    @Test
    public void j10_tonesLoadPlayAndStop() throws Exception {
        launch(ENDPOINT);
        StopRecordingSoundPool pool = tonesLoaded(true);
        assertEquals(true, page("playTone", "tone-countdown-final", System.currentTimeMillis() + 5000));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pool.wasPathPlayed(new File(main.getCacheDir(), "tournament-voice/tone-countdown-final.mp3").getPath()));
        page("stopTones");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1), pool.stopped);
    }

    /**
     * playTone returns false before loading finishes, after a failed load, for an unknown key and
     * for a time that is already now; only a loaded known tone with a later time plays.
     */
    @Test
    public void tonesRefusedWhenExpiredUnknownOrNotLoaded() throws Exception {
        launch(ENDPOINT);
        long later = System.currentTimeMillis() + 5000;
        assertEquals(false, page("playTone", "tone-countdown", later));
        tonesLoaded(false);
        assertEquals(false, page("playTone", "tone-countdown", later));
        tonesLoaded(true);
        assertEquals(false, page("playTone", "tone-other", later));
        assertEquals(false, page("playTone", "tone-countdown", System.currentTimeMillis()));
        assertEquals(true, page("playTone", "tone-countdown", later));
    }

    /**
     * Destroying the activity ends the voice thread within 5 s, destroys the WebView, removes the
     * bridge object and clears the tone pool and player fields.
     */
    @Test
    public void j11_destroyReleasesPlayersPoolAndWebView() throws Exception {
        launch(ENDPOINT);
        page("playAsset", "prompt-warning-blind", "3");
        idle();
        ShadowWebView web = shadowWeb();
        HandlerThread audio = (HandlerThread) field("voiceThread");
        controller.destroy();
        audio.join(5000);
        assertFalse(audio.isAlive());
        assertTrue(web.wasDestroyCalled());
        assertNull(web.getJavascriptInterface("LimpTvAudio"));
        assertNull(field("tonePool"));
        assertNull(field("voicePlayer"));
    }
}
