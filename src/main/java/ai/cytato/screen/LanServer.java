/*
 * Serves a small HTTP/1.1 API over raw sockets. start() binds the port and runs an accept loop on
 * its own thread, handing each connection to serve() on a fresh thread. serve() reads the request
 * line and headers with line() and reads exactly Content-Length body bytes. It then checks X-Token
 * against token and routes POST /show to onShow and POST /command to onCommand. Each reply is JSON
 * with Connection: close, and stop() closes the listening socket, which ends the accept loop.
 */
package ai.cytato.screen;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

/** The LAN HTTP API: POST /show (a JSON card), POST /command (text), each with X-Token. */
class LanServer {

  final int port;
  final String token;
  final Function<JSONObject, String> onShow;
  final Function<String, String> onCommand;
  ServerSocket socket;

  LanServer(int port, String token, Function<JSONObject, String> onShow,
      Function<String, String> onCommand) {
    this.port = port;
    this.token = token;
    this.onShow = onShow;
    this.onCommand = onCommand;
  }

  void start() {
    try {
      socket = new ServerSocket(port); // all interfaces: it is a LAN API
    } catch (IOException e) {
      Log.e(ScreenActivity.TAG, "LAN API", e);
      return;
    }
    // Captured locally, so the loop keeps watching the socket it started with even if the field is
    // reassigned later.
    ServerSocket s = socket;
    new Thread(() -> {
      while (!s.isClosed()) {
        try {
          Socket c = s.accept();
          new Thread(() -> serve(c)).start();
        } catch (IOException e) { return; } // closed by stop()
      }
    }).start();
  }

  void stop() {
    try { if (socket != null) socket.close(); } catch (IOException ignored) { }
  }

  void serve(Socket c) {
    try (c) {
      c.setSoTimeout(10000);
      InputStream in = new BufferedInputStream(c.getInputStream());
      // The trailing space lets the route checks match "POST /show " exactly, so "POST /shows" or
      // "POST /show?x" is not taken as /show.
      String req = line(in) + " ";
      String tok = null;
      // Stays 0 when there is no Content-Length header, and the body is then empty.
      int len = 0;
      // Headers end at the first empty line. Names are matched case-insensitively, but values are
      // cut from the original line, e.g. "X-Token: abc" gives "abc".
      for (String h; !(h = line(in)).isEmpty(); ) {
        String k = h.toLowerCase();
        if (k.startsWith("x-token:")) tok = h.substring(8).trim();
        if (k.startsWith("content-length:")) len = Integer.parseInt(h.substring(15).trim());
      }
      String body = new String(in.readNBytes(len), StandardCharsets.UTF_8);
      int code = 200;
      String out;
      // A missing header leaves tok null, which never equals token, so the request gets 401 before
      // its body is parsed.
      if (!token.equals(tok)) {
        code = 401;
        out = error("token");
      } else if (req.startsWith("POST /show ")) {
        String e;
        // onShow returns null on success or an error message. A body that is not a JSON object
        // becomes the error "bad json" with a 400.
        try { e = onShow.apply(new JSONObject(body)); } catch (JSONException x) { e = "bad json"; }
        if (e != null) code = 400;
        out = e == null ? "{\"ok\":true}" : error(e);
      } else if (req.startsWith("POST /command ")) {
        // The command handler's string goes out as the body unchanged, with status 200 even when
        // it reports ok false.
        out = onCommand.apply(body);
      } else {
        code = 404;
        out = error("not found");
      }
      byte[] b = out.getBytes(StandardCharsets.UTF_8);
      String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error")
          + "\r\nContent-Type: application/json\r\nContent-Length: " + b.length
          + "\r\nConnection: close\r\n\r\n";
      c.getOutputStream().write(head.getBytes(StandardCharsets.UTF_8));
      c.getOutputStream().write(b);
    } catch (Exception e) {
      Log.e(ScreenActivity.TAG, "LAN API", e);
    }
  }

  static String error(String e) { return "{\"ok\":false,\"error\":" + JSONObject.quote(e) + "}"; }

  static String line(InputStream in) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // Reads up to a newline or end of stream and drops every carriage return, so both CRLF and LF
    // endings work. At end of stream it returns what it has, possibly empty, which also ends the
    // header loop.
    for (int ch; (ch = in.read()) != -1 && ch != '\n'; ) if (ch != '\r') b.write(ch);
    return b.toString("UTF-8");
  }
}
