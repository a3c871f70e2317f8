/*
 * Connects a TV to a LAN service by storing a base address the user types, then shows that
 * service's "/tv" page in a full-screen WebView and lets it drive native audio. Address entry
 * (configure) and page hosting (openScreen) each replace the content view; openScreen stacks
 * native loading and failure overlays over the WebView and blocks navigation away from the stored
 * scheme and authority. Page scripts reach the VoiceBridge, which checks arguments and then posts
 * clip playback to a dedicated audio HandlerThread and countdown tones to the main thread. Each
 * voice player carries a generation number so callbacks from replaced players are ignored, and
 * players are released on a single daemon executor. The back and menu keys open a menu for going
 * home, re-entering the address, testing voice or exiting.
 */
package cn.privivex.storetv;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Main extends Activity {
    /**
     * Volatile because bridge methods read it off the main thread; it is null while the address
     * form is shown, and reportVoice then drops events.
     */
    private volatile WebView screen;
    /**
     * Frame holding the WebView with overlays added above it; the overlay methods do nothing while
     * it is null.
     */
    private FrameLayout webHost;
    private View loadingView;
    private View errorView;
    private String endpoint;
    /**
     * The one player whose callbacks count. releaseVoicePlayer compares against it by identity to
     * decide whether a release also ends the current playback.
     */
    private MediaPlayer voicePlayer;
    /**
     * Temporary file written by playData for the current player; it is deleted when that player is
     * released.
     */
    private File voiceDataFile;
    private SoundPool tonePool;
    /**
     * Sample ids from SoundPool.load; the load-complete listener matches on them to set the loaded
     * flags.
     */
    private int countdownToneSample;
    private int finalToneSample;
    /**
     * Volatile because playTone reads these flags on the JavaScript bridge thread while the load
     * listener sets them.
     */
    private volatile boolean countdownToneLoaded;
    private volatile boolean finalToneLoaded;
    /**
     * Stream ids of the most recent tone plays, kept so stopCountdownTones can cut them; 0 means
     * nothing to stop.
     */
    private int countdownToneStream;
    private int finalToneStream;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One daemon worker, so MediaPlayer releases run one after another off the audio thread and
     * never keep the process alive.
     */
    private final ExecutorService mediaReleaseExecutor = Executors.newSingleThreadExecutor(task -> {
        Thread worker = new Thread(task, "LimpTV-media-release");
        worker.setDaemon(true);
        return worker;
    });
    /**
     * Looper thread for all voice player work; MediaPlayer delivers callbacks on the Looper of the
     * thread that created the player, so those listeners run here too.
     */
    private HandlerThread voiceThread;
    private Handler voiceHandler;
    /**
     * Bumped on each start and each stop; listeners capture the value at start and act only while
     * it still matches.
     */
    private int voiceGeneration;
    /**
     * Pending 12-second guard on the current player's preparation, removed once preparation
     * succeeds, fails or the player is released.
     */
    private Runnable voicePrepareTimeout;
    /**
     * A second player prepared ahead of time for the key the page expects next; startVoice takes
     * it over when the key matches.
     */
    private MediaPlayer preloadedVoicePlayer;
    private String preloadedVoiceKey = "";
    private boolean preloadedVoiceReady;
    private boolean preloadedVoicePreparing;
    /**
     * Separate counter for the preloaded player, so its callbacks are ignored once it is replaced
     * or released.
     */
    private int preloadedVoiceGeneration;
    private Runnable preloadedVoiceTimeout;
    /**
     * Set first in onDestroy; postVoice then refuses new audio work so nothing is queued behind
     * the thread's quit task.
     */
    private volatile boolean destroying;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        voiceThread = new HandlerThread("LimpTV-audio");
        voiceThread.start();
        voiceHandler = new Handler(voiceThread.getLooper());
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        endpoint = preferences.getString("endpoint", "");
        if (endpoint.isEmpty()) {
            configure();
        } else {
            openScreen();
        }
    }

    /**
     * Tears down any playing voice and the WebView before showing the form, so a bridge call
     * cannot target a destroyed page.
     */
    private void configure() {
        stopVoice();
        if (screen != null) {
            screen.stopLoading();
            screen.destroy();
            screen = null;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(60, 48, 60, 32);
        TextView title = new TextView(this);
        title.setText("四洲 Limp Bar · 连接门店");
        title.setTextSize(28.0F);
        TextView hint = new TextView(this);
        hint.setText("输入门店电脑的局域网服务地址。电视与电脑需连接同一个网络。");
        EditText address = new EditText(this);
        address.setSingleLine(true);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setHint("192.168.1.10  （默认端口 8766）");
        address.setText(endpoint);
        Button connect = button("连接门店", () -> {
            String input = address.getText().toString().trim();
            boolean explicitScheme = input.contains("://");
            Uri target = Uri.parse(explicitScheme ? input : "http://" + input);
            if (!"http".equals(target.getScheme()) && !"https".equals(target.getScheme())
                    || android.text.TextUtils.isEmpty(target.getHost()) || target.getUserInfo() != null) {
                address.setError("输入电脑显示的局域网 IP 或 HTTP/HTTPS 地址");
                return;
            }
            endpoint = target.getScheme() + "://" + target.getEncodedAuthority();
            // A bare address without a port gets the default service port.
            if (!explicitScheme && !hasExplicitPort(target.getEncodedAuthority())) {
                endpoint += ":8766";
            }
            // Saved before opening the page, so a later launch skips the form.
            getPreferences(MODE_PRIVATE).edit().putString("endpoint", endpoint).apply();
            openScreen();
        });
        layout.addView(title);
        layout.addView(hint);
        layout.addView(address);
        layout.addView(connect);
        setContentView(layout);
    }

    private boolean external(Uri target) {
        Uri endpointUri = Uri.parse(endpoint);
        return !endpointUri.getScheme().equals(target.getScheme())
                || !endpointUri.getEncodedAuthority().equals(target.getEncodedAuthority());
    }

    /**
     * Only a digit run after the last colon counts as a port. "[fe80::1]:8766" and "host:80"
     * return true; "[fe80::1]", "host:" and an unbracketed "fe80::1", which has more than one
     * colon, return false.
     */
    private boolean hasExplicitPort(String authority) {
        if (authority == null) return false;
        // Bracketed IPv6 literal: the port follows "]:".
        if (authority.startsWith("[")) {
            int end = authority.indexOf(']');
            return end >= 0 && end + 1 < authority.length() && authority.charAt(end + 1) == ':'
                    && authority.substring(end + 2).matches("[0-9]+");
        }
        int colon = authority.lastIndexOf(':');
        return colon > 0 && authority.indexOf(':') == colon
                && authority.substring(colon + 1).matches("[0-9]+");
    }

    private TextView text(String value, float size, int color) {
        TextView item = new TextView(this);
        item.setText(value);
        item.setTextSize(size);
        item.setTextColor(color);
        return item;
    }

    private Button button(String value, Runnable action) {
        Button item = new Button(this);
        item.setText(value);
        item.setOnClickListener(source -> action.run());
        return item;
    }

    /**
     * Removes any earlier loading and error overlays first, so at most one overlay covers the
     * WebView. Added after the WebView, it draws on top of it.
     */
    private void showLoading() {
        if (webHost == null) return;
        hideLoading();
        if (errorView != null) {
            webHost.removeView(errorView);
        }
        errorView = null;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(android.view.Gravity.CENTER);
        layout.setPadding(48, 40, 48, 40);
        layout.setBackgroundColor(Color.rgb(244, 230, 201));
        TextView title = text("四洲 Limp Bar", 25, Color.rgb(12, 57, 49));
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        TextView status = text("正在连接门店电视服务…\n" + endpoint, 18, Color.rgb(38, 69, 62));
        status.setGravity(android.view.Gravity.CENTER);
        status.setPadding(0, 24, 0, 0);
        layout.addView(title);
        layout.addView(status);
        webHost.addView(layout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        loadingView = layout;
    }

    private void hideLoading() {
        if (webHost != null && loadingView != null) {
            webHost.removeView(loadingView);
        }
        loadingView = null;
    }

    /**
     * Replaces the loading overlay and any earlier failure. "Retry" hides the failure and reloads
     * "/tv"; the second button returns to the address form.
     */
    private void showFailure(String title, String detail) {
        if (webHost == null) return;
        hideLoading();
        if (errorView != null) webHost.removeView(errorView);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(android.view.Gravity.CENTER);
        layout.setPadding(48, 40, 48, 40);
        layout.setBackgroundColor(Color.rgb(244, 230, 201));
        TextView app = text("四洲 Limp Bar", 25, Color.rgb(12, 57, 49));
        app.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        TextView error = text(title, 23, Color.rgb(12, 57, 49));
        error.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        error.setPadding(0, 24, 0, 8);
        TextView message = text(detail + "\n\n服务地址：" + endpoint, 17, Color.rgb(38, 69, 62));
        message.setGravity(android.view.Gravity.CENTER);
        message.setPadding(0, 8, 0, 20);
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(android.view.Gravity.CENTER);
        actions.addView(button("重试连接", () -> {
            hideFailure();
            loadTv();
        }));
        actions.addView(button("重新设置地址", this::configure));
        layout.addView(app);
        layout.addView(error);
        layout.addView(message);
        layout.addView(actions);
        webHost.addView(layout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        errorView = layout;
    }

    private void hideFailure() {
        if (webHost != null && errorView != null) {
            webHost.removeView(errorView);
        }
        errorView = null;
    }

    /**
     * Shows the loading overlay before the request; onPageFinished or a failure callback takes it
     * away.
     */
    private void loadTv() {
        if (screen == null) return;
        showLoading();
        screen.loadUrl(endpoint + "/tv");
    }

    /**
     * The frame must become the content view before showLoading, because the overlay methods need
     * webHost. Settings and clients are installed before loadTv, which starts the first request.
     */
    private void openScreen() {
        screen = new WebView(this);
        webHost = new FrameLayout(this);
        webHost.addView(screen, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(webHost);
        showLoading();
        screen.getSettings().setJavaScriptEnabled(true);
        screen.getSettings().setDomStorageEnabled(true);
        // The page is limited to network content: file and content URLs are refused.
        screen.getSettings().setAllowFileAccess(false);
        screen.getSettings().setAllowContentAccess(false);
        // Lets voice clips play without a tap, since the TV page starts them on its own.
        screen.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // Exposes VoiceBridge to page scripts as window.LimpTvAudio; onDestroy removes it before
        // destroying the WebView.
        screen.addJavascriptInterface(new VoiceBridge(), "LimpTvAudio");
        initializeTonePool();
        screen.setWebViewClient(new WebViewClient() {
            // Returning false lets same-origin links load in the WebView; returning true cancels
            // the navigation and shows the blocked-redirect failure instead. Both overloads are
            // overridden so older WebView versions that only call the String form apply the same
            // rule.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!external(request.getUrl())) return false;
                showFailure("页面跳转被拦截", "电视页面请求离开门店服务地址。请检查服务配置后重试。");
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!external(Uri.parse(url))) return false;
                showFailure("页面跳转被拦截", "电视页面请求离开门店服务地址。请检查服务配置后重试。");
                return true;
            }

            // A new page load, including in-page redirects, puts the loading overlay back.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideLoading();
                // Detect the page's own "connection lost" state and surface its hint natively.
                view.evaluateJavascript("(function(){var t=document.getElementById('title'),h=document.getElementById('hint');return t&&t.textContent==='连接中断'?(h?h.textContent:'电视页面脚本未能连接门店'):''})()", value -> {
                    // The script result arrives JSON-encoded, so an empty return is the
                    // two-character literal of two quotes. For a result wrapping a hint, the outer
                    // quotes are stripped and escaped newlines and quotes restored before the hint
                    // is shown natively.
                    if (value == null || value.length() <= 2 || "\"\"".equals(value)) return;
                    String detail = value.replaceAll("^\"|\"$", "")
                            .replace("\\n", "\n").replace("\\\"", "\"");
                    if (!detail.trim().isEmpty()) showFailure("电视页面连接失败", detail);
                });
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed images, scripts and other subresources are ignored; only a main-frame
                // failure replaces the page with an error.
                if (request != null && !request.isForMainFrame()) return;
                String detail = error == null ? "网络请求失败" : error.getDescription().toString();
                showFailure("无法打开电视绑定页", networkHint(error == null ? -1 : error.getErrorCode(), detail));
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                // Only main-frame responses with status 400 or above count; a 404 shows as "HTTP
                // 404" followed by the reason phrase.
                if (request == null || !request.isForMainFrame() || response == null || response.getStatusCode() < 400) return;
                showFailure("门店服务返回错误", "HTTP " + response.getStatusCode() + " " + response.getReasonPhrase()
                        + "。请确认地址指向正在运行的升盲服务。");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The load is always cancelled on a certificate error; it never proceeds past it.
                handler.cancel();
                showFailure("HTTPS 安全连接失败", "电视无法验证门店服务的 HTTPS 证书。请检查证书或改用门店电脑显示的局域网 HTTP 地址。");
            }
        });
        screen.setWebChromeClient(new WebChromeClient() {
            // Errors and warnings are logged in short form; an error is shown on screen only when
            // it comes from tv.js or looks like a syntax error, meaning the TV browser cannot run
            // the page script. Returning true keeps WebView from logging the message itself.
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                if (message != null && message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    String source = message.sourceId() == null ? "" : message.sourceId();
                    String detail = message.message() == null ? "电视页面脚本执行失败" : message.message();
                    logJavascriptDiagnostic(message);
                    if (source.contains("tv.js") || detail.contains("SyntaxError") || detail.contains("Unexpected token")) {
                        showFailure("电视页面不兼容",
                                "电视内置浏览器无法运行绑定页脚本。请更新电视系统/浏览器，或重新加载兼容页面。\n" + detail);
                    }
                } else if (message != null && message.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
                    logJavascriptDiagnostic(message);
                }
                return true;
            }
        });
        // Immersive sticky mode hides the status and navigation bars and lets them return only
        // briefly after a swipe.
        screen.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        loadTv();
    }

    /**
     * Accepts 1 to 48 characters starting with a lowercase letter, then lowercase letters, digits
     * or hyphens, so a key cannot carry a slash or dot into the asset path or cache file name.
     * "silent-prime" is refused even though it matches the pattern.
     */
    private boolean validVoiceKey(String value) {
        return value != null && value.matches("[a-z][a-z0-9-]{0,47}")
                && !"silent-prime".equals(value);
    }

    // Accepts a RIFF/WAVE header, or an ID3 tag / MPEG frame sync for MP3.
    private boolean validAudioBytes(byte[] data, boolean wav) {
        // WAV needs "RIFF" in bytes 0 to 3 and "WAVE" in bytes 8 to 11. MP3 passes with a leading
        // ID3 tag or an MPEG frame sync: byte 0 equal to 0xFF and the top three bits of byte 1
        // set.
        if (wav) {
            return data.length >= 12
                    && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
                    && data[8] == 'W' && data[9] == 'A' && data[10] == 'V' && data[11] == 'E';
        }
        boolean mpegId3 = data.length >= 3 && data[0] == 'I' && data[1] == 'D' && data[2] == '3';
        boolean mpegFrame = data.length >= 2
                && (data[0] & 0xff) == 0xff && (data[1] & 0xe0) == 0xe0;
        return mpegId3 || mpegFrame;
    }

    /**
     * Runs on the audio thread. When the preloaded player holds this key it is taken over with its
     * prepared and preparing state, and the preload fields are cleared without releasing it.
     * Otherwise any preload is released and a new player reads the cached asset file.
     */
    private void startVoice(String key, String callId) {
        MediaPlayer player;
        boolean prepared;
        boolean preparing;
        // Reuse the preloaded player when it holds the requested clip.
        if (key.equals(preloadedVoiceKey) && preloadedVoicePlayer != null) {
            player = preloadedVoicePlayer;
            prepared = preloadedVoiceReady;
            // A player already prepared is never also treated as preparing, so startVoicePlayer
            // starts it instead of waiting for a callback that has already fired.
            preparing = preloadedVoicePreparing && !preloadedVoiceReady;
            preloadedVoicePlayer = null;
            preloadedVoiceKey = "";
            preloadedVoiceReady = false;
            preloadedVoicePreparing = false;
            clearPreloadedVoiceTimeout();
        } else {
            player = null;
            prepared = false;
            preparing = false;
        }
        try {
            if (player == null) {
                releasePreloadedVoicePlayer();
                player = new MediaPlayer();
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDataSource(cachedVoiceAsset(key).getAbsolutePath());
            }
            startVoicePlayer(player, callId, prepared, preparing, null);
        } catch (IOException | RuntimeException ignored) {
            // releaseVoicePlayer accepts null, covering a failure before the player was created.
            releaseVoicePlayer(player);
            reportVoice(callId, "error", 0);
        }
    }

    /**
     * Plays a clip file written by playData; the file is deleted if setup fails, otherwise when
     * the player is released.
     */
    private void startVoice(File dataFile, final String callId) {
        MediaPlayer player = null;
        try {
            releasePreloadedVoicePlayer();
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(dataFile.getAbsolutePath());
            startVoicePlayer(player, callId, false, false, dataFile);
        } catch (IOException | RuntimeException ignored) {
            releaseVoicePlayer(player);
            dataFile.delete();
            reportVoice(callId, "error", 0);
        }
    }

    /**
     * Makes the player current and decides how it starts: prepared players start at once, idle
     * players get prepareAsync with a 12-second timeout, and players whose preparation is already
     * running get only the timeout and start in onPrepared. Listeners set here replace any
     * listeners from preloading.
     */
    private void startVoicePlayer(MediaPlayer player, String callId, boolean prepared,
                                  boolean preparing, File dataFile) {
        // Callbacks from players of an older generation are ignored.
        final int generation = ++voiceGeneration;
        // Releasing the old current player happens after the generation bump, so its late
        // callbacks fail the generation check; the new file and player are then recorded.
        releaseVoicePlayer();
        voiceDataFile = dataFile;
        voicePlayer = player;
        try {
            player.setVolume(1f, 1f);
            // Starts playback once prepared, unless a newer start or a stop has happened
            // meanwhile; then the stale player is released.
            player.setOnPreparedListener(ready -> {
                clearVoicePrepareTimeout();
                if (generation != voiceGeneration) {
                    releaseVoicePlayer(ready);
                    return;
                }
                startPreparedVoice(ready, generation, callId);
            });
            // The duration is read before release, and falls back to 0 if the player no longer
            // reports it. "ended" is reported only for the current generation, while the player is
            // released in every case.
            player.setOnCompletionListener(done -> {
                clearVoicePrepareTimeout();
                int duration = 0;
                try {
                    duration = done.getDuration();
                } catch (RuntimeException ignored) {
                }
                releaseCompletedVoicePlayer(done);
                if (generation == voiceGeneration) reportVoice(callId, "ended", duration);
            });
            // Returning true marks the error handled, so no completion callback follows it.
            player.setOnErrorListener((failed, what, extra) -> {
                clearVoicePrepareTimeout();
                if (generation == voiceGeneration) reportVoice(callId, "error", 0);
                releaseVoicePlayer(failed);
                return true;
            });
            if (prepared) {
                startPreparedVoice(player, generation, callId);
            } else if (!preparing) {
                // If preparation has not finished within 12000 ms and this player is still
                // current, the page gets "error" and the player is released.
                voicePrepareTimeout = () -> {
                    if (generation == voiceGeneration && voicePlayer == player) {
                        reportVoice(callId, "error", 0);
                        releaseVoicePlayer(player);
                    }
                };
                voiceHandler.postDelayed(voicePrepareTimeout, 12000);
                player.prepareAsync();
            } else {
                // Preparation is already running; only guard it with a timeout.
                voicePrepareTimeout = () -> {
                    // Same guard for a player whose preparation began while it was preloaded.
                    if (generation == voiceGeneration && voicePlayer == player) {
                        reportVoice(callId, "error", 0);
                        releaseVoicePlayer(player);
                    }
                };
                voiceHandler.postDelayed(voicePrepareTimeout, 12000);
            }
        } catch (RuntimeException ignored) {
            // Any setup failure ends as one "error" report and a release.
            clearVoicePrepareTimeout();
            reportVoice(callId, "error", 0);
            releaseVoicePlayer(player);
        }
    }

    /**
     * Checks both generation and identity, because a timeout or stop may have replaced the player
     * between preparation and this call. The reported duration is in milliseconds.
     */
    private void startPreparedVoice(MediaPlayer player, int generation, String callId) {
        if (generation != voiceGeneration || voicePlayer != player) return;
        try {
            player.start();
            reportVoice(callId, "started", player.getDuration());
        } catch (RuntimeException ignored) {
            reportVoice(callId, "error", 0);
            releaseVoicePlayer(player);
        }
    }

    /**
     * Runs on the audio thread. A repeat request for the key already loading or loaded keeps that
     * player instead of restarting its preparation.
     */
    private void preloadNextVoice(final String key) {
        if (!validVoiceKey(key)) {
            releasePreloadedVoicePlayer();
            return;
        }
        if (key.equals(preloadedVoiceKey) && preloadedVoicePlayer != null) return;
        releasePreloadedVoicePlayer();
        // Each new preload gets a fresh generation, so callbacks of any earlier preload player
        // fail the checks below.
        final int generation = ++preloadedVoiceGeneration;
        MediaPlayer player = new MediaPlayer();
        preloadedVoicePlayer = player;
        preloadedVoiceKey = key;
        preloadedVoiceReady = false;
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(cachedVoiceAsset(key).getAbsolutePath());
            // Only marks the player ready; playback waits until startVoice takes the player over.
            player.setOnPreparedListener(ready -> {
                if (generation == preloadedVoiceGeneration && preloadedVoicePlayer == player) {
                    clearPreloadedVoiceTimeout();
                    preloadedVoiceReady = true;
                    preloadedVoicePreparing = false;
                }
            });
            // A failed preload is dropped, so a later startVoice for that key builds a fresh
            // player.
            player.setOnErrorListener((failed, what, extra) -> {
                if (generation == preloadedVoiceGeneration && preloadedVoicePlayer == player) {
                    releasePreloadedVoicePlayer();
                }
                return true;
            });
            preloadedVoiceTimeout = () -> {
                if (generation == preloadedVoiceGeneration && preloadedVoicePlayer == player) {
                    releasePreloadedVoicePlayer();
                }
            };
            // Marked as preparing before prepareAsync, so a startVoice arriving before onPrepared
            // only waits for it.
            preloadedVoicePreparing = true;
            // An unprepared preload is dropped after 12000 ms.
            voiceHandler.postDelayed(preloadedVoiceTimeout, 12000);
            player.prepareAsync();
        } catch (IOException | RuntimeException ignored) {
            releasePreloadedVoicePlayer();
        }
    }

    /**
     * The generation bump comes first so any pending callback of the old preload is ignored. The
     * old player is never current, so its release deletes no data file.
     */
    private void releasePreloadedVoicePlayer() {
        preloadedVoiceGeneration++;
        clearPreloadedVoiceTimeout();
        MediaPlayer player = preloadedVoicePlayer;
        preloadedVoicePlayer = null;
        preloadedVoiceKey = "";
        preloadedVoiceReady = false;
        preloadedVoicePreparing = false;
        releaseVoicePlayer(player);
    }

    // Copies a bundled voice asset into the cache so MediaPlayer can open it by path.
    private File cachedVoiceAsset(String key) throws IOException {
        // Shared with playData's temporary clips under the cache directory.
        File directory = new File(getCacheDir(), "tournament-voice");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create audio cache");
        }
        File target = new File(directory, key + ".mp3");
        // A cached copy larger than 128 bytes is reused, so each asset is copied once.
        if (target.isFile() && target.length() > 128) return target;
        // The copy goes to a ".tmp" file and is synced before the rename, so the ".mp3" name only
        // ever points to a complete copy.
        File temporary = new File(directory, key + ".tmp");
        // Throws if the asset does not exist; callers turn that into an error report or a log
        // line.
        InputStream input = getAssets().open("voice/" + key + ".mp3");
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(temporary);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            output.getFD().sync();
        } finally {
            input.close();
            if (output != null) output.close();
        }
        if (!temporary.renameTo(target)) {
            temporary.delete();
            throw new IOException("Cannot install audio cache");
        }
        return target;
    }

    /**
     * May run on any thread. The call id must be 1 to 10 digits because it is inserted into the
     * script as a bare number, and event only comes from fixed strings in this class.
     */
    private void reportVoice(final String callId, final String event, final int duration) {
        if (screen == null || !callId.matches("[0-9]{1,10}")) return;
        if ("0".equals(callId)
                && ("started".equals(event) || "error".equals(event) || "ended".equals(event))) {
            // Call id 0 is the menu's voice test; it reports through a toast because no page
            // script is waiting for it.
            final String toast = "started".equals(event) ? "语音正在播放"
                    : "ended".equals(event) ? "语音测试完成"
                    : "语音测试失败，请检查电视音量";
            mainHandler.post(() -> Toast.makeText(this, toast, Toast.LENGTH_SHORT).show());
        }
        // For call 42 starting a 3500 ms clip the script is
        // "window.LimpNativeVoice&&window.LimpNativeVoice.onNativeEvent(42,'started',3500)". A
        // negative duration is sent as 0, and the guard skips pages without that object.
        final String script = "window.LimpNativeVoice&&window.LimpNativeVoice.onNativeEvent("
                + callId + ",'" + event + "'," + Math.max(0, duration) + ")";
        // Posted to the main thread because the WebView must be used there; screen is checked
        // again because it may have gone by then.
        mainHandler.post(() -> {
            if (screen != null) screen.evaluateJavascript(script, null);
        });
    }

    private void logJavascriptDiagnostic(ConsoleMessage message) {
        String source = message.sourceId() == null ? "" : message.sourceId();
        String resource = source.contains("tv-pair.js") ? "tv-pair.js"
                : source.contains("tv.js") ? "tv.js"
                : source.contains("native-voice.js") ? "native-voice.js"
                : source.contains("voice-runtime") ? "voice-runtime.js"
                : source.contains("clock-beta") ? "clock-beta" : "page";
        String text = message.message() == null ? "" : message.message();
        String kind = text.contains("SyntaxError") || text.contains("Unexpected token")
                ? "SyntaxError"
                : text.contains("ReferenceError") ? "ReferenceError"
                : text.contains("TypeError") ? "TypeError"
                : text.contains("Failed to load resource") || text.contains("NetworkError")
                ? "resource load failure" : "JavaScript diagnostic";
        Log.println(message.messageLevel() == ConsoleMessage.MessageLevel.ERROR
                ? Log.ERROR : Log.WARN, "LimpTV", "JS " + kind + " at "
                + resource + ":" + message.lineNumber());
    }

    /**
     * Callable from any thread; the work runs on the audio thread and is skipped once destroying
     * is set.
     */
    private void stopVoice() {
        postVoice(this::stopVoiceOnAudioThread);
    }

    /**
     * Bumping the generation first makes in-flight callbacks of the current player no-ops, then
     * both the current and preloaded players are released.
     */
    private void stopVoiceOnAudioThread() {
        voiceGeneration++;
        clearVoicePrepareTimeout();
        releaseVoicePlayer();
        releasePreloadedVoicePlayer();
    }

    private void clearVoicePrepareTimeout() {
        if (voicePrepareTimeout != null && voiceHandler != null) {
            voiceHandler.removeCallbacks(voicePrepareTimeout);
        }
        voicePrepareTimeout = null;
    }

    private void clearPreloadedVoiceTimeout() {
        if (preloadedVoiceTimeout != null && voiceHandler != null) {
            voiceHandler.removeCallbacks(preloadedVoiceTimeout);
        }
        preloadedVoiceTimeout = null;
    }

    /**
     * Dropped once destroying is set, so no work lands behind the quit task that onDestroy queues;
     * returns whether the action was queued.
     */
    private boolean postVoice(Runnable action) {
        if (voiceHandler == null || destroying) return false;
        return voiceHandler.post(action);
    }

    private void releaseVoicePlayer() {
        releaseVoicePlayer(voicePlayer);
    }

    /**
     * When the player is current, the release also clears its timeout and takes its data file for
     * deletion; other players, such as a replaced preload, never touch the current file. Listeners
     * are removed before stop so stopping cannot trigger them, and stop errors from an unprepared
     * player are ignored.
     */
    private void releaseVoicePlayer(MediaPlayer player) {
        if (player == null) return;
        boolean current = voicePlayer == player;
        if (current) {
            clearVoicePrepareTimeout();
            voicePlayer = null;
        }
        File file = current && voiceDataFile != null ? voiceDataFile : null;
        if (current) voiceDataFile = null;
        try {
            player.setOnCompletionListener(null);
            player.setOnPreparedListener(null);
            player.setOnErrorListener(null);
        } catch (RuntimeException ignored) {
        }
        try {
            player.stop();
        } catch (RuntimeException ignored) {
        }
        scheduleMediaRelease(player, file, true);
    }

    /**
     * Called from the completion listener: playback has ended, so listener removal and stop are
     * skipped and only the release is scheduled.
     */
    private void releaseCompletedVoicePlayer(MediaPlayer player) {
        if (player == null) return;
        boolean current = voicePlayer == player;
        if (current) {
            clearVoicePrepareTimeout();
            voicePlayer = null;
        }
        File file = current && voiceDataFile != null ? voiceDataFile : null;
        if (current) voiceDataFile = null;
        scheduleMediaRelease(player, file, true);
    }

    // Releases the player off the audio thread; falls back to releasing inline.
    private void scheduleMediaRelease(final MediaPlayer player, final File dataFile,
                                      final boolean alreadyStopped) {
        // If the executor refuses the task, which happens after onDestroy shuts it down, the
        // player is released and its file deleted on the calling thread instead.
        try {
            mediaReleaseExecutor.execute(() -> {
                // Players reach here already stopped when the flag is true; only otherwise is stop
                // tried before release.
                if (!alreadyStopped) {
                    try {
                        player.stop();
                    } catch (RuntimeException ignored) {
                    }
                }
                try {
                    player.release();
                } catch (RuntimeException ignored) {
                }
                if (dataFile != null) dataFile.delete();
            });
        } catch (RuntimeException ignored) {
            try {
                player.release();
            } catch (RuntimeException ignoredAgain) {
            }
            if (dataFile != null) dataFile.delete();
        }
    }

    /**
     * Runs once per pool. Two streams let a countdown tone and the final tone overlap.
     */
    private void initializeTonePool() {
        if (tonePool != null) return;
        tonePool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        // Status 0 means the sample decoded; each sample id is matched to the field it was stored
        // in.
        tonePool.setOnLoadCompleteListener((pool, sampleId, status) -> {
            if (status != 0) {
                Log.w("LimpTV", "Countdown tone preload failed");
                return;
            }
            if (sampleId == countdownToneSample) countdownToneLoaded = true;
            if (sampleId == finalToneSample) finalToneLoaded = true;
        });
        // The asset copy does file I/O, so it runs on its own thread; the loads are posted back to
        // the main thread, where the pool is used.
        new Thread(() -> {
            try {
                String countdown = cachedVoiceAsset("tone-countdown").getAbsolutePath();
                String finalTone = cachedVoiceAsset("tone-countdown-final").getAbsolutePath();
                mainHandler.post(() -> {
                    // The pool may have been released by onDestroy before this runs.
                    if (tonePool == null) return;
                    countdownToneSample = tonePool.load(countdown, 1);
                    finalToneSample = tonePool.load(finalTone, 1);
                });
            } catch (IOException exception) {
                Log.w("LimpTV", "Countdown tone assets unavailable");
            }
        }, "LimpTV-tone-assets").start();
    }

    /**
     * Runs on the main thread. expiresAt is epoch milliseconds, so a tone that waited past its
     * deadline in the queue is dropped; the loaded flags are checked again because playTone's
     * check happened on another thread.
     */
    private void playCountdownTone(String tone, long expiresAt) {
        if (expiresAt <= System.currentTimeMillis() || tonePool == null) return;
        boolean isFinal = "tone-countdown-final".equals(tone);
        if (isFinal ? !finalToneLoaded : !countdownToneLoaded) return;
        // Full volume on both channels, priority 1, no loop, normal rate.
        int stream = tonePool.play(isFinal ? finalToneSample : countdownToneSample,
                1f, 1f, 1, 0, 1f);
        // Only the latest stream of each kind is kept, so stopCountdownTones stops the last
        // countdown and the last final tone.
        if (isFinal) finalToneStream = stream;
        else countdownToneStream = stream;
    }

    private void stopCountdownTones() {
        if (tonePool == null) return;
        if (countdownToneStream != 0) tonePool.stop(countdownToneStream);
        if (finalToneStream != 0) tonePool.stop(finalToneStream);
        countdownToneStream = 0;
        finalToneStream = 0;
    }

    /**
     * Maps known WebView error codes to a hint and adds the browser's description and code; the -1
     * passed when no error object exists falls to the default text.
     */
    private String networkHint(int errorCode, String detail) {
        String hint;
        switch (errorCode) {
            case WebViewClient.ERROR_HOST_LOOKUP:
                hint = "找不到服务器地址。请核对 IP 地址和端口，并确认电视与门店电脑在同一网络。";
                break;
            case WebViewClient.ERROR_CONNECT:
                hint = "无法连接门店服务。请确认电脑上的服务正在运行，并核对地址与端口。";
                break;
            case WebViewClient.ERROR_TIMEOUT:
                hint = "连接超时。请确认电视与门店电脑网络互通后重试。";
                break;
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                hint = "HTTPS 连接失败。若门店服务使用 HTTP，请输入 http:// 开头的地址。";
                break;
            default:
                hint = "请确认地址正确、服务正在运行，并检查电视和门店电脑的网络。";
        }
        return hint + "\n浏览器信息：" + detail + "（错误码 " + errorCode + "）";
    }

    /**
     * On the address form, with no WebView, back behaves normally. Otherwise the menu appears; the
     * same menu opens from the remote's menu key.
     */
    @Override
    public void onBackPressed() {
        if (screen == null) {
            super.onBackPressed();
            return;
        }
        new android.app.AlertDialog.Builder(this)
                .setItems(new String[]{"返回电视首页", "重新设置服务器", "测试语音播报", "退出应用"}, (dialog, option) -> {
                    if (option == 0) {
                        // On the clock-beta page an enabled settings button is clicked so that
                        // page can leave by itself; elsewhere the page goes to "/tv" on the
                        // current origin.
                        screen.evaluateJavascript(
                                "(function(){var exit=document.getElementById('settingsBtn');if(location.pathname==='/clock-beta' && exit && !exit.disabled){exit.click();}else{location.assign('/tv');}})()",
                                null);
                    } else if (option == 1) {
                        configure();
                    } else if (option == 2) {
                        // Uses call id "0" so the result shows as a toast.
                        postVoice(() -> startVoice("prompt-warning-blind", "0"));
                    } else finish();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    @Override
    protected void onDestroy() {
        // Set before anything is released so bridge calls arriving during teardown are not posted.
        destroying = true;
        stopCountdownTones();
        if (voiceHandler != null) {
            // The cleanup is queued behind any voice work already posted. It releases the players,
            // shuts the executor down while letting queued releases finish, and then quits the
            // thread after its queue drains.
            voiceHandler.post(() -> {
                stopVoiceOnAudioThread();
                mediaReleaseExecutor.shutdown();
                if (voiceThread != null) voiceThread.quitSafely();
            });
        }
        if (tonePool != null) {
            tonePool.release();
            tonePool = null;
        }
        if (screen != null) {
            // The bridge is detached before the WebView is destroyed so page scripts lose access
            // to it first.
            screen.removeJavascriptInterface("LimpTvAudio");
            screen.stopLoading();
            screen.destroy();
            screen = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // TV remotes send a menu key; it opens the same menu as back, and does nothing on the form.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (screen != null) onBackPressed();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Methods called from page scripts on a WebView background thread: each one checks its
     * arguments there and hands the work to the audio thread or the main thread.
     */
    private final class VoiceBridge {
        @JavascriptInterface
        public void playAsset(String key, String callId) {
            // An invalid key with a usable call id is answered with "error"; without a valid call
            // id nothing is sent, since reportVoice could not deliver it.
            if (!validVoiceKey(key) || callId == null || !callId.matches("[0-9]{1,10}")) {
                if (callId != null && callId.matches("[0-9]{1,10}")) {
                    reportVoice(callId, "error", 0);
                }
                return;
            }
            postVoice(() -> startVoice(key, callId));
        }

        @JavascriptInterface
        public void preloadAsset(String key) {
            // Invalid keys are ignored quietly, since a failed preload only means startVoice
            // builds the player itself.
            if (!validVoiceKey(key)) return;
            postVoice(() -> preloadNextVoice(key));
        }

        @JavascriptInterface
        public boolean playTone(String tone, long expiresAt) {
            // Returns false for expired times, unknown tone names or samples not loaded yet, so
            // the page learns at once that no tone will play.
            if (expiresAt <= System.currentTimeMillis()) return false;
            if (!"tone-countdown".equals(tone)
                    && !"tone-countdown-final".equals(tone)) return false;
            if ("tone-countdown".equals(tone) ? !countdownToneLoaded : !finalToneLoaded) {
                return false;
            }
            mainHandler.post(() -> playCountdownTone(tone, expiresAt));
            return true;
        }

        @JavascriptInterface
        public void playData(final String dataUrl, final String callId) {
            // Without a valid call id there is no way to report, so the request is dropped
            // silently.
            if (callId == null || !callId.matches("[0-9]{1,10}")) return;
            String header = null;
            if (dataUrl != null && dataUrl.startsWith("data:audio/mpeg;base64,")) {
                header = "data:audio/mpeg;base64,";
            } else if (dataUrl != null && dataUrl.startsWith("data:audio/wav;base64,")) {
                header = "data:audio/wav;base64,";
            }
            // 1048576 bytes encode to 1398104 base64 characters, so this caps the whole URL at
            // roughly the decoded limit below; longer or unknown-type URLs fail before decoding.
            if (dataUrl == null || dataUrl.length() > 1398104 || header == null) {
                reportVoice(callId, "error", 0);
                return;
            }
            File dataFile = null;
            FileOutputStream output = null;
            try {
                // Base64.decode throws IllegalArgumentException on bad input, which the catch
                // below turns into an error report.
                byte[] data = Base64.decode(dataUrl.substring(header.length()), Base64.DEFAULT);
                // Clips must decode to between 128 and 1048576 bytes.
                if (data.length < 128 || data.length > 1048576) {
                    throw new IOException("Voice clip exceeds size limit");
                }
                if (!validAudioBytes(data, header.contains("wav"))) {
                    throw new IOException("Voice clip format is invalid");
                }
                File directory = new File(getCacheDir(), "tournament-voice");
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Cannot create audio cache");
                }
                // Each clip gets a unique file name, so overlapping requests do not overwrite each
                // other.
                dataFile = File.createTempFile("event-", header.contains("wav") ? ".wav" : ".mp3", directory);
                output = new FileOutputStream(dataFile);
                output.write(data);
                // The file is synced and closed before playback is posted, so the player only
                // reads a complete clip.
                output.getFD().sync();
                output.close();
                final File playable = dataFile;
                // Once queued, the file belongs to the audio side, which deletes it when its
                // player is released.
                if (!postVoice(() -> startVoice(playable, callId))) {
                    throw new IOException("Audio thread stopped");
                }
            } catch (IllegalArgumentException | IOException ignored) {
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ignoredAgain) {
                    }
                }
                // On any failure the partly written file is removed before the page gets "error".
                if (dataFile != null) dataFile.delete();
                reportVoice(callId, "error", 0);
            }
        }

        @JavascriptInterface
        public void stop() {
            stopVoice();
        }

        /**
         * Tones are stopped on the main thread, where the pool is used.
         */
        @JavascriptInterface
        public void stopTones() {
            mainHandler.post(() -> stopCountdownTones());
        }
    }
}
