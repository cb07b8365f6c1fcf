/*
 * Runs a fullscreen activity that renders content into one WebView, with a small status badge over
 * it. Content arrives three ways: intent extras through handle, JSON and text commands from a LAN
 * server wired to showFromJson and command, and voice replies from the bridge. All three end in
 * show on the UI thread. The token and bridge URL live in the "screen" preferences file, and
 * changing either restarts the server. A remote key starts recording on a worker thread, which
 * runs until the shared recording flag clears or the time cap passes, then wraps the audio as WAV,
 * posts it and shows the reply.
 */
package ai.cytato.screen;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The fullscreen screen activity: shows text/images/video/URL as fullscreen
 * cards, exposes a LAN HTTP API, and toggles a mic from remote keys that posts a
 * WAV to the bridge and shows the card it returns.
 * Config (bridge URL, token) persists in SharedPreferences ("bridge", "token").
 */
public class ScreenActivity extends Activity {

  /**
   * Mono 16-bit samples at this rate make 32000 bytes per second, and wav writes the same rate
   * into the header, so the two must stay in step.
   */
  static final int SAMPLE_RATE = 16000;
  /**
   * Caps one recording at about 7 s, roughly 224000 bytes of PCM at 32000 bytes per second.
   */
  static final int MAX_RECORD_MS = 7000;
  static final String TAG = "CytaToScreen";

  WebView web;
  TextView badge; // small "Listening…/Thinking…" overlay
  final Handler ui = new Handler(Looper.getMainLooper());
  LanServer server;
  SharedPreferences prefs;
  /**
   * The UI thread clears this flag to stop and the recording thread polls it in record; volatile
   * makes the change visible across those threads.
   */
  volatile boolean recording = false;

  /* ---------------- lifecycle ---------------- */

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    prefs = getSharedPreferences("screen", MODE_PRIVATE);

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);

    web = new WebView(this);
    WebSettings ws = web.getSettings();
    ws.setJavaScriptEnabled(true);
    ws.setDomStorageEnabled(true);
    ws.setMediaPlaybackRequiresUserGesture(false);
    ws.setLoadWithOverviewMode(true);
    ws.setUseWideViewPort(true);
    ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
    web.setBackgroundColor(Color.BLACK);
    web.setWebViewClient(new WebViewClient());
    web.setWebChromeClient(new WebChromeClient());
    root.addView(web, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    badge = new TextView(this);
    badge.setTextColor(Color.WHITE);
    badge.setTextSize(22);
    badge.setPadding(36, 18, 36, 18);
    badge.setBackgroundColor(0xCC101418);
    badge.setVisibility(View.GONE);
    FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    bl.bottomMargin = 48;
    root.addView(badge, bl);

    setContentView(root);
    hideSystemUi();
    // Home is drawn first so an intent without a type still leaves a card on screen; handle may
    // then replace it and may already have started the server.
    showHome();
    handle(getIntent());
    if (server == null) restartServer(); // unless the intent's config already started it
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handle(intent);
  }

  @Override
  protected void onDestroy() {
    // A null server means the stored token was too short and no server was started.
    if (server != null) server.stop();
    super.onDestroy();
  }

  void hideSystemUi() {
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
  }

  /* ---------------- intents ----------------
   *
   *   am start -n ai.cytato.screen/.ScreenActivity \
   *     --es token "<tok>" --es bridge "http://bridge.example" \
   *     --es type html --es value "<h1>hi</h1>"
   * Extras:
   *   token   LAN API token
   *   bridge  bridge base URL for voice
   *   listen  a listen command (start <host> <port>|stop|status)
   *   music   a music command (play <url> [title]|pause|resume|stop|status) → MusicService
   *   type    none|home|text|image|video|html|html_b64|url
   *   value   content / URL
   *   title   optional heading
   */
  void handle(Intent intent) {
    // Both config extras are saved before restartServer runs, so one intent carrying token and
    // bridge restarts the server only once, with both values.
    if (intent == null) return;
    boolean cfg = false;
    if (intent.hasExtra("token")) {
      prefs.edit().putString("token", intent.getStringExtra("token")).apply();
      cfg = true;
    }
    if (intent.hasExtra("bridge")) {
      prefs.edit().putString("bridge", intent.getStringExtra("bridge")).apply();
      cfg = true;
    }
    if (cfg) restartServer();
    if (intent.hasExtra("listen")) {
      // command returns a JSON status string, which is only logged here; intent callers get no
      // reply.
      Log.i(TAG, "listen: " + command("listen " + intent.getStringExtra("listen")));
    }
    if (intent.hasExtra("music")) {
      Log.i(TAG, "music: " + command("music " + intent.getStringExtra("music")));
    }
    String type = intent.getStringExtra("type");
    if (type == null) return; // config-only
    show(type, intent.getStringExtra("value"), intent.getStringExtra("title"));
  }

  /* ---------------- LAN API ---------------- */

  void restartServer() {
    // The old server is stopped before the token check, so a short or missing token leaves no
    // server running.
    if (server != null) server.stop();
    String token = prefs.getString("token", "");
    // Tokens under 16 characters disable the LAN API entirely.
    if (token.length() < 16) { server = null; return; }
    // Lifts this thread's StrictMode policy so network work started from the main thread is not
    // flagged.
    StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
    // Port 8765 is fixed; the server gets the token, showFromJson for content and command for text
    // commands.
    server = new LanServer(8765, token, this::showFromJson, this::command);
    server.start();
  }

  /** runs on the HTTP server thread; hop to the UI thread for WebView. */
  String showFromJson(JSONObject o) {
    // Returns null once show is queued, or "missing type" when type is absent or empty; the card
    // itself renders later on the UI thread.
    final String type = o.optString("type", "");
    if (type.isEmpty()) return "missing type";
    ui.post(() -> show(type, o.optString("value", null), o.optString("title", null)));
    return null;
  }

  /** Text commands: "listen start <host> <port>" | "listen stop" |
   *  "listen status" | "music play <url> [title]" | "music stop|pause|resume|status".
   *  Returns a JSON status string. */
  String command(String cmd) {
    String[] w = cmd.trim().split("\\s+");
    if (w.length >= 2 && w[0].equals("music")) {
      switch (w[1]) {
        case "play": {
          if (w.length < 3) return "{\"ok\":false,\"error\":\"music play <url> [title]\"}";
          // The limit-4 split keeps the title's inner spaces, so the example above gives "My Song"
          // rather than "My".
          String title = w.length > 3 ? cmd.trim().split("\\s+", 4)[3] : "";
          MusicService.send(this, "play", w[2], title);
          return "{\"ok\":true,\"status\":\"starting\"}";
        }
        case "pause": case "resume": case "stop":
          MusicService.send(this, w[1], null, null);
          return "{\"ok\":true}";
        case "status":
          return MusicService.status();
      }
    }
    // An unrecognised music subcommand leaves the switch above and ends at the unknown-command
    // reply below.
    if (w.length >= 2 && w[0].equals("listen")) {
      switch (w[1]) {
        case "start": {
          if (w.length < 4) return "{\"ok\":false,\"error\":\"listen start <host> <port>\"}";
          final String host = w[2];
          final int port;
          // A non-numeric port such as "80a" returns the port error before any state changes.
          try { port = Integer.parseInt(w[3]); } catch (NumberFormatException e) {
            return "{\"ok\":false,\"error\":\"port\"}"; }
          // The ListenService state is set to "consent" before ListenActivity is even launched,
          // and the reply reports the same status.
          ListenService.state = "consent";
          // The launch goes through the UI handler because command can run on the server thread;
          // host and port travel as extras.
          ui.post(() -> startActivity(new Intent(this, ListenActivity.class)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
              .putExtra("host", host).putExtra("port", port)));
          return "{\"ok\":true,\"status\":\"consent\"}";
        }
        case "stop":
          ListenService.stop(this);
          return "{\"ok\":true,\"status\":\"idle\"}";
        case "status":
          // JSONObject.quote escapes the status text so the hand-built JSON stays valid; bytesSent
          // is appended as a bare number.
          return "{\"ok\":true,\"status\":" + JSONObject.quote(ListenService.status())
              + ",\"bytes\":" + ListenService.bytesSent + "}";
      }
    }
    return "{\"ok\":false,\"error\":\"unknown command\"}";
  }

  void show(String type, String value, String title) {
    Log.i(TAG, "show type=" + type);
    // Any new content hides the badge, so a Listening or Thinking message never outlives the card
    // it announced.
    badge.setVisibility(View.GONE);
    switch (type) {
      case "image":
        // The URL is escaped into the src attribute, and its origin becomes the base URL, so the
        // media resolves against its own host.
        page("<img src=\"" + attr(value) + "\" style=\"width:100vw;height:100vh;object-fit:contain\">",
            originOf(value));
        break;
      case "video":
        page("<video src=\"" + attr(value)
            + "\" autoplay controls playsinline "
            + "style=\"width:100vw;height:100vh;background:#000\"></video>", originOf(value));
        break;
      case "url":
        web.loadUrl(value); // page loads its own origin (relative assets)
        break;
      case "html":
        // Real base URL so the document keeps an origin (relative fetches).
        web.loadDataWithBaseURL("https://screen.local/", value, "text/html", "utf-8", null);
        break;
      case "html_b64":
        String html;
        // Invalid Base64 raises a RuntimeException; the raw value is then shown as a text card and
        // the break leaves the switch.
        try { html = new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8); }
        catch (RuntimeException e) { card("Bad html_b64", value); break; }
        web.loadDataWithBaseURL("https://screen.local/", html, "text/html", "utf-8", null);
        break;
      case "home":
        showHome();
        break;
      case "none":
        break;
      case "text":
        card(title, value);
        break;
      default:
        // The type name itself becomes the body, so for example type "gif" shows "gif".
        card("Unknown type", type);
        break;
    }
  }

  void showHome() {
    // The hint depends only on whether a bridge URL is stored, since toggleVoice refuses to record
    // without one.
    String hint = prefs.getString("bridge", "").isEmpty()
        ? "Ready. Waiting for something to show."
        : "Ready. Press the mic or red button and speak.";
    card("CytaTo Screen", hint);
  }

  void card(String title, String body) {
    StringBuilder h = new StringBuilder();
    h.append("<div style=\"height:100vh;display:flex;flex-direction:column;")
     .append("justify-content:center;padding:0 9vw;box-sizing:border-box\">");
    // A null or empty title omits the heading; a null body becomes empty text, and pre-wrap keeps
    // the body's newlines.
    if (title != null && !title.isEmpty())
      h.append("<div style=\"font:600 3.2vw system-ui;color:#F2B84B;margin-bottom:2.4vw\">")
       .append(esc(title)).append("</div>");
    h.append("<div style=\"font:400 4.4vw/1.3 system-ui;color:#F4F1EA;white-space:pre-wrap\">")
     .append(esc(body == null ? "" : body)).append("</div></div>");
    page(h.toString());
  }

  /**
   * Cards use the generic origin because they reference no outside assets.
   */
  void page(String inner) { page(inner, "https://screen.local/"); }

  /** http://host[:port]/ origin so the page's relative references target the
   *  right host. HTTP only; falls back to the generic origin otherwise. */
  static String originOf(String url) {
    try {
      Uri u = Uri.parse(url);
      String s = u.getScheme();
      if (!"http".equals(s) || u.getHost() == null) return "https://screen.local/";
      return "http://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "") + "/";
    } catch (Exception e) { return "https://screen.local/"; }
  }

  void page(String inner, String baseUrl) {
    String doc = "<!doctype html><meta name=viewport content=\"width=device-width\">"
        + "<body style=\"margin:0;background:#101418;overflow:hidden\">"
        + inner + "</body>";
    // real origin so the page can fetch relative assets
    web.loadDataWithBaseURL(baseUrl, doc, "text/html", "utf-8", null);
  }

  /**
   * Ampersands are replaced first so the entities added afterwards are not escaped twice; quotes
   * are handled only by attr, for attribute values.
   */
  static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
  static String attr(String s) { return esc(s == null ? "" : s).replace("\"", "&quot;"); }

  /* ---------------- remote → voice ---------------- */

  @Override
  public boolean dispatchKeyEvent(KeyEvent e) {
    int code = e.getKeyCode();
    Log.i(TAG, "key " + KeyEvent.keyCodeToString(code) + " action=" + e.getAction());
    switch (code) {
      case KeyEvent.KEYCODE_SEARCH:
      case KeyEvent.KEYCODE_VOICE_ASSIST:
      case KeyEvent.KEYCODE_ASSIST:
      case KeyEvent.KEYCODE_PROG_RED:
        // Only the first down event toggles voice; repeats and up events are still consumed, so
        // the system never receives these keys.
        if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) toggleVoice();
        return true;
    }
    return super.dispatchKeyEvent(e);
  }

  @Override
  public void onBackPressed() {
    if (recording) { recording = false; return; } // stop recording
    // Back walks WebView history first and then falls back to the home card, so it never leaves
    // the activity.
    if (web.canGoBack()) web.goBack(); else showHome();
  }

  void toggleVoice() {
    // A second press only clears the flag; the recording thread notices it after its current read
    // and uploads what it has.
    if (recording) { recording = false; return; }
    String bridge = prefs.getString("bridge", "");
    if (bridge.isEmpty()) { status("No voice bridge configured"); return; }
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      // The press that opens the permission prompt does not record, so the user must press again
      // once permission is granted.
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
      return;
    }
    recording = true;
    status("Listening…  (press again to stop)");
    new Thread(() -> {
      try {
        byte[] pcm;
        try { pcm = record(); } finally { recording = false; } // another may start meanwhile
        ui.post(() -> status("Thinking…"));
        // bridge was read before the thread started, so a config change during recording does not
        // redirect this upload.
        JSONObject r = post(bridge + "/voice", wav(pcm));
        // Missing fields default to a text card with an empty value.
        ui.post(() -> show(r.optString("type", "text"), r.optString("value", ""),
            r.optString("title", null)));
      } catch (Exception ex) {
        Log.e(TAG, "voice", ex);
        // Any failure, including an HTTP error or unparsable JSON from post, ends as a badge
        // message rather than a card.
        ui.post(() -> status("Voice failed: " + ex.getMessage()));
      }
    }).start();
  }

  void status(String s) { badge.setText(s); badge.setVisibility(View.VISIBLE); }

  byte[] record() {
    // The internal buffer is at least SAMPLE_RATE bytes, half a second of 16-bit mono, even when
    // the reported minimum is smaller.
    int min = AudioRecord.getMinBufferSize(SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
        SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        Math.max(min, SAMPLE_RATE));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Reading in minimum-size chunks means the stop flag and the deadline are rechecked after
    // every chunk.
    byte[] chunk = new byte[min];
    long max = System.currentTimeMillis() + MAX_RECORD_MS;
    rec.startRecording();
    try {
      while (recording && System.currentTimeMillis() < max) {
        int n = rec.read(chunk, 0, chunk.length);
        // Negative results are AudioRecord error codes and are skipped, so the loop keeps going
        // until stop or the deadline.
        if (n > 0) out.write(chunk, 0, n);
      }
    } finally {
      // Runs even if reading throws, so the microphone is always released.
      rec.stop();
      rec.release();
    }
    return out.toByteArray();
  }

  static byte[] wav(byte[] pcm) {
    // A PCM WAV header is 44 bytes: the 12-byte RIFF header, the 24-byte fmt chunk and the 8-byte
    // data header.
    ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
    // The RIFF size counts everything after its own 8 bytes, so 32000 PCM bytes give 32036 and a
    // 32044-byte file; byte rate is SAMPLE_RATE times 2 and block align is 2 for one 16-bit
    // channel.
    b.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes())
     .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
     .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
     .put("data".getBytes()).putInt(pcm.length).put(pcm);
    return b.array();
  }

  JSONObject post(String url, byte[] body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(5000);
    // The bridge gets up to two minutes to answer, but only five seconds to accept the connection.
    c.setReadTimeout(120000);
    c.setDoOutput(true);
    c.setRequestMethod("POST");
    c.setRequestProperty("Content-Type", "audio/wav");
    // The bridge receives the same token that guards the LAN API.
    c.setRequestProperty("X-Token", prefs.getString("token", ""));
    try (OutputStream os = c.getOutputStream()) { os.write(body); }
    int code = c.getResponseCode();
    // Error bodies come from the error stream, which may be null; they are drained but then
    // discarded by the throw below.
    InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] tmp = new byte[8192];
    for (int n; in != null && (n = in.read(tmp)) > 0; ) buf.write(tmp, 0, n);
    // Status 400 or above throws before parsing, so the badge shows only the code, for example
    // "bridge HTTP 502".
    if (code >= 400) throw new Exception("bridge HTTP " + code);
    return new JSONObject(buf.toString("UTF-8"));
  }
}
