package ai.cytato.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job as the start runs it: through ScreenActivity, with Launch as the device. */
@RunWith(RobolectricTestRunner.class)
public class ScreenActivityTest {

  static final String TOKEN = "0123456789abcdef";
  final Launch host = new Launch();
  ScreenActivity a;

  @Before
  public void device() throws Exception { Launch.device(null); }

  @After
  public void close() { host.screen.pause().stop().destroy(); }

  String page() { return shadowOf(a.web).getLastLoadDataWithBaseURL().data; }

  static Intent show(String type, String value) {
    return new Intent().putExtra("type", type).putExtra("value", value);
  }

  boolean music(String status) throws Exception {
    // Steps the app for up to 10 s until MusicService.status() contains the text in quotes. The
    // text may span several JSON fields, as in lanApiCommands.
    return host.until(() -> MusicService.status().contains("\"" + status + "\""));
  }

  /** The LAN API's code, then body. */
  static String http(String path, String token, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765" + path).openConnection();
    c.setRequestProperty("X-Token", token);
    c.setDoOutput(true);
    c.getOutputStream().write(body.getBytes("UTF-8"));
    // HttpURLConnection throws from getInputStream on 4xx and 5xx codes, so those bodies come from
    // the error stream.
    InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
    // Joins code and body, e.g. "200 {\"ok\":true}".
    return c.getResponseCode() + " " + new String(in.readAllBytes(), "UTF-8");
  }

  @Test
  public void homeHintFollowsTheBridge() { // job 1
    a = host.start(new Intent());
    assertTrue(page().contains("Waiting for"));
    // A bridge given by a later intent changes the home hint from waiting to the mic prompt.
    a.onNewIntent(show("home", null).putExtra("bridge", "http://127.0.0.1:9"));
    assertTrue(page().contains("Press the mic"));
  }

  @Test
  public void configIsKeptAcrossRestarts() { // job 2
    a = host.start(new Intent().putExtra("token", TOKEN).putExtra("bridge", "http://127.0.0.1:9"));
    assertTrue(a.server != null);
    close();
    // Restarting with an empty intent expects the token and bridge to outlive the destroyed
    // activity.
    a = host.start(new Intent());
    assertTrue(a.server != null);
    assertTrue(page().contains("Press the mic"));
    // A short token is expected to stop the LAN server, leaving server null.
    a.onNewIntent(new Intent().putExtra("token", "short"));
    assertEquals(null, a.server);
  }

  @Test
  public void showsEachType() { // job 3
    a = host.start(show("text", "body").putExtra("title", "<b>&"));
    // The title is expected to be HTML-escaped inside a text card.
    assertTrue(page().contains("&lt;b&gt;&amp;"));
    a.onNewIntent(show("html_b64", Base64.encodeToString("<h1>hi</h1>".getBytes(), Base64.DEFAULT)));
    assertEquals("<h1>hi</h1>", page());
    // A value that does not decode is expected to give an error page instead.
    a.onNewIntent(show("html_b64", "x"));
    assertTrue(page().contains("Bad html_b64"));
    a.onNewIntent(show("qr", "x"));
    assertTrue(page().contains("Unknown type") && page().contains(">qr<"));
  }

  @Test
  public void backShowsHome() { // job 9
    a = host.start(show("text", "a card"));
    a.onBackPressed();
    assertTrue(page().contains("Ready."));
  }

  @Test
  public void lanApiShowsAndRefuses() throws Exception { // job 4
    a = host.start(new Intent().putExtra("token", TOKEN));
    // The card reaches the page only after host.step() runs the main looper.
    assertEquals("200 {\"ok\":true}", http("/show", TOKEN, "{\"type\":\"text\",\"value\":\"from lan\"}"));
    host.step();
    assertTrue(page().contains("from lan"));
    // An empty JSON object is refused with the handler's message and a 400.
    assertEquals("400 {\"ok\":false,\"error\":\"missing type\"}", http("/show", TOKEN, "{}"));
    assertEquals("401 {\"ok\":false,\"error\":\"token\"}", http("/show", "wrong", "{\"type\":\"home\"}"));
  }

  @Test
  public void lanApiCommands() throws Exception { // jobs 5 and 6
    a = host.start(new Intent().putExtra("token", TOKEN));
    // Play answers at once with "starting". Preparing then needs looper steps, so music() waits
    // for "playing".
    assertEquals("200 {\"ok\":true,\"status\":\"starting\"}",
        http("/command", TOKEN, "music play http://127.0.0.1:9/a.mp3 Morning Song"));
    // JSONObject.quote escapes slashes, hence the backslashes expected in the URL.
    assertTrue(music("playing\",\"url\":\"http:\\/\\/127.0.0.1:9\\/a.mp3\",\"title\":\"Morning Song"));
    for (String[] s : new String[][]{{"pause", "paused"}, {"resume", "playing"}, {"stop", "stopped"}}) {
      a.command("music " + s[0]);
      assertTrue(music(s[1]));
    }
    // Unknown commands still get 200, with ok false in the body.
    assertEquals("200 {\"ok\":false,\"error\":\"unknown command\"}", http("/command", TOKEN, "dance"));
  }

  @Test
  public void listenStreamsAfterConsent() throws Exception { // job 7
    a = host.start(new Intent());
    // Port 0 picks a free local port, and this socket is the receiving end of the stream.
    try (ServerSocket ear = new ServerSocket(0)) {
      a.command("listen start 127.0.0.1 " + ear.getLocalPort());
      host.step();
      // The dialog appears only once step() has built ListenActivity, and allow starts
      // ListenService on the next step.
      host.type("allow");
      host.step();
      ear.setSoTimeout(5000);
      try (Socket s = ear.accept()) {
        // Any received byte shows the stream connected. The status must then report streaming with
        // a nonzero byte count.
        assertTrue(s.getInputStream().read(new byte[100]) > 0);
        assertTrue(host.until(() -> a.command("listen status").matches(".*streaming\",\"bytes\":[1-9].*")));
      }
    }
    assertEquals("{\"ok\":true,\"status\":\"idle\"}", a.command("listen stop"));
    a.command("listen start 127.0.0.1 9");
    host.step();
    // Deny starts no service, so nothing connects to port 9 and the status reads denied.
    host.type("deny");
    host.step();
    assertEquals("denied", ListenService.status());
  }

  @Test
  public void voiceGoesToTheBridge() throws Exception { // job 8
    // One-element arrays let the handler lambda store the posted body and read the reply code.
    ByteBuffer[] posted = new ByteBuffer[1];
    int[] answer = {200};
    HttpServer bridge = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    bridge.createContext("/voice", x -> {
      // Little-endian order reads the WAV header fields checked below.
      posted[0] = ByteBuffer.wrap(x.getRequestBody().readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
      String card = "{\"value\":\"token " + x.getRequestHeaders().getFirst("X-Token") + "\"}";
      // The delay in milliseconds equals the reply code: 200 ms at first, 500 ms once the bridge
      // fails.
      try { Thread.sleep(answer[0]); } catch (InterruptedException e) { }
      x.sendResponseHeaders(answer[0], card.length());
      x.getResponseBody().write(card.getBytes());
      x.close();
    });
    bridge.start();
    a = host.start(new Intent().putExtra("token", "t")
        .putExtra("bridge", "http://127.0.0.1:" + bridge.getAddress().getPort()));
    // Two reds 300 ms apart are expected to record and post a clip. The reply card echoes X-Token,
    // so the page shows "token t".
    host.type("red");
    Thread.sleep(300);
    host.type("red");
    assertTrue(host.until(() -> page().contains("token t")));
    ByteBuffer wav = posted[0];
    // Checks the RIFF tag, the rate at offset 24, the channels at 22 and the bits at 34. The data
    // size at 40 must equal everything after the 44-byte header.
    assertEquals("RIFF 16000 1 16 " + (wav.limit() - 44), new String(wav.array(), 0, 4) + " "
        + wav.getInt(24) + " " + wav.getShort(22) + " " + wav.getShort(34) + " " + wav.getInt(40));
    answer[0] = 500;
    host.type("red");
    host.type("red");
    Thread.sleep(200);
    // A third red during the slow failing reply is expected to start a new recording, checked once
    // the failure badge shows.
    host.type("red"); // while the bridge is busy
    assertTrue(host.until(() -> a.badge.getText().toString().equals("Voice failed: bridge HTTP 500")));
    Thread.sleep(100);
    assertTrue(a.recording);
    bridge.stop(0);
  }

  @Test
  public void voiceNeedsBridgeAndPermission() throws Exception { // job 8
    a = host.start(new Intent());
    host.type("red");
    // Without a bridge, red only shows this badge.
    assertEquals("No voice bridge configured", a.badge.getText().toString());
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
    a.onNewIntent(new Intent().putExtra("bridge", "http://127.0.0.1:9"));
    host.type("red");
    // With a bridge but RECORD_AUDIO denied, red is expected to request the permission.
    assertEquals(Manifest.permission.RECORD_AUDIO,
        shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
  }
}
