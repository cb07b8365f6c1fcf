/*
 * Drives ScreenActivity in Robolectric as if it ran on a device. device() fakes the permission,
 * the media stack and a real-time microphone, and start() builds the activity. step() advances the
 * main looper, then creates, starts or destroys the services and activities the app asked for.
 * run() reads intent extras from system properties and feeds stdin lines to type() from a reader
 * thread. After each step, print() shows screen and badge changes until stdin ends.
 */
package ai.cytato.screen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, with Robolectric as the device: `am start` extras come as system properties;
 * typed lines are the remote (red, back) or the user (allow, deny), until stdin ends.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  ActivityController<ScreenActivity> screen;
  final Map<String, ServiceController<?>> services = new HashMap<>();
  Object page;
  String url, badge = "";

  /** The user and hardware: RECORD_AUDIO granted, a real-time mic (a WAV, then silence),
   *  a media stack that plays any URL. */
  static void device(String wav) throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // Any URL resolves to media 180000 ms long with a 100 ms preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 100));
    // Without a WAV path the clip is only an empty 44-byte header, so the mic yields silence.
    byte[] f = wav == null ? new byte[44] : Files.readAllBytes(Paths.get(wav));
    byte[] pcm = Arrays.copyOfRange(f, 44, f.length); // after a plain 44-byte header
    ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
      final long t0 = System.nanoTime();
      long read;

      @Override
      public int readInByteArray(byte[] out, int off, int n, boolean blocking) {
        // Paces reads to 32000 bytes per second, which is 16-bit mono at 16 kHz. After handing out
        // read+n bytes it sleeps until that many milliseconds have passed since t0, e.g. 3200
        // bytes wait until 100 ms. An interrupt returns 0 bytes.
        try { Thread.sleep(Math.max(0, (read + n) * 1000 / 32000 - (System.nanoTime() - t0) / 1000000)); }
        catch (InterruptedException e) { return 0; }
        // Copies WAV samples while they last, then pads with zeros, so the mic never runs dry.
        for (int k = 0; k < n; k++, read++) out[off + k] = read < pcm.length ? pcm[(int) read] : 0;
        return n;
      }
    });
  }

  ScreenActivity start(Intent intent) {
    return (screen = Robolectric.buildActivity(ScreenActivity.class, intent).setup()).get();
  }

  /** One turn: the looper, then the services and activities started or stopped. */
  void step() throws Exception {
    // Runs main-looper tasks due within the next 20 ms of fake time, so posted callbacks and
    // player listeners fire.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    // Stops are handled before starts, so a stop then a start in one turn yields a freshly created
    // service.
    for (Intent i; (i = app.getNextStoppedService()) != null; ) destroy(i);
    for (Intent i; (i = app.getNextStartedService()) != null; ) {
      String c = i.getComponent().getClassName();
      // One controller per service class: later intents to the same class reuse the created
      // instance.
      if (!services.containsKey(c)) services.put(c, Robolectric.buildService((Class) Class.forName(c), i).create());
      // A service that called stopSelf during this command, such as MusicService on stop, is
      // destroyed right away.
      if (shadowOf(services.get(c).withIntent(i).startCommand(0, 1).get()).isStoppedBySelf()) destroy(i);
    }
    // Activities the app launched, such as ListenActivity, are built up to resumed, so their
    // dialogs appear.
    for (Intent i; (i = app.getNextStartedActivity()) != null; )
      Robolectric.buildActivity((Class) Class.forName(i.getComponent().getClassName()), i).setup();
  }

  void destroy(Intent i) {
    ServiceController<?> s = services.remove(i.getComponent().getClassName());
    if (s != null) s.destroy();
  }

  /** Steps until done, for 10 s at most. */
  boolean until(BooleanSupplier done) throws Exception {
    // Checks before each step and gives up after 10 s of wall-clock time, returning false.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; step())
      if (done.getAsBoolean()) return true;
    return false;
  }

  void type(String line) {
    ScreenActivity a = screen.get();
    if (line.equals("back")) a.onBackPressed();
    if (line.equals("red")) {
      a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED));
      a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PROG_RED));
    }
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    // allow and deny only click when a dialog is showing. back and red act on the activity
    // instead.
    if (d != null && d.isShowing() && line.matches("allow|deny"))
      d.getButton(line.equals("allow") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE)
          .performClick();
  }

  /** Prints a new page or badge. */
  void print() {
    ShadowWebView w = shadowOf(screen.get().web);
    ShadowWebView.LoadDataWithBaseURL d = w.getLastLoadDataWithBaseURL();
    // Compares by reference, so the page prints only after a new loadDataWithBaseURL call.
    if (d != page) {
      // Renders the HTML to plain text and turns object-replacement characters into spaces. A page
      // with no text prints its raw HTML.
      String text = Html.fromHtml(d.data, Html.FROM_HTML_MODE_LEGACY).toString().replace('\uFFFC', ' ').trim();
      System.out.println("screen: " + (text.isEmpty() ? d.data : text));
    }
    if (!Objects.equals(w.getLastLoadedUrl(), url)) System.out.println("screen: " + w.getLastLoadedUrl());
    TextView t = screen.get().badge;
    String b = t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    // A hidden or empty badge prints nothing, and a visible one prints only when its text changes.
    if (!b.isEmpty() && !b.equals(badge)) System.out.println("badge: " + b);
    page = d;
    url = w.getLastLoadedUrl();
    badge = b;
  }

  @Test
  public void run() throws Exception {
    device(System.getProperty("mic"));
    Intent intent = new Intent();
    // Each of these properties set on the JVM command line becomes a string extra on the launch
    // intent.
    for (String k : new String[]{"token", "bridge", "listen", "music", "type", "value", "title"})
      if (System.getProperty(k) != null) intent.putExtra(k, System.getProperty(k));
    start(intent);
    BlockingQueue<String> typed = new LinkedBlockingQueue<>();
    new Thread(() -> {
      for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) typed.add(in.nextLine().trim());
      // A NUL line marks the end of stdin and ends the main loop below.
      typed.add("\0");
    }).start();
    // Waits up to 20 ms per turn. A timeout yields null, which still steps and prints, so the
    // screen keeps updating while nobody types.
    for (String line = ""; !"\0".equals(line); line = typed.poll(20, TimeUnit.MILLISECONDS)) {
      if (line != null) type(line);
      step();
      print();
    }
    screen.pause().stop().destroy();
  }
}
