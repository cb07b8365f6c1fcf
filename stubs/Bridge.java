// Stand-in for the voice bridge that ScreenActivity posts its WAV to. It understands no
// speech: POST /voice answers a text card saying what it heard (rate, length, peak level).
// Run: java stubs/Bridge.java [port]   (8080)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Bridge {

  public static void main(String[] args) throws Exception {
    HttpServer http = HttpServer.create(new InetSocketAddress(args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
    http.createContext("/voice", Bridge::voice);
    http.start();
  }

  /** A 16-bit WAV with the 44-byte header that the app writes. */
  static void voice(HttpExchange x) throws java.io.IOException {
    byte[] w = x.getRequestBody().readAllBytes();
    ByteBuffer b = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN);
    String out = "{\"error\":\"not a WAV\"}";
    boolean wav = w.length >= 44 && new String(w, 0, 4).equals("RIFF") && new String(w, 8, 4).equals("WAVE");
    if (wav) {
      int peak = 0;
      for (int i = 44; i + 1 < w.length; i += 2) peak = Math.max(peak, Math.abs(b.getShort(i)));
      out = String.format("{\"type\":\"text\",\"title\":\"Heard you\",\"value\":\"%.1f s of audio at %d Hz, peak %d%%\"}",
          (w.length - 44) / (double) b.getInt(28), b.getInt(24), peak * 100 / 32768);
    }
    x.sendResponseHeaders(wav ? 200 : 400, out.length());
    x.getResponseBody().write(out.getBytes());
    x.close();
  }
}
