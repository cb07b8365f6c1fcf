/*
 * Wraps a single MediaPlayer driven by intents. send() starts the service with an action plus url
 * and title extras, and onStartCommand acts on play, pause, resume or stop. The player's listeners
 * update the static state, url and title fields, so status() can report them as JSON without a
 * service reference. Play releases any earlier player first, so at most one stream exists.
 */
package ai.cytato.screen;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONObject;

/** Plays one music URL at a time: play, pause, resume, stop (see ScreenActivity.command). */
public class MusicService extends Service {

  static volatile String state = "stopped", url = "", title = "";
  MediaPlayer player;

  static void send(Context c, String action, String url, String title) {
    c.startService(new Intent(c, MusicService.class).setAction(action)
        .putExtra("url", url).putExtra("title", title));
  }

  static String status() {
    return "{\"ok\":true,\"status\":" + JSONObject.quote(state) + ",\"url\":" + JSONObject.quote(url)
        + ",\"title\":" + JSONObject.quote(title) + "}";
  }

  @Override
  public int onStartCommand(Intent i, int flags, int id) {
    // String.valueOf turns a null action into "null", which matches no case instead of throwing in
    // the switch.
    switch (String.valueOf(i.getAction())) {
      case "play":
        release();
        url = i.getStringExtra("url");
        title = i.getStringExtra("title");
        // Stays "starting" until the asynchronous prepare fires the prepared listener, which
        // starts playback and sets "playing".
        state = "starting";
        player = new MediaPlayer();
        player.setOnPreparedListener(p -> { p.start(); state = "playing"; });
        player.setOnCompletionListener(p -> state = "ended");
        // Returning true marks the error as handled, so the completion listener does not run
        // afterwards and state stays "error".
        player.setOnErrorListener((p, what, extra) -> { state = "error"; return true; });
        try {
          player.setDataSource(url);
          player.prepareAsync();
        } catch (Exception e) {
          Log.e(ScreenActivity.TAG, "music", e);
          state = "error";
        }
        break;
      case "pause":
        if (player != null && player.isPlaying()) { player.pause(); state = "paused"; }
        break;
      case "resume":
        // Resume only acts after a pause made here, not after an error or the end of the track.
        if (player != null && state.equals("paused")) { player.start(); state = "playing"; }
        break;
      case "stop":
        release();
        state = "stopped";
        // Stop also ends the service, and onDestroy's release() then finds player already null.
        stopSelf();
        break;
    }
    return START_NOT_STICKY;
  }

  void release() {
    if (player != null) { player.release(); player = null; }
  }

  @Override
  public void onDestroy() {
    release();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent i) { return null; }
}
