/*
 * Records mono 16-bit PCM from the microphone on a worker thread and writes it raw to a TCP
 * socket. state and bytesSent are static, so status queries need no service instance.
 * onStartCommand keeps at most one live worker, stream() loops while worker still names its own
 * thread, and onDestroy clears worker to end that loop.
 */
package ai.cytato.screen;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;

import java.io.OutputStream;
import java.net.Socket;

/** Streams the mic (16 kHz mono 16-bit PCM) to host:port over TCP until stopped. */
public class ListenService extends Service {

  static volatile String state = "idle";
  static volatile long bytesSent;
  volatile Thread worker; // the streaming thread; null ends it

  static String status() { return state; }

  static void stop(Context c) {
    c.stopService(new Intent(c, ListenService.class));
    state = "idle";
  }

  @Override
  public int onStartCommand(Intent i, int flags, int id) {
    // A null intent, or a worker that is still running, leaves the existing stream alone and
    // ignores the new host and port.
    if (i == null || worker != null && worker.isAlive()) return START_NOT_STICKY;
    String host = i.getStringExtra("host");
    int port = i.getIntExtra("port", 0);
    bytesSent = 0;
    worker = new Thread(() -> stream(host, port));
    worker.start();
    return START_NOT_STICKY;
  }

  void stream(String host, int port) {
    AudioRecord rec = null;
    try (Socket s = new Socket(host, port)) {
      int min = AudioRecord.getMinBufferSize(ScreenActivity.SAMPLE_RATE,
          AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
      rec = new AudioRecord(MediaRecorder.AudioSource.MIC, ScreenActivity.SAMPLE_RATE,
          AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
          Math.max(min, ScreenActivity.SAMPLE_RATE));
      rec.startRecording();
      state = "streaming";
      OutputStream out = s.getOutputStream();
      byte[] chunk = new byte[min];
      // Compares identity, so clearing worker in onDestroy, or replacing it, makes this thread
      // leave after its current read.
      while (worker == Thread.currentThread()) {
        int n = rec.read(chunk, 0, chunk.length);
        if (n > 0) { out.write(chunk, 0, n); bytesSent += n; }
      }
    } catch (Exception e) {
      // Any failure, such as a refused connection or a write after the peer closes, ends streaming
      // and records the message for status(). The finally block releases the recorder either way.
      state = "error: " + e.getMessage();
    } finally {
      if (rec != null) rec.release();
    }
  }

  @Override
  public void onDestroy() {
    worker = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent i) { return null; }
}
