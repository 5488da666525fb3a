/*
 * Recharges an account with a voucher card number through a two-step exchange with one server URL:
 * a nonce request, then a form POST that carries a hash of nonce, user and password along with the
 * card fields. CardRecharger holds the credentials and the card. Each startRecharge or
 * retryRecharge call builds a fresh RechargeTask. The task shows a loading dialog, runs the
 * exchange on a background thread, then turns the final integer code into a dialog or toast on the
 * context activity. The task writes the server's text into the shared rechargeMessage field for
 * onPostExecute to read, and code 1125 starts another delayed task until retryCount reaches ten.
 */
package com.elvalio.itelmobiledialer.profile.subscription;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.airtel.airteltalk.R;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.message.BasicNameValuePair;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.customview.LoadingDialog;
import com.elvalio.itelmobiledialer.dialogues.ProcessingDialog;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.itelmobiledialer.profile.MyProfileActivity;
import com.elvalio.itelmobiledialer.util.HttpUtils;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import app.logging.AppLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class CardRecharger
{
	/**
	 * Must be an Activity, because onPreExecute casts it. Result dialogs appear only when it is a
	 * MyProfileActivity or a SettingsActivity.
	 */
	private Context context;
	/**
	 * Counts every task started from this object. It is incremented before each launch and never
	 * reset, so shouldRetry stops asking for more once it reaches 10.
	 */
	int retryCount;
	/**
	 * rechargeMessage is written by the running task from the second value of the server reply and
	 * read in onPostExecute. cardSerial stays null here, so the cardSerial form field is left out
	 * of every post.
	 */
	String rechargeMessage, url, user, password, cardNo, cardSerial;
	String txnId;

	/**
	 * Only stores values; no request is sent until startRecharge is called.
	 */
	public CardRecharger(Context context, String url, String user, String password, String cardNumber, String txnId)
	{
		this.context = context;
		retryCount = 0;

		this.url = url;
		this.user = user;
		this.password = password;
		this.cardNo = cardNumber;
		this.cardSerial = null;
		this.txnId = txnId;
	}

	public void startRecharge()
	{
		// Counted before launching, so the first task makes retryCount 1 and shouldRetry allows at
		// most nine further tasks.
		retryCount++;
		// From API 11 on, execute runs tasks one after another on a shared queue, so the thread
		// pool is used to keep this task from waiting behind other AsyncTasks.
		if (Build.VERSION.SDK_INT >= 11)
		{
			new RechargeTask(this.url, this.user, this.password, this.txnId).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, this.cardNo, this.cardSerial);
		} else
		{
			new RechargeTask(this.url, this.user, this.password, this.txnId)
					.execute(this.cardNo, this.cardSerial);
		}
	}

	/**
	 * Same launch as startRecharge, but with delayed set to true, so the task sleeps 4 seconds
	 * before asking for a new nonce. Only onPostExecute calls it.
	 */
	private void retryRecharge()
	{
		retryCount++;
		if (Build.VERSION.SDK_INT >= 11)
		{
			new RechargeTask(this.url, this.user, this.password, this.txnId, true).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, this.cardNo, this.cardSerial);
		} else
		{
			new RechargeTask(this.url, this.user, this.password, this.txnId, true)
					.execute(this.cardNo, this.cardSerial);
		}
	}

	/**
	 * Joins nonce, user and password in that order, hashes the UTF-8 bytes with MD5 and returns
	 * the 16-byte digest as 32 lowercase hex characters.
	 */
	private static String md5(String nonce, String user, String password)
	{
		String tempToDigest = nonce + user + password;
		AppLogger.debug("Preparing string to be md5");
		MessageDigest messageDigest = null;

		try
		{
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(tempToDigest.getBytes("UTF-8"));
		} catch (Exception e)
		{
			AppLogger.exception(e);
		}

		byte[] digest = messageDigest.digest();
		StringBuffer res = new StringBuffer();

		for (int i = 0; i < digest.length; ++i)
		{
			// Adding 256 forces three hex digits, and dropping the first keeps a leading zero. For
			// byte 0x0A: 10 + 256 = 266, which is "10a", which becomes "0a".
			res.append(Integer.toString((digest[i] & 0xFF) + 256, 16).substring(1));
		}

		return res.toString();
	}

	/**
	 * Splits the body on commas, then each piece on '=', and returns the values in order,
	 * untrimmed. "a=110,b=xyz" gives ["110", "xyz"]. A piece with no '=' or with more than one '='
	 * makes the whole result null.
	 */
	private static String[] getValues(String response)
	{
		AppLogger.debug("Trying to parse server response");

		String[] keyValues = response.split(",");

		String[] returnValues = new String[keyValues.length];

		for (int i = 0; i < keyValues.length; i++)
		{
			String[] keyValue = keyValues[i].split("=");

			if (keyValue.length != 2)
			{
				return null;
			}

			AppLogger.debug(keyValues[i].trim());
			returnValues[i] = keyValue[1];
		}

		return returnValues;
	}

	/**
	 * Same parsing as getValues, except that it splits on "<br/>" when the body contains it,
	 * otherwise on commas, and trims each value. "a=118<br/>b=Done" gives ["118", "Done"].
	 */
	private static String[] getKeyValue(String response)
	{
		AppLogger.debug("Trying to parse server response");

		String[] keyValues;
		if (response.contains("<br/>"))
		{
			keyValues = response.split("<br/>");
		} else
		{
			keyValues = response.split(",");
		}

		String[] returnValues = new String[keyValues.length];

		for (int i = 0; i < keyValues.length; i++)
		{
			String[] keyValue = keyValues[i].split("=");

			if (keyValue.length != 2)
			{
				return null;
			}

			AppLogger.debug(keyValues[i].trim());
			returnValues[i] = keyValue[1].trim();
			AppLogger.debug("RechargeByCard parsed response:  " + returnValues[i]);
		}

		return returnValues;
	}

	/**
	 * Posts the single form field user to url with the Apache HTTP client and parses the body with
	 * getValues. It returns null when the request throws or when reading or parsing throws, for
	 * example when the first value is not numeric.
	 */
	private static NonceResponse getNonce(String url, String user)
	{
		AppLogger.debug("**********Inside get nonce new************");

		NonceResponse nonceResponse = new NonceResponse();
		HttpResponse httpResponse;
		try
		{
			org.apache.http.client.HttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient();
			org.apache.http.client.methods.HttpPost httpPost;
			httpPost = new org.apache.http.client.methods.HttpPost(url);
			AppLogger.debug("Sending nonce request to server: " + url);
			List nameValuePairs = new ArrayList(1);
			nameValuePairs.add(new BasicNameValuePair("user", user));
			httpPost.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(nameValuePairs));

			httpResponse = httpClient.execute(httpPost);
		} catch (Exception e)
		{
			AppLogger.error("Exeption while http execute of get nonce - " + e);
			AppLogger.exception(e);
			return null;
		}

		// With no entity the fresh object comes back with its defaults: statusCode 0 and nonce
		// null.
		if (httpResponse.getEntity() == null)
		{
			AppLogger.debug("responseEntity is null");
		} else
		{
			try
			{
				String response = org.apache.http.util.EntityUtils.toString(httpResponse.getEntity());
				AppLogger.info("Response before parsing:\n " + response.trim());

				String[] nonceResponseArray = getValues(response.trim());

				if (nonceResponseArray != null)
				{
					// One value means a status only, and two values mean a status and a nonce.
					// Three or more values keep the defaults, statusCode 0 and nonce null.
					if (nonceResponseArray.length == 1)
					{
						nonceResponse.statusCode = Integer.parseInt(nonceResponseArray[0]);
						nonceResponse.nonce = null;
					} else if (nonceResponseArray.length == 2)
					{
						nonceResponse.statusCode = Integer.parseInt(nonceResponseArray[0]);
						nonceResponse.nonce = nonceResponseArray[1];
					}
				} else
				{
					// -1 marks a body that getValues rejected. This is different from the null
					// returned for exceptions.
					nonceResponse.statusCode = -1;
					nonceResponse.nonce = null;
					AppLogger.debug("Response can not be parsed properly");
				}

			} catch (ParseException e)
			{
				AppLogger.exception(e);
				return null;
			} catch (IOException e)
			{
				AppLogger.exception(e);
				return null;
			} catch (Exception e)
			{
				return null;
			}

		}
		return nonceResponse;
	}

	/**
	 * Result of getNonce. A null nonce means executeRecharge sends no recharge post.
	 */
	private static final class NonceResponse
	{
		public int statusCode;
		public String nonce;
	}

	/**
	 * Maps server codes to symbolic names that are used only in debug logs. Any code not listed,
	 * including the internal 1125 to 1128 values, gives null.
	 */
	private static String responseCodeMessage(int responsceCode)
	{
		String message = null;
		switch (responsceCode)
		{
		case 0:
			message = "RESPONSE_ONLINE_PAYMENT_SUCCESSFUL";
			break;
		case 101:
			message = "RESPONSE_INTERNAL_SERVER_ERROR";
			break;
		case 103:
			message = "RESPONSE_ONLINE_PAYMENT_INVALID_PIN";
			break;
		case 105:
			message = "RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM";
			break;
		case 106:
			message = "RESPONSE_INVALID_NONCE";
			break;
		case 108:
			message = "RESPONSE_INVALID_PASSWORD";
			break;
		case 109:
			message = "RESPONSE_INVALID_USER";
			break;
		case 110:
			message = "RESPONSE_NEW_NONCE_CREATED";
			break;
		case 114:
			message = "RESPONSE_ONLINE_PAYMENT_INVALID_PARAM";
			break;
		case 118:
			message = "RESPONSE_PAYMENT_SUCCESSFUL";
			break;
		case 119:
			message = "RESPONSE_INVALID_SERIAL_CARD_NO";
			break;
		case 120:
			message = "RESPONSE_PAYMENT_FAILURE";
			break;
		case 121:
			message = "RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE";
			break;
		case 122:
			message = "RESPONSE_RECHARGE_HISTORY_FOUND";
			break;
		case 124:
			message = "RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED";
			break;
		case 125:
			message = "RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST";
			break;
		}

		return message;

	}// End of responseCodeMessage()

	/**
	 * An inner class, so it reads context, retryCount and rechargeMessage from the outer instance.
	 * Its parameters are the card number and then the serial, and its result is a status code.
	 */
	private final class RechargeTask extends AsyncTask<String, Void, Integer>
	{
		private ProcessingDialog progressDialog;
		private Dialog dialog;
		private String url;
		private String user;
		private String password;
		private String txnId;
		private boolean delayed;

		private int status;

		/**
		 * First-attempt constructor: no delay before the nonce request.
		 */
		public RechargeTask(String url, String user, String password, String txnId)
		{
			this.url = url;
			this.user = user;
			this.password = password;
			this.status = 1;
			this.txnId = txnId;
			this.delayed = false;

			this.progressDialog = new ProcessingDialog(context, "Processing", "Please wait...", true);
		}

		private RechargeTask(String url, String user, String password, String txnId, boolean delayed)
		{
			this.url = url;
			this.user = user;
			this.password = password;
			this.status = 1;
			this.txnId = txnId;
			this.delayed = delayed;

			this.progressDialog = new ProcessingDialog(context, "Processing", "Please wait...", true);
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before the background work starts. The cast fails for a
			// context that is not an Activity.
			if (dialog == null)
			{
				dialog = LoadingDialog.show((Activity) context);
			}
		}

		@Override
		protected Integer doInBackground(String... params)
		{
			return executeRecharge(params);
		}

		/**
		 * True only for 1125 while retryCount is below 10. After the tenth task, retryCount is 10,
		 * so a 1125 falls through to the network toast.
		 */
		private boolean shouldRetry(Integer result)
		{
			boolean reachedRetryLimit = (retryCount >= 10);
			if (reachedRetryLimit)
			{
				return false;
			}
			return result == 1125;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			// The loading dialog is dismissed and cleared first, because showMessageDialog reuses
			// the same field for the result dialog.
			if (dialog != null)
			{
				dialog.dismiss();
				dialog = null;
			}
			if (shouldRetry(result))
			{
				// Returns without showing anything; the new task shows its own loading dialog and
				// handles its own result.
				retryRecharge();
				return;
			}
			String successMessage;
			switch (result)
			{
			// 110 arrives when the recharge reply carried that code alone, or when the resent
			// request failed; nothing is shown.
			case 110:
				break;
			case 0:
				showMessageDialog("Success", "Purchase successful", true);
				if (context instanceof MyProfileActivity)
				{
					((MyProfileActivity) context).reloadPurchasedAndRecharge();
				}
				break;
			// Balance update failures are only logged. The server's own text is preferred over the
			// string resource when the reply carried one.
			case 118:
				try
				{
					IntentUtil.sendUpdateBalance(context);
				} catch (Exception e)
				{
					AppLogger.exception(e);
				}
				if (rechargeMessage == null)
				{
					successMessage = context.getString(R.string.card_recharge_successfull);
					showMessageDialog("Success", successMessage, true);
				} else
				{
					showMessageDialog("Success", rechargeMessage, true);
				}
				if (context instanceof MyProfileActivity)
				{
					((MyProfileActivity) context).reloadPurchasedAndRecharge();
				}
				break;
			case 120:
				showMessageDialog(context.getString(R.string.card_recharge_failed), "This voucher is already used. "
						+ "Please contact customer support", false);
				break;
			case 101:
				showMessageDialog(
						context.getString(R.string.card_recharge_failed),
						"Please contact support(" + result + ")", false);
				break;
			case 114:
				showMessageDialog(context.getString(R.string.card_recharge_failed), "Please contact support(114)", false);
				break;
			case 103:
				showMessageDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + result + ")", false);
				break;
			case 105:
				showMessageDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + result + ")", false);
				break;
			// 1126 comes from an exception while parsing a recharge reply, such as a first value
			// that is not a number.
			case 1126:
				showMessageDialog(context.getString(R.string.card_recharge_failed), "Please contact support"
						+ "(Parse Exception)", false);
				break;
			case 1127:
				showMessageDialog(context.getString(R.string.card_recharge_failed), "Please contact support(1126)", false);
				break;
			// Reached only after retries run out, since shouldRetry sends every earlier 1125 to
			// retryRecharge. The redeem dialog is then reopened with the stored code.
			case 1125:
				Toast.makeText(context, "There was a network issue. Please try again", Toast.LENGTH_LONG).show();
				if (context instanceof MyProfileActivity)
				{
					((MyProfileActivity) context).showRedeemDialogWithMessage(MyProfileActivity.redeemCode);
				}
				break;
			// 1128 means the recharge reply could not be split into key=value pairs.
			case 1128:
				showMessageDialog(context.getString(R.string.card_recharge_failed),
						"Please contact support(" + result + ")", false);
				break;
			case 108:
				showMessageDialog(context.getString(R.string.card_recharge_failed),
						"Please contact support(" + result + ")", false);
				break;
			case 109:
				showMessageDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + result
						+ ")", false);
				break;
			case 119:
				// The server text is appended unless it is empty or is that one message key, in
				// which case only the generic text is shown.
				if (TextUtils.isEmpty(rechargeMessage))
				{
					Toast.makeText(context, "The voucher number is invalid. "
							+ "Please check the number and try again", Toast.LENGTH_LONG).show();
				} else
				{
					if (rechargeMessage.equals("error.CardRecharge.invalidSerialCardNo"))
					{
						Toast.makeText(context, "The voucher number is invalid. "
								+ "Please check the number and try again", Toast.LENGTH_LONG).show();
					} else
					{
						successMessage = "The voucher number is invalid. ";
						Toast.makeText(context, successMessage + rechargeMessage, Toast.LENGTH_LONG).show();
					}
				}

				if (context instanceof MyProfileActivity)
				{
					((MyProfileActivity) context).showRedeemDialogWithMessage(MyProfileActivity.redeemCode);
				}
				break;
			case 122:
				Toast.makeText(context, "Recharge History found", Toast.LENGTH_SHORT).show();
				break;
			case 121:
				Toast.makeText(context, "Number of Recharge count not within valid range", Toast.LENGTH_SHORT).show();
				break;
			case 125:
				showMessageDialog(context.getString(R.string.card_recharge_failed), "Please contact support"
						+ "(125)", false);
				break;
			case 124:
				showMessageDialog(context.getString(R.string.card_recharge_failed), "Please contact support"
						+ "(124)", false);
				break;
			case 123:
			case 131:
			case 130:
			case 132:
			case 133:
				showMessageDialog(
						context.getString(R.string.card_recharge_failed),
						"Please contact support(" + result + ")", false);
				break;
			// The order of case labels does not matter, so -1 still goes to its own case below.
			default:
				showMessageDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + result
						+ ")", false);
				break;
			// -1 comes from a missing url, user or password, or from a non-200 status on the first
			// recharge post.
			case -1:
				showMessageDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + result
						+ ")", false);
				break;
			}
		}// End of onPostExecute()

		/**
		 * Runs on the background thread. It returns 1125 when getNonce returns null, when no nonce
		 * came back or when an exception escapes, and -1 when any credential is null. Otherwise it
		 * returns the code from the recharge post.
		 */
		private Integer executeRecharge(String... params)
		{

			if (delayed)
			{
				try
				{
					// The pause applies only to retries. If the sleep is interrupted, the
					// exception is logged and the attempt goes on.
					Thread.sleep(4000);
				} catch (Exception ex)
				{
					AppLogger.exception(ex);
				}
			}
			int responseCode = -1; // Default value.
			String desc;
			AppLogger.debug("responsecode: " + responseCode + " uri: " + url);
			// Stays 1125 (retried as a network issue) unless the recharge request itself ran
			int result = 1125;
			try
			{
				if (url != null && user != null && password != null)
				{
					String passwordTemp = null;
					NonceResponse nonceResponse;
					nonceResponse = getNonce(url, user);

					if (nonceResponse != null)
					{
						AppLogger.debug("Status Code :" + nonceResponse.statusCode + " Nonce :"
								+ nonceResponse.nonce);

						// The nonce status is only logged; a non-null nonce is the only thing that
						// lets the recharge go ahead.
						responseCode = nonceResponse.statusCode;
						desc = responseCodeMessage(responseCode);
						AppLogger.debug("Response code : " + responseCode + " Description : " + desc);

						if (nonceResponse.nonce != null)
						{
							// params[0] is the card number and params[1] the serial, matching the
							// order used in startRecharge and retryRecharge.
							passwordTemp = md5(nonceResponse.nonce, user, password);
							responseCode = rechargeRequestByCardHttpPost(params[0], params[1], passwordTemp,
									nonceResponse.nonce);
							desc = responseCodeMessage(responseCode);
							AppLogger.debug("Response code : " + responseCode + " Description : " + desc);
							result = responseCode;
						}
					} else
					{
						result = 1125;
					}
				} else
				{
					result = -1;
				}
			} catch (Exception e)
			{
				AppLogger.exception(e);
			}

			return result;
		}

		/**
		 * Builds and shows a DialogProvider dialog only for MyProfileActivity or SettingsActivity
		 * contexts; any other context sees nothing. The dialog is stored in the task's dialog
		 * field so the click listener can dismiss it.
		 */
		private void showMessageDialog(String title, String message, boolean isSuccess)
		{
			if (context instanceof MyProfileActivity)
			{
				DialogProvider.DialogBuilder dialogBuilder = DialogProvider.createBuilder((MyProfileActivity) context);
				dialogBuilder.setTitle(title);

				if (message != null)
				{
					dialogBuilder.setMessage(message);
				}

				if (isSuccess)
				{
					dialogBuilder.setType(DialogProvider.DialogType.GREEN);
				} else
				{
					dialogBuilder.setType(DialogProvider.DialogType.ERROR);
				}

				dialogBuilder.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Reads the field when the dialog is clicked, and by then it holds the
						// dialog built just below.
						dialog.dismiss();
					}
				});

				dialog = dialogBuilder.build();
				if (dialog != null)
				{
					dialog.show();
				}
			}
			if (context instanceof SettingsActivity)
			{
				DialogProvider.DialogBuilder dialogBuilder = DialogProvider.createBuilder((SettingsActivity) context);
				dialogBuilder.setTitle(title);

				if (message != null)
				{
					dialogBuilder.setMessage(message);
				}

				if (isSuccess)
				{
					dialogBuilder.setType(DialogProvider.DialogType.GREEN);
				} else
				{
					dialogBuilder.setType(DialogProvider.DialogType.ERROR);
				}

				dialogBuilder.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.dismiss();
					}
				});

				dialog = dialogBuilder.build();
				if (dialog != null)
				{
					dialog.show();
				}
			}
		}// End of showMessageDialog()

		/**
		 * Posts the card recharge request; when the server answers with a new
		 * nonce (110) the request is sent once more.
		 */
		private int rechargeRequestByCardHttpPost(String cardNumber, String cardSerial, String hashedPassword, String nonce)
		{
			HttpUtils.setupTrustManager();
			HttpUtils.setupHostnameVerifier();
			String response = null;
			String nextNonce = "";
			int statusCode;
			int httpStatus;
			AppLogger.debug("*******Inside rechargeRequestByCardHttpPost*******");
			try
			{
				AppLogger.debug("Provided Card serial " + cardSerial + " card no " + cardNumber);

				/*--------------------------http POST conn-------------------------*/
				URL wsurl = new URL(url);
				// Connect and read timeouts, 20 s and 60 s, throw into the outer catch, which
				// returns 1125, so onPostExecute retries.
				HttpURLConnection conn = (HttpURLConnection) wsurl.openConnection();
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(60000);

				// Both posts send the same fields except password and nonce. The cardSerial field
				// is left out when cardSerial is null.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("user", user);
				params.put("password", hashedPassword);
				params.put("nonce", nonce);
				params.put("type", "recharge");
				params.put("txnID", txnId);
				params.put("paymentType", "1");
				if (cardSerial != null)
				{
					params.put("cardSerial", cardSerial);
				}
				params.put("cardNo", cardNumber);
				String urlParam = HttpUtils.buildQuery(params);

				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				// Fixed-length streaming needs the body size before writing, so it is taken from
				// the bytes of the same string that is printed below.
				conn.setFixedLengthStreamingMode(urlParam.getBytes().length);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				PrintWriter out = new PrintWriter(conn.getOutputStream());
				out.print(urlParam);
				out.close();

				httpStatus = conn.getResponseCode();
				AppLogger.debug("HTTP status code " + httpStatus);

				// Any status other than 200 sets -1 and skips parsing; a 110 resend cannot follow.
				if (httpStatus == 200)
				{
					BufferedReader buffReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line;
					StringBuilder builder = new StringBuilder();
					while ((line = buffReader.readLine()) != null)
					{
						builder.append(line);
					}

					buffReader.close();
					response = builder.toString().trim();
					AppLogger.debug("Response before parsing " + response);

					try
					{
						AppLogger.debug("Response before parsing " + response.trim());

						// The first value is the status code. The second is the next nonce when
						// the code is 110, and the server message otherwise. "a=110,b=n2" sets
						// nextNonce to "n2".
						String[] single_string = getKeyValue(response.trim());

						if (single_string != null)
						{
							int responcseCode = Integer.parseInt(single_string[0]);
							statusCode = responcseCode;

							if (single_string.length > 1)
							{
								if (responcseCode == 110)
								{
									nextNonce = single_string[1].trim();
								} else
								{
									rechargeMessage = single_string[1].trim();
									AppLogger.debug("RechargeByCardSuccessfulMessage: " + rechargeMessage);
								}
							}
						} else
						{
							// 1128 marks a reply body that getKeyValue rejected.
							statusCode = 1128;
						}
					} catch (ParseException e)
					{
						AppLogger.exception(e);
						return 1126;
					} catch (Exception e)
					{
						// A NumberFormatException from parseInt lands here and also becomes 1126.
						AppLogger.exception(e);
						return 1126;
					}

				} else
				{
					AppLogger.error("HTTP status code is not http ok!!!. status code : " + httpStatus);
					statusCode = -1;
				}
				conn.disconnect();
				// Resends only when a 110 reply carried a nonce, and only once; a 110 in the
				// second reply is not followed.
				if (!TextUtils.isEmpty(nextNonce))
				{
					AppLogger.debug("Got new nonce: " + nextNonce + " Sending request again with new nonce");

					wsurl = new URL(url);
					conn = (HttpURLConnection) wsurl.openConnection();
					conn.setConnectTimeout(20000);
					conn.setReadTimeout(60000);

					// The digest for the resent request comes from NumberFormatter.encodePassword
					// with the new nonce, not from md5 in this class.
					String passwordDigest = NumberFormatter.encodePassword(nextNonce, user, password);

					HashMap<String, String> parameters = new HashMap<String, String>();
					parameters.put("user", user);
					parameters.put("password", passwordDigest);
					parameters.put("nonce", nextNonce);
					parameters.put("type", "recharge");
					parameters.put("txnID", txnId);
					parameters.put("paymentType", "1");
					if (cardSerial != null)
					{
						parameters.put("cardSerial", cardSerial);
					}
					parameters.put("cardNo", cardNumber);
					String urlParameters = HttpUtils.buildQuery(parameters);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setFixedLengthStreamingMode(urlParameters.getBytes().length);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

					PrintWriter outStream = new PrintWriter(conn.getOutputStream());
					outStream.print(urlParameters);
					outStream.close();

					httpStatus = conn.getResponseCode();
					AppLogger.debug("HTTP status code " + httpStatus);

					// On a non-200 status statusCode keeps the 110 from the first reply, so
					// onPostExecute shows nothing.
					if (httpStatus == 200)
					{
						BufferedReader buffReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						String line;
						StringBuilder builder = new StringBuilder();
						while ((line = buffReader.readLine()) != null)
						{
							builder.append(line);
						}

						buffReader.close();
						response = builder.toString().trim(); // save response data
																// into string
						AppLogger.debug("Response before parsing " + response);

						try
						{
							AppLogger.debug("Response before parsing " + response.trim());

							String[] single_string = getKeyValue(response.trim());
							if (single_string != null)
							{
								int responseCode = Integer.parseInt(single_string[0]);
								statusCode = responseCode;

								if (single_string.length > 1)
								{
									// Any second value is stored as the message here, whatever the
									// code is.
									rechargeMessage = single_string[1].trim();
									AppLogger.debug("RechargeByCardSuccessfulMessage: " + rechargeMessage);
								}
							} else
							{
								statusCode = 1128;
							}
						} catch (ParseException e)
						{
							AppLogger.exception(e);
							AppLogger.error("Exeption during parsing -" + e);
							return 1126;
						} catch (Exception e)
						{
							AppLogger.exception(e);
							AppLogger.error("Exeption during ... -" + e);
							return 1126;
						}

					} else
					{
						AppLogger.error("HTTP status code is not http ok!!!. status code : " + httpStatus);
					}
					conn.disconnect();
				}

				// Returns the code from the last reply that was parsed: the second reply when a
				// resend happened, otherwise the first.
				return statusCode;
			} catch (Exception e)
			{
				AppLogger
						.error("Exeption during httpExecute of rechargeRequestByCardHttpPost -" + e);
				// Any failure to build the URL, connect, write or read becomes 1125, which
				// onPostExecute treats as a network issue and retries.
				return 1125;
			}
		}// End of rechargeRequestByCardHttpPost()
	}// End of RechargeTask
}
