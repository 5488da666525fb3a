/*
 * Handles profile pictures and profile details for the dialer: it works out on-device paths for
 * pictures and other app folders, and it decodes images down-sampled to a requested size, rotated
 * to match their EXIF orientation. Profile updates and fetches run in ProfileUpdateTask, which
 * asks the server for a nonce, hashes nonce, user and password with md5Hash, and posts the real
 * request. Its onPostExecute then turns the numeric status into alerts, a toast, a local broadcast
 * or SharedPreferences writes. FetchCountryTask scrapes option tags for a country list.
 * ImageDownloadTask gets a download nonce and hands off to FileDownloader, while picture and file
 * transfers go to ProfileApi and FileMessageApi.
 */
package com.elvalio.itelmobiledialer.profile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.elvalio.api.fileApi.FileApiError;
import com.elvalio.api.fileApi.callback.DownloadCallback;
import com.elvalio.api.fileApi.callback.ResultCallback;
import com.elvalio.itelmobiledialer.api.FileMessageApi;
import com.elvalio.itelmobiledialer.api.ProfileApi;
import com.elvalio.itelmobiledialer.ims.filetransfer.FileDownloader;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ContactHelper;
import app.logging.AppLogger;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Final class with both static helpers and per-instance state; the Context and
 * LocalBroadcastManager set in the constructor are used by the inner tasks for dialogs, broadcasts
 * and preferences, so tasks must be started through an instance.
 */
public final class ProfilePictureManager
{
  /**
   * Called by fetchProfilePicture only when the download succeeds; a null listener is allowed and
   * simply skipped.
   */
  public static abstract interface OnCompleteListener
  {
    public abstract void onComplete();
  }
  
  /**
   * Handed unchanged to ProfileApi.uploadProfileImage by displayImageFromUri; displayImage and
   * loadImageFromServer pass null instead.
   */
  public static abstract interface OnDoneListener
  {
    public abstract void onDone();
  }
  
  /**
   * ImageDownloadTask calls this on the main thread, passing the file id given at construction as
   * msgId and its notifyOnFinish flag as isThumbnail.
   */
  public static abstract interface OnImageDownloadListener
  {
    public abstract void onImageDownloaded(String msgId, Boolean success, boolean isThumbnail);
  }

  /**
   * Receives the parsed ProfileInfo on the main thread, and only when the fetched status equals
   * RESPONSE_TYPE_SUCCESSFULL.
   */
  public static abstract interface OnProfileInfoListener
  {
    public abstract void onProfileInfo(ProfilePictureManager.ProfileInfo profileInfo);
  }

  /**
   * The outer list always holds two parallel lists: index 0 the country names and index 1 their
   * numeric ids as strings, with matching positions.
   */
  public static abstract interface OnCountryListListener
  {
    public abstract void onCountryList(ArrayList<ArrayList<String>> countries);
  }

  /**
   * Passed through sendRequest to FileMessageApi.uploadFile without being called here.
   */
  public static abstract interface OnResultListener
  {
    public abstract void onResult(String msgId, String percent);
  }

  /**
   * Given to FileDownloader by ImageDownloadTask and to FileMessageApi by downloadImage for
   * progress reports.
   */
  public static abstract interface OnDownloadListener
  {
    public abstract void onDownloadStatusChanged(String msgId, String percent);
  }

  /**
   * Passed through sendRequest to FileMessageApi.uploadFile without being called here.
   */
  public static abstract interface OnInfoUpdateListener
  {
    public abstract void onInfoUpdated(String toUser, String toGroup, String fileName, String filePath, String caption, String msgId, boolean success);
  }

  /**
   * Filled by parseProfileInfo; statusCode holds the server status or RESULT_NONCE_FAILED (-1)
   * when the reply could not be read, and any field the reply lacks stays null.
   */
  public static final class ProfileInfo
  {
    public int statusCode;
    public String name;
    public String email;
    public String nationality;
    public String dateOfBirth;
  }

  /**
   * Raw AsyncTask started by fetchCountries with one URL; the network work runs off the main
   * thread and the callback runs on it.
   */
  private final class FetchCountryTask extends AsyncTask
  {
    /**
     * Called without a null check in deliverResult, so fetchCountries must be given a non-null
     * listener.
     */
    private OnCountryListListener callback;

    private FetchCountryTask(OnCountryListListener callback)
    {
      this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] uri)
    {
      // fetchCountries passes a String[], which the raw varargs execute hands through as this
      // array, so the cast holds; only element 0 is used.
      return fetchCountryList((String[]) uri);
    }

    @Override
    protected void onPostExecute(Object result)
    {
      // Runs on the main thread; the result is always the two-list structure built below, even
      // after a failure.
      deliverResult((ArrayList) result);
    }

    private void deliverResult(ArrayList countries)
    {
      this.callback.onCountryList(countries);
    }

    /**
     * Sends a GET to the URL and scrapes every option element out of the HTML reply; errors are
     * logged and swallowed, so callers get empty lists instead of an exception.
     */
    private static ArrayList<ArrayList<String>> fetchCountryList(String... uri)
    {
      ArrayList out = new ArrayList();
      ArrayList names = new ArrayList();
      ArrayList ids = new ArrayList();
      HttpURLConnection connection = null;
      String status = uri[0];
      // Sets the process-wide keep-alive property before the connection is opened, as it must be
      // set first to have any effect.
      ProfilePictureManager.prepareConnection();
      String line;
      try
      {
        URL url = new URL(status);
        connection = (HttpURLConnection) url.openConnection();
        // Waits at most 15 s to connect and 20 s for each read before a SocketTimeoutException
        // reaches the catch below.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setDoOutput(false);
        connection.setRequestMethod("GET");

        int responseCode = connection.getResponseCode();
        AppLogger.info("HTTP status code " + responseCode);
        if (responseCode == HttpURLConnection.HTTP_OK)
        {
          BufferedReader reader = null;

          StringBuilder data = new StringBuilder();
          reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
          while ((line = reader.readLine()) != null)
          {
            // Each line is trimmed and ends with a newline; because the dot in the pattern below
            // does not cross line ends, every match stays within a single line.
            data.append(line.trim());

            data.append("\n");
          }
          reader.close();

          // Each <option value="id">name</option> yields a country name and its numeric id
          Matcher m = Pattern.compile("<option (.*)</option>").matcher(data.toString().trim());
          while (m.find())
          {
            String countryStr = m.group(1);
            // For the group value="7">Norway the split gives ["value=\"7\"", "Norway"]; the first
            // digits in token 0 become the id "7" and token 1 the name. Any text after a second
            // '>' is dropped.
            String tokens[] = countryStr.split(">");
            Matcher idMatcher = Pattern.compile("\\d+").matcher(tokens[0]);
            // Options with no digits in their attribute part are skipped for both lists, which
            // keeps names and ids aligned.
            if (idMatcher.find())
            {
              names.add(tokens[1]);
              ids.add(idMatcher.group());
            }
          }
        }
        else
        {
          AppLogger.error("HTTP status code is not http ok!!!. status code : " + responseCode);
        }
      }
      catch (Exception ex)
      {
        AppLogger.logException(ex);
        AppLogger.error("Exception in FetchCountryAsynTask " + ex.getMessage());
      }
      finally
      {

        if (connection != null)
        {
          connection.disconnect();
        }
      }
      // Reached on success, on a non-200 status and after a caught exception alike, so the result
      // always has exactly two entries.
      out.add(names);
      out.add(ids);
      return out;
    }
  }

  /**
   * Two passes over the file: the first reads only the dimensions, the second decodes with the
   * sample size chosen from them. BitmapFactory returns null when the file is missing or is not an
   * image.
   */
  public static Bitmap decodeSampledFile(String fileName, int reqWidth, int reqHeight)
  {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(fileName, options);
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
    options.inJustDecodeBounds = false;

    return BitmapFactory.decodeFile(fileName, options);
  }

  /**
   * Same two-pass decode as decodeSampledFile, but a stream cannot be reopened, so it is buffered,
   * marked and rewound between the bounds pass and the real decode.
   */
  public static Bitmap decodeSampledStream(InputStream in, int reqWidth, int reqHeight)
  {
    if (!(in instanceof BufferedInputStream))
    {
      in = new BufferedInputStream(in);
    }
    BitmapFactory.Options options = new BitmapFactory.Options();
    try
    {
      // The mark limit of Integer.MAX_VALUE lets reset succeed however many bytes the bounds pass
      // read.
      in.mark(Integer.MAX_VALUE);
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeStream(in, null, options);
      options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
      AppLogger.info("In Sample size " + options.inSampleSize);
      options.inJustDecodeBounds = false;

      in.reset();
    } catch (IOException e)
    {
      AppLogger.logException(e);
    }
    return BitmapFactory.decodeStream(in, null, options);
  }

  /**
   * Builds <filesDir>/<app_name>/media/<digits>.jpg, creating the folder and a .nomedia file in
   * it. A null user selects the own picture OwnPropic.jpg. Returns null when context is null or
   * the folder cannot be made.
   */
  public static File getProfilePictureFile(Context context, String user)
  {
    if (context == null)
    {
      return null;
    }

    File extDir, media;
    String subPath = File.separator + "media";
    String appName = (context != null ? context.getResources().getString(R.string.app_name) : null);
    extDir = new File(context.getFilesDir(), (appName == null ? "Voice Dialer" : appName) + subPath);
    if (!extDir.exists())
    {
      // The result of mkdirs is not checked here; the isDirectory test below catches a failure and
      // yields null.
      extDir.mkdirs();
    }
    if (extDir.isDirectory())
    {
      String profileFileName;
      if (user == null)
      {
        profileFileName = "OwnPropic";
      }
      else
      {
        // Keeps only the digits, so "+1 (555) 010-2030" maps to 15550102030.jpg, and users that
        // differ only in other characters share one file.
        profileFileName = user.replaceAll("\\D", "");
      }
      profileFileName += ".jpg";
      media = new File(extDir, profileFileName);
      try
      {
        // Keeps the media scanner away from the profile pictures
        File nomedia = new File(extDir, ".nomedia");
        if (!nomedia.exists())
        {
          nomedia.createNewFile();
        }
      } catch (IOException e)
      {
        AppLogger.logException(e);
      }
    }
    else
    {
      // Returned when the media folder does not exist and could not be created.
      media = null;
    }
    return media;
  }

  /**
   * Returns <external storage>/<app_name>/files/captured, falling back to "Voice Dialer" when
   * context is null; the File is returned even if mkdirs failed.
   */
  public static File getCapturedDirectory(Context context)
  {
    String subPath = File.separator + "files" + File.separator + "captured";
    String appName = (context != null ? context.getResources().getString(R.string.app_name) : null);
    File dir = new File(Environment.getExternalStorageDirectory(), (appName == null ? "Voice Dialer" : appName) + subPath);
    if (!dir.exists())
    {
      dir.mkdirs();
    }
    return dir;
  }

  /**
   * Same scheme as getCapturedDirectory, ending in sip_log.
   */
  public static File getSipLogDirectory(Context context)
  {
    String subPath = File.separator + "sip_log";
    String appName = (context != null ? context.getResources().getString(R.string.app_name) : null);
    File dir = new File(Environment.getExternalStorageDirectory(), (appName == null ? "Voice Dialer" : appName) + subPath);
    if (!dir.exists())
    {
      dir.mkdirs();
    }
    return dir;
  }

  /**
   * Always uses the literal "Voice Dialer" folder under external storage, whatever the app name
   * resource says.
   */
  public static File getReceivedDirectory()
  {
    String subPath = File.separator + "files" + File.separator + "received";
    File dir = new File(Environment.getExternalStorageDirectory(), "Voice Dialer" + subPath);
    if (!dir.exists())
    {
      dir.mkdirs();
    }
    return dir;
  }

  /**
   * Returns a 96-pixel thumbnail: the stored file is sampled and scaled if it decodes. Otherwise,
   * or if no file exists, the contact photo from ContactHelper is used. Any exception gives null,
   * including the one thrown when getProfilePictureFile returns null.
   */
  public static Bitmap loadThumbnail(Context context, String user)
  {
    Bitmap thumbnail = null;
    final int width = 96;
    final int height = 96;

    try
    {
      File profileFile = ProfilePictureManager.getProfilePictureFile(context, user);
      if (profileFile.exists())
      {
        thumbnail = ProfilePictureManager.decodeSampledFile(profileFile.getAbsolutePath(), width, height);
        if (thumbnail == null)
        {

          thumbnail = ContactHelper.loadPhoto(context, user);
        }
        else
        {
          thumbnail = ProfilePictureManager.scaleBitmap(thumbnail, width, height);
        }
      }
      else
      {

        thumbnail = ContactHelper.loadPhoto(context, user);
      }
    }
    catch (Exception ex)
    {
      AppLogger.logException(ex);
      thumbnail = null;
    }
    return thumbnail;
  }

  /**
   * Same lookup order as loadThumbnail and decodes the file on every call, but without the try
   * block, so exceptions such as a null file from a null context reach the caller.
   */
  public static Bitmap loadThumbnailCached(Context context, String user)
  {
    File profileFile = ProfilePictureManager.getProfilePictureFile(context, user);
    if (profileFile.exists())
    {
      int size = 96;
      Bitmap thumbnail = ProfilePictureManager.decodeSampledFile(profileFile.getAbsolutePath(), size, size);
      if (thumbnail != null)
      {
        return ProfilePictureManager.scaleBitmap(thumbnail, size, size);
      }
    }
    return ContactHelper.loadPhoto(context, user);
  }

  /**
   * True only when the file exists and its header decodes as an image; BitmapFactory leaves
   * outWidth and outHeight at -1 when it cannot.
   */
  public static boolean hasProfilePicture(Context context, String user)
  {
    File profileFile = ProfilePictureManager.getProfilePictureFile(context, user);
    if (profileFile.exists())
    {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(profileFile.getAbsolutePath(), options);
      if ((options.outWidth != -1) && (options.outHeight != -1))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the user's own picture scaled to fit width by height and rotated by its EXIF
   * orientation, or null when a size is zero or negative, nothing is found, or an error is caught.
   */
  public static Bitmap getOwnThumbnail(Context context, final int width, final int height)
  {
    Bitmap resizedBitmap = null;
    File profileFile = ProfilePictureManager.getProfilePictureFile(context, null);
    if ((width > 0) && (height > 0))
    {
      try
      {
        Bitmap bm = null;
        // Without a stored own picture the contact's own photo URI is used; if there is none, null
        // is returned.
        if ((profileFile == null) || (!profileFile.exists()))
        {
          Uri uri = ContactHelper.getOwnPhotoUri(context);
          if (uri == null)
          {
            return resizedBitmap;
          }
          // decodeUriScaled reads the whole image with no sampling and scales it once, and
          // scaleBitmap here applies the same target size again.
          resizedBitmap = ProfilePictureManager.scaleBitmap(decodeUriScaled(context, uri, width, height), width, height);
        }
        else
        {
          bm = ProfilePictureManager.decodeSampledFile(profileFile.getAbsolutePath(), width, height);
          if (bm != null)
          {
            Bitmap scaledBitmap = ProfilePictureManager.scaleBitmap(bm, width, height);
            resizedBitmap = scaledBitmap;

            try
            {
              // Rotation is applied after scaling, so the matrix transform works on the small
              // bitmap rather than the full image.
              int degree = ProfilePictureManager.getExifRotation(profileFile.getAbsolutePath());
              AppLogger.info("The detected Rotation " + degree);
              if (degree != 0)
              {
                Matrix mat = new Matrix();
                mat.postRotate(degree);
                resizedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), mat, false);
                // The unrotated scaled bitmap is released since the rotated copy replaces it; a
                // failure here leaves the unrotated one as the result.
                scaledBitmap.recycle();
              }
            } catch (Exception ex)
            {
              AppLogger.logException(ex);
              AppLogger.error("Exception in getOwnThumbnailImage -" + ex);
            }
          }
        }
      } catch (Exception ex)
      {
        AppLogger.logException(ex);
      }
    }
    return resizedBitmap;
  }

  /**
   * Opens the content URI, decodes it at full size and scales it to fit the requested box; the
   * stream is closed in the finally block even if decoding throws.
   */
  private static Bitmap decodeUriScaled(Context context, Uri photoUri, final int width, final int height)
  {
    Bitmap image = null;
    try
    {
      InputStream photoStream = context.getContentResolver().openInputStream(photoUri);
      try
      {
        image = BitmapFactory.decodeStream(photoStream);
      } finally
      {
        if (photoStream != null)
        {
          photoStream.close();
        }
      }
    } catch (IOException e)
    {
      AppLogger.logException(e);

    }
    return ProfilePictureManager.scaleBitmap(image, width, height);
  }

  // Scales so that the longer side equals the larger requested dimension, keeping the aspect ratio
  private static Bitmap scaleBitmap(Bitmap orig, int width, int height)
  {
    int base = Math.max(width, height);
    int currentWidth = orig.getWidth();
    int currentHeight = orig.getHeight();

    int scaledWidth = 0;
    int scaledHeight = 0;

    // Landscape images fix the width: 400x300 with a 96x64 request gives base 96, width 96 and
    // height 300*96/400 = 72. Square and portrait images go to the else branch, so 300x300 gives
    // 96x96; integer division truncates.
    if (currentWidth > currentHeight)
    {
      scaledWidth = base;
      scaledHeight = (currentHeight * base) / currentWidth;
    } else
    {
      scaledHeight = base;
      scaledWidth = (currentWidth * base) / currentHeight;
    }
    return Bitmap.createScaledBitmap(orig, scaledWidth, scaledHeight, false);
  }

  /**
   * Starts from the smaller of the rounded height and width ratios, then raises the value until
   * the pixel budget below is met; images already within the request, or with -1 bounds from a
   * failed header read, keep 1.
   */
  private static int calculateInSampleSize(BitmapFactory.Options opts, int reqWidth, int reqHeight)
  {
    final int actualHeight = opts.outHeight;
    final int actualWidth = opts.outWidth;

    int inSampleSize = 1;

    if ((actualHeight > reqHeight) || (actualWidth > reqWidth))
    {
      int sampleHeight = Math.round((float) actualHeight / (float) reqHeight);
      int sampleWidth = Math.round((float) actualWidth / (float) reqWidth);

      // For 4000x3000 with 96x96 the ratios are round(31.25) = 31 and round(41.67) = 42, so the
      // smaller, 31, is tried first.
      inSampleSize = sampleHeight < sampleWidth ? sampleHeight : sampleWidth;

      // Keep increasing the sample size until the decoded pixel count is at most twice the requested one
      final float totalPixels = actualWidth * actualHeight;
      final float totalReqPixelsCap = reqWidth * reqHeight * 2;
      // Continuing the example: 12,000,000 / 961 is about 12,487, which is under the cap of
      // 96*96*2 = 18,432, so 31 stands. For 200x100 the start value 1 gives 20,000 pixels, above
      // the cap, so it rises to 2 and gives 5,000.
      while ((totalPixels / (inSampleSize * inSampleSize)) > totalReqPixelsCap)
      {
        inSampleSize++;
      }
      // The value need not be a power of two; BitmapFactory documents that it rounds inSampleSize
      // down to one.
      return inSampleSize;
    }
    return inSampleSize;
  }

  /**
   * Maps the three EXIF rotation tags to 90, 180 or 270 degrees; every other orientation,
   * including flips, and any read error give 0.
   */
  private static int getExifRotation(String imgPath)
  {
    try
    {
      ExifInterface exif = null;
      exif = new ExifInterface(imgPath);
      int rotationParam = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      if (rotationParam == ExifInterface.ORIENTATION_ROTATE_90)
      {
        return 90;
      } else if (rotationParam == ExifInterface.ORIENTATION_ROTATE_180)
      {
        return 180;
      } else if (rotationParam == ExifInterface.ORIENTATION_ROTATE_270)
      {
        return 270;
      }
      return 0;
    } catch (IOException e)
    {
      AppLogger.logException(e);
    }
    AppLogger.error("Exception in reading exif");
    return 0;
  }

  /**
   * Values of the requesttype multipart field that select the server operation.
   */
  private static final String HTTP_REQUEST_TYPE_NONCE = "getNonce";
  private static final String HTTP_REQUEST_TYPE_PROFILE_INFO = "getProfileInfo";
  /**
   * These URLs are built from DialerService.baseUrl when the class is first loaded; later changes
   * to baseUrl are not reflected unless the fields are reassigned.
   */
  public static String profilePictureUrl = DialerService.baseUrl + "/profilePictureHandler.do";
  public static String uploadDownloadUrl = DialerService.baseUrl + "/UploadDownloadFile.do";
  public static String attachmentDownloadUrl = DialerService.baseUrl + "/api/downloadAttachment.jsp";
  public static String signupPinCountryUrl = DialerService.baseUrl + "/api/signupPin.jsp?type=country";
  public static String countryUrl = DialerService.baseUrl + "/api/country.jsp";
  public static String profilePictureHandlerPath = "/profilePictureHandler.do";
  public static String uploadDownloadPath = "/UploadDownloadFile.do";
  /**
   * Multipart field names shared by the nonce, info update and info fetch requests.
   */
  private static final String NONCE_PARAM = "nonce";
  private static final String USER_PARAM = "username";
  private static final String PASS_PARAM = "password";
  private static final String INFO_UPDATE_DATA_PARAM = "updateData";
  private static final String INFO_NAME_PARAM = "name";
  private static final String INFO_EMAIL_PARAM = "emailID";
  private static final String INFO_NATIONALITY_PARAM = "nationality";
  private static final String INFO_DOB_PARAM = "dateOfBirth";
  private static final String REQUEST_TYPE_PARAM = "requesttype";
  /**
   * Status codes read from the first value of a server reply; RESULT_NONCE_FAILED below is the
   * local code for any failure to get or parse a reply.
   */
  private static final int RESPONSE_TYPE_SUCCESSFULL = 0;
  private static final int RESPONSE_TYPE_INTERNAL_SERVER_ERROR = 101;
  private static final int RESPONSE_TYPE_NEW_NONCE_CREATED = 110;
  private static final int RESPONSE_TYPE_HASH_MATCH_FOUND = 111;
  private static final int RESPONSE_TYPE_HASH_MATCH_NOT_FOUND = 112;
  private static final int RESPONSE_TYPE_INSUFFICIENT_PARAM = 113;
  private static final int RESPONSE_TYPE_INVALID_PARAM = 114;
  private static final int RESPONSE_TYPE_PRO_PIC_NOT_YET_SET = 115;
  private static final int RESPONSE_TYPE_INVALID_NONCE = 106;
  private static final int RESPONSE_TYPE_INVALID_USER = 109;
  private static final int RESPONSE_TYPE_INVALID_PASSWORD = 108;
  private static final int RESULT_NONCE_FAILED = -1;
  private static String lineEnd = "\r\n";
  private static String twoHyphens = "--";
  /**
   * Shown in the download log line in place of a non-null password.
   */
  private static String passwordMask = "*****";
  /**
   * Written by ProfileUpdateTask from param[3] in the background and read in onPostExecute to
   * store the name; every update task of one instance shares this field.
   */
  private String fullName = "";
  private Context context;
  private String nonce = null;
  /**
   * Used by ImageDownloadTask to announce a finished download.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Selects whether ProfileUpdateTask posts an info update or fetches info, and which result type
   * it returns.
   */
  private static final int MODE_INFO_UPDATE = 1001;
  private static final int MODE_INFO_FETCH = 1002;

  /**
   * Package-level entry point so the nested tasks can apply the keep-alive setting before opening
   * connections.
   */
  static void prepareConnection()
  {
    disableKeepAliveOnOldDevices();
  }

  /**
   * The context is kept for dialogs, toasts, strings and preferences; showing a dialog needs a
   * context that can host windows, and failures there are caught and logged.
   */
  public ProfilePictureManager(Context context)
  {
    this.context = context;
    localBroadcastManager = LocalBroadcastManager.getInstance(context);
  }

  /**
   * Sends a local broadcast on the dialpad filter whose extra is info_update_success or
   * info_update_failed, letting other screens react to an update.
   */
  private void broadcastInfoUpdate(boolean success)
  {

    Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
    if (success)
    {
      intent.putExtra("com.elvalio.itelmobiledialer.message.update_info_status", "info_update_success");
    }
    else
    {
      intent.putExtra("com.elvalio.itelmobiledialer.message.update_info_status", "info_update_failed");
    }
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  /**
   * Hands the image path and view to ProfileApi.uploadProfileImage with no completion listener.
   */
  public static void displayImage(ImageView targetImageView, String imagePath)
  {
    ProfileApi.uploadProfileImage(imagePath, targetImageView, null);
  }

  /**
   * Only the path component of the Uri is passed on, so its scheme and authority are dropped.
   */
  public static void displayImageFromUri(ImageView targetImageView, Uri imageUri, OnDoneListener onDoneListener)
  {
    ProfileApi.uploadProfileImage(imageUri.getPath(), targetImageView, onDoneListener);
  }

  /**
   * Sends the profile request through ProfileApi.updateProfile; abort and finish both end by
   * handing the image at imagePath to ProfileApi.uploadProfileImage.
   */
  public final void loadImageFromServer(final ImageView targetImageView, final String imagePath, final String profilePictureUrl, String serverUri, String user, String pass)
  {
    // The image at imagePath is shown whatever the outcome of the request
    ProfileApi.updateProfile(profilePictureUrl, serverUri, user, pass, new ResultCallback()
    {
      @Override
      public void abort()
      {
        ProfileApi.uploadProfileImage(imagePath, targetImageView, null);
      }

      @Override
      public void finish()
      {
        ProfileApi.uploadProfileImage(imagePath, targetImageView, null);
      }
    });
  }

  /**
   * Downloads the profile picture through ProfileApi; completeListener is told only on success.
   */
  public final void fetchProfilePicture(String serverUri, final OnCompleteListener completeListener)
  {
    ProfileApi.downloadProfileImage(context, serverUri, new DownloadCallback()
    {
      @Override
      public void onSuccess()
      {
        if (completeListener != null)
        {
          completeListener.onComplete();
        }
      }

      @Override
      public void onError(FileApiError error)
      {
        AppLogger exception = null;
        exception.logException(error);
      }

      // Progress reports are ignored.
      @Override
      public void onProgress(int progress)
      {

      }
    });
  }

  /**
   * Starts an update task with a progress dialog; it does nothing at all when serverUri, user or
   * pass is null. The other four fields may be null and are then left out of the request. It must
   * run on the main thread, as AsyncTask and ProgressDialog require.
   */
  public final void uploadProfileInfo(String serverUri, String user, String pass, String fullName, String email, String nationality, String dateOfBirth)
  {
    AsyncTask uploadTask = null;

    if ((serverUri != null) && (user != null) && (pass != null))
    {
      uploadTask = new ProfileUpdateTask();
      // Array order matters: performUpdate reads url, user and password from 0 to 2, and name,
      // email, nationality and date of birth from 3 to 6.
      uploadTask.execute(new String[]
              {
                      serverUri, user, pass, fullName, email, nationality, dateOfBirth
              });

    }

  }

  /**
   * Starts a fetch with no progress dialog, doing nothing if serverUri, user or pass is null; with
   * a null infoCallback the fetched fields are written to SharedPreferences instead.
   */
  public final void fetchProfileInfo(String serverUri, String user, String pass, OnProfileInfoListener infoCallback)
  {
    if ((serverUri != null) && (user != null) && (pass != null))
    {
      ProfileUpdateTask task = new ProfileUpdateTask(infoCallback);
      task.execute(new String[]
              {
                      serverUri, user, pass
              });

    }
  }

  /**
   * Returns a fixed VoiceDialer path under external storage whose middle component is a folder
   * named .nomedia, creating it if needed.
   */
  public static File getTempDirectory()
  {
    String subPath = "VoiceDialer" + File.separator + "files" + File.separator + ".nomedia" + File.separator + "temp";
    File dir = new File(Environment.getExternalStorageDirectory(), subPath);
    if (!dir.exists())
    {
      dir.mkdirs();
    }
    return dir;
  }

  /**
   * Starts a FetchCountryTask; callback must not be null, because the task calls it
   * unconditionally.
   */
  public final void fetchCountries(String uri, OnCountryListListener callback)
  {
    FetchCountryTask task = new FetchCountryTask(callback);
    task.execute(new String[]
            {
                    uri
            });

  }

  // Parses "key=value,key=value" and returns the values, or null if a pair is malformed
  private static String[] parseServerResponse(String response)
  {
    AppLogger.info("Trying to parse server response");
    String token[] = response.split(",");
    String parsedData[] = new String[token.length];
    for (int i = 0; i < token.length; i++)
    {
      String tmp[] = token[i].split("=");
      if (tmp.length != 2)
      {
        return null;
      } else
      {
        AppLogger.info(token[i].trim());
        parsedData[i] = tmp[1];
      }
    }
    return parsedData;
  }

  /**
   * Hashes nonce + user + pass as UTF-8 and returns 32 lowercase hex characters.
   */
  private static String md5Hash(String nonce, String user, String pass)
  {
    String data = nonce + user + pass;
    AppLogger.info("Computing md5 hash for user " + user);
    MessageDigest md = null;
    try
    {
      md = MessageDigest.getInstance("MD5");
      md.update(data.getBytes("UTF-8"));
    } catch (Exception ex)
    {
      AppLogger.logException(ex);
    }
    byte[] digest = md.digest();

    StringBuilder hexString = new StringBuilder();
    for (int i = 0; i < digest.length; i++)
    {
      // Adding 0x100 and dropping the first digit pads each byte to two digits: byte 0x0a becomes
      // 0x10a, "10a" and then "0a".
      hexString.append(Integer.toString((digest[i] & 0x000000FF) + 0x100, 16).substring(1));
    }
    return hexString.toString();
  }

  /**
   * Posts requesttype=getNonce and username as multipart form data. The status comes from the
   * first value of the reply and the nonce from the second if present. On any error the holder
   * keeps its defaults, status -1 and null nonce, including when parseInt rejects the status.
   */
  private static NonceHolder requestNonce(String serverUri, String userId)
  {
    AppLogger.info("**********Inside get nonce new************");
    NonceHolder nonceHolder = new NonceHolder();
    disableKeepAliveOnOldDevices();
    HttpURLConnection connection = null;

    try
    {
      AppLogger.info("getNonceHttpPost: server uri =" + serverUri);
      URL url = new URL(serverUri);
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(20000);

      MultipartEntityBuilder reqEntity = MultipartEntityBuilder.create();
      reqEntity.setCharset(Charset.forName("UTF-8"));
      reqEntity.addTextBody(REQUEST_TYPE_PARAM, HTTP_REQUEST_TYPE_NONCE);
      reqEntity.addTextBody(USER_PARAM, userId);
      AppLogger.info("serverUri: " + serverUri);
      AppLogger.info("requesttype: " + HTTP_REQUEST_TYPE_NONCE);
      AppLogger.info("username: " + userId);
      AppLogger.info("hash: " + null);
      HttpEntity reqEntityUpdated = reqEntity.build();

      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      connection.setUseCaches(false);

      // Fixed-length streaming sends the body without buffering and needs the exact size, which
      // the multipart entity knows for text parts.
      connection.setFixedLengthStreamingMode((int) reqEntityUpdated.getContentLength());

      // Asks the server to close the connection after this one request instead of keeping it for
      // reuse.
      connection.setRequestProperty("Connection", "close");
      // Copies the entity's Content-Type, which carries the multipart boundary the server needs to
      // split the parts.
      connection.setRequestProperty(reqEntityUpdated.getContentType().getName(), reqEntityUpdated.getContentType().getValue());
      OutputStream os = connection.getOutputStream();
      reqEntityUpdated.writeTo(os);
      os.close();
      int responseCode = connection.getResponseCode();
      AppLogger.info("HTTP status code " + responseCode);
      if (responseCode == HttpURLConnection.HTTP_OK)
      {
        BufferedReader reader = null;

        StringBuilder data = new StringBuilder();
        reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        String line = null;
        while ((line = reader.readLine()) != null)
        {
          data.append(line);

        }
        reader.close();

        AppLogger.info("Response before parsing " + data.toString().trim());
        String parsedData[] = parseServerResponse(data.toString().trim());

        if (parsedData != null)
        {
          if (parsedData.length == 1)
          {
            // A single value means the server sent a status without a nonce; a reply with three or
            // more values leaves the failure defaults in place.
            nonceHolder.status = Integer.parseInt(parsedData[0]);
            nonceHolder.nonceValue = null;
          }
          else if (parsedData.length == 2)
          {
            nonceHolder.status = Integer.parseInt(parsedData[0]);
            nonceHolder.nonceValue = parsedData[1];
          }
        }
        else
        {
          nonceHolder.status = RESULT_NONCE_FAILED;
          nonceHolder.nonceValue = null;
          AppLogger.info("Nonce Response can not be parsed properly");
        }
      }
      else
      {
        AppLogger.error("HTTP status code is not http ok!!!. status code : " + responseCode);
        nonceHolder.status = RESULT_NONCE_FAILED;
        nonceHolder.nonceValue = null;
      }
    } catch (MalformedURLException me)
    {
      AppLogger.error("MalformedURLException in getNonceHttpPost - " + me.getMessage());
      AppLogger.logException(me);

    } catch (SocketTimeoutException se)
    {
      AppLogger.error("SocketTimeoutException in getNonceHttpPost - " + se.getMessage());
      AppLogger.logException(se);

    } catch (IOException ie)
    {
      AppLogger.error("IOException in getNonceHttpPost - " + ie.getMessage());
      AppLogger.logException(ie);

    } catch (Exception e)
    {
      AppLogger.error("Exception in getNonceHttpPost - " + e.getMessage());
      AppLogger.logException(e);

    } finally
    {
      if (connection != null)
      {
        connection.disconnect();
      }
    }

    return nonceHolder;
  }

  /**
   * Only for SDK levels below 8; the property applies to the whole process, not just this class.
   */
  private static void disableKeepAliveOnOldDevices()
  {
    if (Build.VERSION.SDK_INT < 8)
    {
      System.setProperty("http.keepAlive", "false");
    }
  }

  /**
   * Gives the constant name for log output; codes it does not list, including -1, give null.
   */
  private static String responseTypeName(int responseType)
  {
    String responseTypeName = null;
    switch (responseType)
    {
      case RESPONSE_TYPE_HASH_MATCH_FOUND:
        responseTypeName = "RESPONSE_TYPE_HASH_MATCH_FOUND";
        break;
      case RESPONSE_TYPE_HASH_MATCH_NOT_FOUND:
        responseTypeName = "RESPONSE_TYPE_HASH_MATCH_NOT_FOUND";
        break;
      case RESPONSE_TYPE_INSUFFICIENT_PARAM:
        responseTypeName = "RESPONSE_TYPE_INSUFFICIENT_PARAM";
        break;
      case RESPONSE_TYPE_INVALID_PARAM:
        responseTypeName = "RESPONSE_TYPE_INVALID_PARAM";
        break;
      case RESPONSE_TYPE_INTERNAL_SERVER_ERROR:
        responseTypeName = "RESPONSE_TYPE_INTERNAL_SERVER_ERROR";
        break;
      case RESPONSE_TYPE_NEW_NONCE_CREATED:
        responseTypeName = "RESPONSE_TYPE_NEW_NONCE_CREATED";
        break;
      case RESPONSE_TYPE_PRO_PIC_NOT_YET_SET:
        responseTypeName = "RESPONSE_TYPE_PRO_PIC_NOT_YET_SET";
        break;
      case RESPONSE_TYPE_SUCCESSFULL:
        responseTypeName = "RESPONSE_TYPE_SUCCESSFULL";
        break;
      case RESPONSE_TYPE_INVALID_NONCE:
        responseTypeName = "RESPONSE_TYPE_INVALID_NONCE";
        break;
      case RESPONSE_TYPE_INVALID_USER:
        responseTypeName = "RESPONSE_TYPE_INVALID_USER";
        break;
      case RESPONSE_TYPE_INVALID_PASSWORD:
        responseTypeName = "RESPONSE_TYPE_INVALID_PASSWORD";
        break;
    }
    return responseTypeName;
  }

  /**
   * Does nothing without a context; any exception from building or showing the dialog is logged
   * instead of thrown.
   */
  private void showAlert(String message)
  {

    try
    {
      if (context != null)
      {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setMessage(message);
        alertBuilder.setNeutralButton(R.string.ok, null);
        AppLogger.info("Showing alert dialog: " + message);
        alertBuilder.create().show();
      }
    }
    catch (Exception e)
    {
      AppLogger.logException(e);
    }
  }

  /**
   * Passes every argument unchanged to FileMessageApi.uploadFile.
   */
  public static void sendRequest(final String path, String currentId, String toId, String fileName, String authKey, OnInfoUpdateListener infoUpdateListener, ProfilePictureManager.OnResultListener resultListener)
  {
    FileMessageApi.uploadFile(path, currentId, toId, fileName, authKey, infoUpdateListener, resultListener);
  }

  /**
   * Passes every argument unchanged to FileMessageApi.downloadFile.
   */
  public static void downloadImage(String downloadUri, File targetFile, String fileId, boolean notifyOnFinish, ProfilePictureManager.OnImageDownloadListener resultListener, ProfilePictureManager.OnDownloadListener downloadStatusListener)
  {
    FileMessageApi.downloadFile(downloadUri, targetFile, fileId, notifyOnFinish, resultListener, downloadStatusListener);
  }

  /**
   * The target file is created at once by the task's constructor; the array order is serverUri,
   * downloadUri, user, pass, and doInBackground reads index 1 as the remote file name.
   */
  public final void startImageDownload(String serverUri, String downloadUri, String user, String pass, File targetFile, String fileId, boolean notifyOnFinish, OnImageDownloadListener resultListener, OnDownloadListener downloadStatusListener)
  {
    ImageDownloadTask task = new ImageDownloadTask(resultListener, targetFile, fileId, notifyOnFinish, downloadStatusListener);
    task.execute(new String[]
            {
                    serverUri, downloadUri, user, pass
            });

  }

  /**
   * The defaults, status -1 and null nonce, stand for failure until a parsed reply overwrites
   * them.
   */
  private static final class NonceHolder
  {
    public int status;
    public String nonceValue;

    NonceHolder()
    {
      status = RESULT_NONCE_FAILED;
      nonceValue = null;
    }
  }

  /**
   * In update mode the result is a NonceHolder carrying the update status; in fetch mode it is a
   * ProfileInfo. onPostExecute casts by mode, so the two must stay in step.
   */
  private final class ProfileUpdateTask extends AsyncTask<String, Void, Object>
  {
    public ProgressDialog progressDialog;
    private int mode;
    private boolean showProgress = false;
    private OnProfileInfoListener profileCallback;

    /**
     * Goes through the progress constructor and then sets update mode.
     */
    ProfileUpdateTask()
    {
      this(true);
      mode = MODE_INFO_UPDATE;
    }

    @Override
    protected Object doInBackground(String... params)
    {
      return performUpdate(params);
    }

    /**
     * Requests a nonce and stops there if none came back. Otherwise it sends the update or the
     * fetch using the hash. In update mode a nonce reply that had a status but no nonce still
     * carries that status to onPostExecute; in fetch mode the result keeps -1.
     */
    private Object performUpdate(String... param)
    {
      String url = param[0];
      String user = param[1];
      String password = param[2];

      NonceHolder nonceHolder = new NonceHolder();

      ProfileInfo profileInfo = new ProfileInfo();
      profileInfo.statusCode = RESULT_NONCE_FAILED;

      nonceHolder.status = RESULT_NONCE_FAILED;
      AppLogger.info("User :" + user);

      // Replaces the holder made above, so the default only matters in the types it shares.
      nonceHolder = requestNonce(url, user);

      if ((nonceHolder != null) && (nonceHolder.nonceValue != null))
      {
        String hash = md5Hash(nonceHolder.nonceValue, user, password);

        if (mode == MODE_INFO_UPDATE)
        {
          // Stored for onPostExecute; AsyncTask makes writes from doInBackground visible there.
          fullName = param[3];
          // The update reply's status replaces the nonce status, and it is this status that
          // onPostExecute examines.
          nonceHolder = infoUpdateRequestHttpPost(url, user, hash, nonceHolder.nonceValue, param[3], param[4], param[5], param[6]);
        }
        else
        {
          profileInfo = getProfileInfo(url, user, hash, nonceHolder.nonceValue);
        }
      }

      if (mode == MODE_INFO_UPDATE)
      {
        return nonceHolder;
      }
      else
      {
        return profileInfo;
      }
    }

    /**
     * Builds an indeterminate dialog with the uploading message; cancelling it only hides it, as
     * no listener is set to stop the task. Errors from a missing context are logged.
     */
    private ProfileUpdateTask(boolean showProgress)
    {
      this.mode = MODE_INFO_UPDATE;

      try
      {
        this.showProgress = true;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.uploading));
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
      } catch (Exception ex)
      {
        AppLogger.logException(ex);
      }
    }

    /**
     * Fetch mode never shows a dialog, so no ProgressDialog is created.
     */
    private ProfileUpdateTask(OnProfileInfoListener profileCallback)
    {
      this.mode = MODE_INFO_FETCH;
      this.profileCallback = profileCallback;
      showProgress = false;
    }

    /**
     * Runs on the main thread before doInBackground; the dialog is shown only for update tasks.
     */
    @Override
    protected void onPreExecute()
    {
      try
      {
        if (showProgress)
        {
          progressDialog.show();
        }
      } catch (Exception ex)
      {
        AppLogger.logException(ex);
      }
    }

    @Override
    protected void onPostExecute(Object resultObject)
    {
      try
      {
        if (showProgress)
        {
          progressDialog.dismiss();
        }
        // Stays -1 when the result is null, which leads to the generic failure alert.
        int resultType = RESULT_NONCE_FAILED;
        ProfileInfo profileInfo = null;

        if ((mode == MODE_INFO_UPDATE) && (resultObject != null))
        {
          NonceHolder result = (NonceHolder) resultObject;
          resultType = result.status;
        }
        else if ((mode == MODE_INFO_FETCH) && (resultObject != null))
        {
          profileInfo = (ProfileInfo) resultObject;
          resultType = profileInfo.statusCode;
        }

        // Only RESPONSE_TYPE_NEW_NONCE_CREATED counts as a successful info update
        boolean success = true;
        switch (resultType)
        {

          case RESULT_NONCE_FAILED:
            success = false;

            showAlert((context != null ? context.getString(R.string.error_profile_operation_failed) : ""));

            break;

          case RESPONSE_TYPE_INTERNAL_SERVER_ERROR:
            success = false;
            showAlert((context != null ? context.getString(R.string.error_profile_internal_server_error) : ""));

            break;

          case RESPONSE_TYPE_INSUFFICIENT_PARAM:
            success = false;
            showAlert((context != null ? context.getString(R.string.error_profile_insufficient_param) : ""));
            break;

          case RESPONSE_TYPE_INVALID_PARAM:
            success = false;
            showAlert((context != null ? context.getString(R.string.error_profile_invalid_param) : ""));
            break;

          case RESPONSE_TYPE_INVALID_NONCE:
            success = false;
            showAlert((context != null ? context.getString(R.string.error_profile_invalid_nonce) : ""));
            break;

          case RESPONSE_TYPE_INVALID_USER:
            success = false;
            showAlert((context != null ? context.getString(R.string.error_profile_invalid_user) : ""));
            break;

          case RESPONSE_TYPE_INVALID_PASSWORD:
            success = false;
            showAlert((context != null ? context.getString(R.string.error_profile_invalid_password) : ""));
            break;

          // In fetch mode the info goes to the callback or, with no callback, to the MobileDialer
          // preferences; the success flag only matters in update mode.
          case RESPONSE_TYPE_SUCCESSFULL:
            AppLogger.info("Profile Info Fetched successfully");
            if ((mode == MODE_INFO_FETCH) && (profileCallback != null))
            {

              profileCallback.onProfileInfo(profileInfo);
            }
            else if ((mode == MODE_INFO_FETCH) && (profileCallback == null) && (profileInfo != null))
            {

              // commit writes synchronously on the main thread; the keys fullname, emailaddress,
              // dateofbirth and nationality are the ones the update path also uses for the name.
              context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("fullname", profileInfo.name).putString("emailaddress", profileInfo.email).putString("dateofbirth", profileInfo.dateOfBirth).putString("nationality", profileInfo.nationality).commit();
            }
            success = false;
            break;

          case RESPONSE_TYPE_NEW_NONCE_CREATED:
            if (context != null)
            {
              Toast.makeText(context, context.getString(R.string.profile_updated_successfully), Toast.LENGTH_LONG).show();
            }
            break;

          // Status codes with no case here, such as 111, 112 and 115, give failure with no alert.
          default:
            success = false;
            break;

        }

        // Only update tasks broadcast, and the saved name is the one that was sent, not one read
        // back from the server.
        if (mode == MODE_INFO_UPDATE)
        {
          broadcastInfoUpdate(success);
          if (success)
          {
            context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("fullname", fullName).commit();
          }
        }
      } catch (Exception ex)
      {
        AppLogger.logException(ex);
      }
    }

    /**
     * Posts requesttype=getProfileInfo with the nonce, sending the MD5 hash in the password field,
     * and parses the reply with parseProfileInfo; a non-200 reply sets status -1.
     */
    private static ProfileInfo getProfileInfo(String serverUri, String user, String hash, String nonce)
    {
      AppLogger.info("**********Inside getProfileInfo http url connection ************");
      ProfileInfo profileInfo = new ProfileInfo();
      prepareConnection();
      HttpURLConnection connection = null;
      try
      {
        URL url = new URL(serverUri);
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);

        MultipartEntityBuilder multipart = MultipartEntityBuilder.create();
        multipart.setCharset(Charset.forName("UTF-8"));

        multipart.addTextBody(REQUEST_TYPE_PARAM, HTTP_REQUEST_TYPE_PROFILE_INFO);
        multipart.addTextBody(USER_PARAM, user);
        multipart.addTextBody(NONCE_PARAM, nonce);
        multipart.addTextBody(PASS_PARAM, hash);

        HttpEntity updatedMultipart = multipart.build();

        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);

        connection.setFixedLengthStreamingMode((int) updatedMultipart.getContentLength());

        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty(updatedMultipart.getContentType().getName(), updatedMultipart.getContentType().getValue());
        OutputStream os = connection.getOutputStream();
        updatedMultipart.writeTo(os);
        os.close();
        int responseCode = connection.getResponseCode();
        AppLogger.info("HTTP status code " + responseCode);
        if (responseCode == HttpURLConnection.HTTP_OK)
        {
          BufferedReader reader = null;

          StringBuilder data = new StringBuilder();
          reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
          String line = null;
          while ((line = reader.readLine()) != null)
          {
            data.append(line);
          }
          reader.close();

          AppLogger.info("Response before parsing " + data.toString().trim());
          profileInfo = parseProfileInfo(data.toString().trim());
          if (profileInfo.statusCode != RESULT_NONCE_FAILED)
          {
            AppLogger.info("Profile Info parsed");
            AppLogger.info("Name :" + profileInfo.name + "\nEmail :" + profileInfo.email + "\nCountryId :" + profileInfo.nationality + "\nDate Of Birth :" + profileInfo.dateOfBirth);
            AppLogger.info("Status code :" + profileInfo.statusCode + " Description :" + responseTypeName(profileInfo.statusCode));
          }
          else
          {
            AppLogger.info("Profile Info Response can not be parsed properly");
          }
        }
        else
        {
          AppLogger.error("HTTP status code is not http ok!!!. status code : " + responseCode);
          profileInfo.statusCode = RESULT_NONCE_FAILED;
        }
      } catch (MalformedURLException me)
      {
        AppLogger.error("MalformedURLException in getProfileInfo - " + me.getMessage());
        AppLogger.logException(me);

      } catch (SocketTimeoutException se)
      {
        AppLogger.error("SocketTimeoutException in getProfileInfo - " + se.getMessage());
        AppLogger.logException(se);

      } catch (IOException ie)
      {
        AppLogger.error("IOException in getProfileInfo - " + ie.getMessage());
        AppLogger.logException(ie);
      } catch (Exception e)
      {
        AppLogger.error("Exception in getProfileInfo - " + e.getMessage());
        AppLogger.logException(e);
      } finally
      {
        if (connection != null)
        {
          connection.disconnect();
        }
      }
      return profileInfo;
    }

    /**
     * Posts the credentials with updateData=1 and each optional field that is not null, then reads
     * the status the same way requestNonce does.
     */
    private static NonceHolder infoUpdateRequestHttpPost(String serverUri, String user, String hash, String nonce, String name, String emailId, String nationality, String dob)
    {
      AppLogger.info("**********Inside infoUpdateRequest http url connection  ************");
      NonceHolder nonceHolder = new NonceHolder();
      prepareConnection();
      HttpURLConnection connection = null;

      try
      {
        URL url = new URL(serverUri);
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);

        MultipartEntityBuilder multipart = MultipartEntityBuilder.create();
        multipart.setCharset(Charset.forName("UTF-8"));
        // Sends the same request type as requestNonce; the updateData part set to 1 is what sets
        // this request apart from a nonce request.
        multipart.addTextBody(REQUEST_TYPE_PARAM, HTTP_REQUEST_TYPE_NONCE);
        multipart.addTextBody(USER_PARAM, user);
        multipart.addTextBody(NONCE_PARAM, nonce);
        multipart.addTextBody(PASS_PARAM, hash);
        multipart.addTextBody(INFO_UPDATE_DATA_PARAM, "1");
        if (name != null)
        {
          multipart.addTextBody(INFO_NAME_PARAM, name);
          AppLogger.info("Optional info name : " + name);
        }

        if (emailId != null)
        {
          multipart.addTextBody(INFO_EMAIL_PARAM, emailId);
          AppLogger.info("Optional info emailID : " + emailId);
        }

        if (nationality != null)
        {
          multipart.addTextBody(INFO_NATIONALITY_PARAM, nationality);
          AppLogger.info("Optional info nationality : " + nationality);
        }

        if (dob != null)
        {
          multipart.addTextBody(INFO_DOB_PARAM, dob);
          AppLogger.info("Optional info dateOfBirth : " + dob);
        }

        HttpEntity updatedMultipart = multipart.build();

        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setUseCaches(false);

        connection.setFixedLengthStreamingMode((int) updatedMultipart.getContentLength());

        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty(updatedMultipart.getContentType().getName(), updatedMultipart.getContentType().getValue());
        OutputStream os = connection.getOutputStream();
        updatedMultipart.writeTo(os);
        os.close();
        int responseCode = connection.getResponseCode();
        AppLogger.info("HTTP status code " + responseCode);
        if (responseCode == HttpURLConnection.HTTP_OK)
        {
          BufferedReader reader = null;

          StringBuilder data = new StringBuilder();
          reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
          String line = null;
          while ((line = reader.readLine()) != null)
          {
            data.append(line);
          }
          reader.close();

          AppLogger.info("Response before parsing " + data.toString().trim());
          String parsedData[] = parseServerResponse(data.toString().trim());

          if (parsedData != null)
          {
            if (parsedData.length == 1)
            {
              nonceHolder.status = Integer.parseInt(parsedData[0]);
              nonceHolder.nonceValue = null;
            }
            else if (parsedData.length == 2)
            {
              nonceHolder.status = Integer.parseInt(parsedData[0]);
              nonceHolder.nonceValue = parsedData[1];
            }
          }
          else
          {
            nonceHolder.status = RESULT_NONCE_FAILED;
            nonceHolder.nonceValue = null;
            AppLogger.info("Response can not be parsed properly");
          }
        }
        else
        {
          AppLogger.error("HTTP status code is not http ok!!!. status code : " + responseCode);
          nonceHolder.status = RESULT_NONCE_FAILED;
          nonceHolder.nonceValue = null;
        }
      } catch (MalformedURLException me)
      {
        AppLogger.error("MalformedURLException in infoUpdateRequestHttpPost - " + me.getMessage());
        AppLogger.logException(me);

      } catch (SocketTimeoutException se)
      {
        AppLogger.error("SocketTimeoutException in infoUpdateRequestHttpPost - " + se.getMessage());
        AppLogger.logException(se);

      } catch (IOException ie)
      {
        AppLogger.error("IOException in infoUpdateRequestHttpPost - " + ie.getMessage());
        AppLogger.logException(ie);

      } catch (Exception e)
      {
        AppLogger.error("Exception in infoUpdateRequestHttpPost - " + e.getMessage());
        AppLogger.logException(e);
      } finally
      {
        if (connection != null)
        {
          connection.disconnect();
        }
      }
      return nonceHolder;
    }

    // Expected form: "status=<code>,key=value<br>key=value..."
    private static ProfileInfo parseProfileInfo(String response)
    {
      ProfileInfo info = new ProfileInfo();
      info.statusCode = RESULT_NONCE_FAILED;
      String token[] = response.split(",");
      if (token.length == 1)
      {
        String statusCode[] = token[0].split("=");
        if (statusCode.length == 2)
        {
          info.statusCode = Integer.parseInt(statusCode[1]);
        }
      }
      else if (token.length == 2)
      {
        String statusCode[] = token[0].split("=");
        if (statusCode.length == 2)
        {
          info.statusCode = Integer.parseInt(statusCode[1]);
        }
        // Each pair must have exactly one '=' to be used, and keys and values are trimmed before
        // matching.
        String profileInfo[] = token[1].split("<br>");
        if (profileInfo.length > 0)
        {
          for (int i = 0; i < profileInfo.length; i++)
          {
            String keyValuePair[] = profileInfo[i].split("=");
            if (keyValuePair.length == 2)
            {
              if (keyValuePair[0].trim().equals("name"))
              {
                info.name = keyValuePair[1].trim();
              }
              else if (keyValuePair[0].trim().equals("emailID"))
              {
                info.email = keyValuePair[1].trim();

              }
              else if (keyValuePair[0].trim().equals("nationality"))
              {
                info.nationality = keyValuePair[1].trim();

              }
              else if (keyValuePair[0].trim().equals("dateOfBirth"))
              {
                info.dateOfBirth = keyValuePair[1].trim();
              }
            }
          }
        }
      }
      return info;
    }
  }

  /**
   * doInBackground returns 0 for success and -1 for failure, or FileDownloader's own code;
   * onPostExecute reports only 0 and -1.
   */
  private final class ImageDownloadTask extends AsyncTask<String, Integer, Integer>
  {
    boolean notifyOnComplete = false;
    String fileName = "";
    private ProfilePictureManager.OnImageDownloadListener resultListener;
    private File targetFile;
    private ProfilePictureManager.OnDownloadListener progressListener;

    /**
     * Creates the target file on the calling thread; an existing file is left as it is, and errors
     * are only logged.
     */
    private ImageDownloadTask(ProfilePictureManager.OnImageDownloadListener resultListener, File targetFile, String fileName, boolean notifyOnComplete, ProfilePictureManager.OnDownloadListener progressListener)
    {
      this.targetFile = targetFile;
      this.resultListener = resultListener;
      this.progressListener = progressListener;
      this.notifyOnComplete = notifyOnComplete;
      this.fileName = fileName;
      try
      {
        targetFile.createNewFile();
      } catch (IOException ex)
      {
        AppLogger.logException(ex);
      }
    }

    @Override
    protected void onPostExecute(Integer result)
    {
      super.onPostExecute(result);
      // resultListener is called without a null check, so callers must supply one; a successful
      // download also sends the message intent locally.
      if (result == 0)
      {
        AppLogger.info("File download complete");
        resultListener.onImageDownloaded(fileName, true, notifyOnComplete);
        Intent i = new Intent("com.elvalio.itelmobiledialer.messageintent");
        localBroadcastManager.sendBroadcast(i);
      }
      else if (result == -1)
      {
        AppLogger.info("Image download failed");
        resultListener.onImageDownloaded(fileName, false, notifyOnComplete);
      }
    }

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
    }

    /**
     * Any missing server URI, user or password aborts with -1 before any network call; exceptions
     * also end in -1.
     */
    @Override
    protected Integer doInBackground(String... param)
    {
      int result = -1;
      try
      {
        String serverUri = param[0];
        String user = param[2];
        String password = param[3];
        String remoteFileName = param[1];

        if ((serverUri == null) || (user == null) || (password == null))
        {
          AppLogger.info("Image downloader params not properly set\nSever uri " + serverUri + "\nUser " + user + "\nPass " + (password == null ? null : passwordMask));
          return -1;
        }
        // A nonce has to be fetched first, because FileDownloader needs it together with the
        // credentials.
        String tempNonce = requestDownloadNonce(serverUri, user, password, remoteFileName);
        AppLogger.info("Got nonce from server: " + tempNonce);
        if (!TextUtils.isEmpty(tempNonce))
        {
          FileDownloader downloader = new FileDownloader();
          result = downloader.downloadFile(serverUri, user, password, tempNonce, remoteFileName, targetFile, progressListener, fileName);
        }
        else
        {
          AppLogger.info("Nonce was not properly received");
        }
      } catch (Exception ex)
      {
        AppLogger.logException(ex);
        AppLogger.error("Exception inside do in background");
        return -1;
      }
      return result;
    }

    // The server answers "...=...=<nonce>"; an empty string means no nonce was received
    private static String requestDownloadNonce(String serverUri, String username, String password, String fileName)
    {
      HttpURLConnection connection = null;
      try
      {
        // The file name and user are URL-encoded as UTF-8; the password is sent only as an md5Hash
        // hex string.
        String requestUri = serverUri + "?fileName=" + URLEncoder.encode(fileName, "UTF-8") + "&user=" + URLEncoder.encode(username, "UTF-8") + "&password=" + ProfilePictureManager.md5Hash("", username, password);
        AppLogger.error("request uri: " + serverUri);
        URL url;
        url = new URL(requestUri);

        connection = (HttpURLConnection) url.openConnection();
        int responseCode = connection.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK)
        {
          String str = readStream(connection.getInputStream());
          AppLogger.error("response received: " + str);
          String arr[] = str.split("=");
          // A reply "a=b=n1" splits into ["a", "b", "n1"] and returns "n1"; any other shape falls
          // through to the empty result.
          if (arr.length == 3)
          {
            AppLogger.error("nonce : " + arr[2]);
            return arr[2];
          }
        }
        else
        {
          // The error stream is closed unread so the connection can release its resources before
          // disconnect.
          InputStream errorStream = connection.getErrorStream();
          if (errorStream != null)
          {
            errorStream.close();
          }
        }
      } catch (MalformedURLException ex)
      {
        AppLogger.logException(ex);
      } catch (IOException ex)
      {
        AppLogger.logException(ex);
      } finally
      {
        if (connection != null)
        {
          connection.disconnect();
        }
      }

      return "";
    }

    /**
     * Joins all lines with no separator; an IOException returns whatever was read before it, and
     * the reader is always closed.
     */
    private static String readStream(InputStream is)
    {
      StringBuffer data = new StringBuffer();
      BufferedReader reader = null;
      try
      {
        reader = new BufferedReader(new InputStreamReader(is));
        String line = null;
        while ((line = reader.readLine()) != null)
        {
          data.append(line);
        }
      } catch (IOException ex)
      {
        AppLogger.logException(ex);
      } finally
      {
        if (reader != null)
        {
          try
          {
            reader.close();
          } catch (IOException ex)
          {
            AppLogger.logException(ex);
          }
        }
      }
      return data.toString();
    }

  }
}
