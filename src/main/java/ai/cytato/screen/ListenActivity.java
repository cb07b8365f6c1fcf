/*
 * Shows a consent dialog naming the target host and port from the launching intent. Allow starts
 * ListenService with the same extras, while Deny or cancelling records "denied" in
 * ListenService.state. If RECORD_AUDIO is not yet granted, allow() requests it and returns.
 * onRequestPermissionsResult then calls allow() again on a grant, or deny() otherwise.
 */
package ai.cytato.screen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** Asks the user's consent to stream the mic to host:port, then starts ListenService. */
public class ListenActivity extends Activity {

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    Intent i = getIntent();
    new AlertDialog.Builder(this)
        .setTitle("Stream the microphone?")
        .setMessage("It goes to " + i.getStringExtra("host") + ":" + i.getIntExtra("port", 0))
        .setPositiveButton("Allow", (d, w) -> allow())
        .setNegativeButton("Deny", (d, w) -> deny())
        .setOnCancelListener(d -> deny())
        .show();
  }

  void allow() {
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
      return;
    }
    // putExtras copies the host and port extras, so the service streams to the same target the
    // dialog named.
    startService(new Intent(this, ListenService.class).putExtras(getIntent()));
    finish();
  }

  void deny() {
    ListenService.state = "denied";
    finish();
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
    if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) allow(); else deny();
  }
}
