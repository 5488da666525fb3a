/*
 * Keeps a static classification of the device's current network in currentNetworkType, which other
 * code reads through isEtisalatNetwork or the field itself. Each start reads the interval, ping
 * URL and activity name extras, replaces any running Timer and schedules NetworkCheckTask to run
 * at once and then every interval. On mobile data, each check matches the operator name against
 * fixed substrings. On Wi-Fi, it sets OTHER_WIFI unless the type is already DU_WIFI or
 * ETISALAT_WIFI, then starts ServerIspLookupTask, whose main-thread callback refines the type from
 * the "org" field of a JSON response.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import app.logging.AppLogger;

import com.elvalio.itelmobiledialer.data.AppPreferences;
import com.elvalio.itelmobiledialer.util.HttpFetcher;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ConnectionService
  extends Service
{
  public static String ACTIVITY_NAME_EXTRA = "activity_name";
  public static String INTERVAL_EXTRA = "interval";
  /**
   * Written on the Timer thread by checkNetworkType and on the main thread by ServerIspLookupTask,
   * so volatile makes each write visible to readers on other threads; OTHER_MOBILE_DATA is also
   * the value used when there is no active network.
   */
  public static volatile NetworkType currentNetworkType = NetworkType.OTHER_MOBILE_DATA;
  public static String TAG = "ConnectionService";
  public static String URL_PING_EXTRA = "url_ping";
  /**
   * Holds the text after the first space of the last "org" value parsed by ServerIspLookupTask,
   * leading space included.
   */
  private static String ispName = null;
  private String activityName;
  private String cachedValue = null;
  /**
   * In seconds; replaced by INTERVAL_EXTRA on each start whose intent is non-null, with 30 as the
   * fallback.
   */
  private int intervalSeconds = 30;
  Handler handler = null;
  private boolean pingDisabled = false;
  private boolean pingInProgress = false;
  int pingPort = 80;
  private Timer pingTimer = null;
  TelephonyManager telephonyManager = null;
  private String urlPing = null;
  
  /**
   * True for ETISALAT, ETISALAT_WIFI, ETISALAT_SOCIAL and ETISALAT_FREE; ETISALAT_3G is not among
   * the tested constants.
   */
  public static boolean isEtisalatNetwork()
  {
    return (currentNetworkType == NetworkType.ETISALAT) || (currentNetworkType == NetworkType.ETISALAT_WIFI) || (currentNetworkType == NetworkType.ETISALAT_SOCIAL) || (currentNetworkType == NetworkType.ETISALAT_FREE) || (currentNetworkType == NetworkType.ETISALAT_FREE);
  }
  
  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // The Handler binds to the looper of the thread running onCreate, which for a service is the
    // main thread.
    this.handler = new Handler();
  }
  
  @Override
  public void onDestroy()
  {
    // Cancelling the Timer stops further network checks once the service is gone.
    this.pingTimer.cancel();
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // A null intent, as on a sticky restart, keeps the interval, URL and activity name from the
    // previous start.
    if (intent != null)
    {
      this.intervalSeconds = intent.getIntExtra(INTERVAL_EXTRA, 30);
      this.urlPing = intent.getStringExtra(URL_PING_EXTRA);
      this.activityName = intent.getStringExtra(ACTIVITY_NAME_EXTRA);
    }
    this.telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
    // Cancelling the old Timer first means repeated starts never leave two periodic checks running
    // at once.
    if (this.pingTimer != null)
    {
      this.pingTimer.cancel();
      this.pingTimer = null;
    }
    this.pingTimer = new Timer();
    // Delay 0 runs the first check immediately, then one runs every intervalSeconds * 1000 ms,
    // e.g. 30 gives 30000 ms; Timer.schedule throws IllegalArgumentException for a period of zero
    // or less.
    this.pingTimer.schedule(new NetworkCheckTask(), 0L, this.intervalSeconds * 1000);
    if (DialerService.loggingEnabled) {
      AppLogger.verbose("Network checker started");
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  /**
   * Returns false only when there is no active network. Wi-Fi is set to OTHER_WIFI unless already
   * refined, and may be refined later by the asynchronous lookup.
   */
  private boolean checkNetworkType()
  {
    // getActiveNetworkInfo returns null when no network is active, which takes the disconnected
    // branch.
    NetworkInfo networkInfo = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    boolean connected = true;
    if (networkInfo != null)
    {
      // Any other type leaves currentNetworkType unchanged.
      if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
      {
        // Keeping a refined Wi-Fi type stops the value dropping back to OTHER_WIFI on every tick
        // while the new lookup runs.
        NetworkType previousType = currentNetworkType;
        if ((previousType != NetworkType.DU_WIFI) && (previousType != NetworkType.ETISALAT_WIFI)) {
          currentNetworkType = NetworkType.OTHER_WIFI;
        }
        // On Wi-Fi the provider is resolved from the public IP's organisation, looked up at the
        // "isp_lookup_url" setting (by default the app's own server)
        new ServerIspLookupTask().execute(new String[] { AppPreferences.getString("isp_lookup_url", DialerService.baseUrl + "/json") });
      }
      else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
      {
        // Matching is case-insensitive and runs in order, so a name containing both substrings
        // yields ETISALAT, and the second test matches those two letters anywhere in the name.
        String operatorName = this.telephonyManager.getNetworkOperatorName().toUpperCase();
        if (DialerService.loggingEnabled) {
          AppLogger.info("Operator Name: " + operatorName);
        }
        if (operatorName.toLowerCase().contains("etisalat")) {
          currentNetworkType = NetworkType.ETISALAT;
        } else if (operatorName.toLowerCase().contains("du")) {
          currentNetworkType = NetworkType.DU;
        } else {
          currentNetworkType = NetworkType.OTHER_MOBILE_DATA;
        }
        System.currentTimeMillis();
      }
    }
    else
    {
      connected = false;
    }
    if (!connected)
    {
      if (DialerService.loggingEnabled) {
        AppLogger.debug("Noconnection Sam");
      }
      // With no network, the type resets to the same default the field starts with.
      currentNetworkType = NetworkType.OTHER_MOBILE_DATA;
    }
    return connected;
  }
  
  /**
   * The mobile values ETISALAT, DU and OTHER_MOBILE_DATA and the Wi-Fi values DU_WIFI,
   * ETISALAT_WIFI and OTHER_WIFI are the ones this service assigns.
   */
  public static enum NetworkType
  {
    ETISALAT_WIFI,  ETISALAT_3G,  ETISALAT_SOCIAL,  ETISALAT_FREE,  ETISALAT,  DU_WIFI,  DU_3G,  DU_SOCIAL,  DU_FREE,  DU,  OTHER_MOBILE_DATA,  OTHER_WIFI;
    
    private NetworkType() {}
  }
  
  /**
   * Runs on the Timer's own thread; an exception escaping a TimerTask ends that thread and cancels
   * every later run, hence the catch-all.
   */
  final class NetworkCheckTask
    extends TimerTask
  {
    NetworkCheckTask() {}
    
    @Override
    public final void run()
    {
      try
      {
        ConnectionService.this.checkNetworkType();
        return;
      }
      catch (Exception e)
      {
        AppLogger.logException(e);
      }
    }
  }
  
  /**
   * Each Wi-Fi check starts a new instance: doInBackground fetches the URL body off the main
   * thread, and onPostExecute parses it on the main thread.
   */
  final class ServerIspLookupTask
    extends AsyncTask
  {
    private static String fetchIpInfo(String... urls)
    {
      // Only the first URL is used; execute is always given a one-element array.
      String url = urls[0];
      return HttpFetcher.fetch(url);
    }
    
    private void handleIpInfoResponse(String response)
    {
      super.onPostExecute(response);
      if (response != null) {
        try
        {
          if (DialerService.loggingEnabled) {
            AppLogger.debug("Server response " + response);
          }
          // getString throws JSONException when "org" is missing, which the catch below turns into
          // OTHER_WIFI.
          ConnectionService.ispName = new JSONObject(response).getString("org");
          if (DialerService.loggingEnabled) {
            AppLogger.debug("Wifi: " + ConnectionService.ispName);
          }
          // Drops everything before the first space, e.g. "AS1234 Some Net" becomes " Some Net";
          // with no space, indexOf gives -1, substring throws, and the catch sets OTHER_WIFI.
          ConnectionService.ispName = ConnectionService.ispName.substring(ConnectionService.ispName.indexOf(" "));
          if (DialerService.loggingEnabled) {
            AppLogger.info("ISP: " + ConnectionService.ispName);
          }
          // Both organisation tests are case-insensitive substring matches, checked in this order,
          // and any other organisation gives OTHER_WIFI.
          if (ConnectionService.ispName.toLowerCase().contains("emirates integrated telecommunications company"))
          {
            ConnectionService.currentNetworkType = ConnectionService.NetworkType.DU_WIFI;
            AppLogger.info("ISP: DU");
            return;
          }
          if (ConnectionService.ispName.toLowerCase().contains("emirates telecommunications corporation"))
          {
            ConnectionService.currentNetworkType = ConnectionService.NetworkType.ETISALAT_WIFI;
            AppLogger.info("ISP: ETISALAT");
            return;
          }
          ConnectionService.currentNetworkType = ConnectionService.NetworkType.OTHER_WIFI;
          AppLogger.info("OTHER_WIFI");
          return;
        }
        catch (Exception e)
        {
          AppLogger.logException(e);
          ConnectionService.currentNetworkType = ConnectionService.NetworkType.OTHER_WIFI;
          AppLogger.info("OTHER_WIFI");
          return;
        }
      }
      // A null response also falls back to OTHER_WIFI, so a failed lookup never leaves a refined
      // Wi-Fi type in place.
      if (DialerService.loggingEnabled) {
        AppLogger.error("Server response: Failed to get server response");
      }
      ConnectionService.currentNetworkType = ConnectionService.NetworkType.OTHER_WIFI;
      AppLogger.info("OTHER_WIFI");
    }
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      // The cast holds because execute was passed a String[], which becomes the varargs array
      // itself.
      return fetchIpInfo((String[])params);
    }
    
    @Override
    protected final void onPostExecute(Object result)
    {
      handleIpInfoResponse((String)result);
    }
    
    @Override
    protected final void onPreExecute()
    {
      super.onPreExecute();
    }
  }
}
