/*
 * Starts SplashScreenActivity as a launcher entry when this broadcast arrives, but only if the
 * "autostart" flag in the MobileDialer preferences is true.
 */
package com.elvalio.itelmobiledialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;

public class AutoStart extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {

    Boolean autostart = false;
    try {
      SharedPreferences sp = context
              .getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
      autostart = sp.getBoolean("autostart", false);
    } catch (ClassCastException ex) {
      autostart = false;
    }

    if (autostart) {
      Intent i = new Intent(context, SplashScreenActivity.class);
      i.setAction(Intent.ACTION_MAIN);
      i.addCategory(Intent.CATEGORY_LAUNCHER);
      // NEW_TASK is required to start an activity from a receiver's non-activity context.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(i);
    }

  }
}
