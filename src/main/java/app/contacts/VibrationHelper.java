/*
 * Vibrates the device for the given number of milliseconds, but only when
 * AppSettings.isDialerVibrate returns true. The call runs on a new thread. On API 26 and later it
 * uses a one-shot VibrationEffect at default amplitude; earlier versions use the plain millisecond
 * call.
 */
package app.contacts;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class VibrationHelper {
 private Context context;
 private AppSettings vibrationSettings;
 private Vibrator vibrator;
 public VibrationHelper(Context context) {
  super();
  this.context = context;
  this.vibrationSettings = new AppSettings(context);
  this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
 }
 public void vibrate(final int millis) {
  if (vibrationSettings.isDialerVibrate(context)) {
   new Thread(new Runnable() {
    public void run() {
     if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
     } else {
      vibrator.vibrate(millis);
     }
    }
   }).start();
  }
 }
}
