/*
 * Sends recharge and payment requests to a server as form-encoded HTTP POSTs and turns the numeric
 * codes it sends back into alerts, toasts and a balance update. Each public entry point first
 * checks connectivity and then starts an AsyncTask. RechargeTask handles card and online
 * recharges, and PaymentTask fetches a client token for a payment. Most request paths use a
 * two-step handshake: a first POST gets a nonce, then the real request carries a password digest
 * built from that nonce, the user name and the password. The result returns to the UI thread in
 * onPostExecute, where handleResponseCode chooses the message to show.
 */
package com.elvalio.itelmobiledialer.payment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.LookupEntry;
import com.elvalio.itelmobiledialer.dialogues.ProcessingDialog;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import app.logging.AppLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Every dialog, toast and system-service lookup goes through the one Context passed in.
 * AlertDialog and ProgressDialog need a window, so the context should be an Activity and not the
 * application context.
 */
public final class RechargeClient {
	private Context context;
	
	public RechargeClient(Context context) {
		this.context = context;
	}
	
	/**
	 * Starts a RechargeTask with requestType 1. cardNumber and cardSerial become params[0] and
	 * params[1] in doInBackground. cardSerial may be null, and the form field is then left out.
	 * AsyncTask.execute must be called on the main thread, so this method must be as well. With no
	 * network, only an alert is shown and no task starts.
	 */
	public final void rechargeByCard(String url, String username, String password, String cardNumber, String cardSerial) {
		if(isNetworkAvailable())
		new RechargeTask(url,username,password, 1).execute(cardNumber, cardSerial);
		else showAlert(R.string.error_title_no_internet, R.string.alert_check_internet_connection);
	}
	
	public final void rechargeOnline(String url, String username, String password, String amount,
                                     String transactionRef, String productId, String currency) {
		if(isNetworkAvailable()) {
			// The varargs order is amount, transactionRef, currency, payment type, productId. It
			// differs from this method's own argument order and has to match the indices 0 to 4
			// that doInBackground reads for requestType 2.
			new RechargeTask(url, username, password, 2).execute(amount, transactionRef, currency, "inAppPurchase", productId);
		}
		else showAlert(R.string.error_title_no_internet, R.string.alert_check_internet_connection);
	}
	
	/**
	 * The url is passed as PaymentTask's first argument, stored as customerID, and then used by
	 * fetchClientToken as the server URI. The listener later receives the client token, or null on
	 * any failure.
	 */
	public final void requestPayment(String url, String username, String password, ResultListener rl) {
		if(isNetworkAvailable()) new PaymentTask(url, username, password, rl).execute();
		else showAlert(R.string.error_title_no_internet, R.string.alert_check_internet_connection);

	}
	
	/**
	 * Returns true at the first connected network found, checking Wi-Fi, then mobile, then
	 * whatever network is active. getNetworkInfo returns null on a device without that network
	 * type, so each step is null-checked. The lookups need the ACCESS_NETWORK_STATE permission.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    if(activeNetworkInfo != null)
	    {
	    	if(activeNetworkInfo.isConnected())
	    	{
	    		return true;
	    	}
	    }
	    activeNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    if(activeNetworkInfo != null)
	    {
	    	if(activeNetworkInfo.isConnected())
	    	{
	    		return true;
	    	}
	    }

        // This fallback catches a connected network of any other type, such as Ethernet, that the
        // two typed lookups miss.
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if(activeNetworkInfo != null)
        {
            if(activeNetworkInfo.isConnected())
            {
                return true;
            }
        }
	    
	    return false;
	}
	
	/**
	 * title and message are string resource ids. Nothing happens when context is null, and any
	 * exception thrown while building or showing the dialog is logged and swallowed, so a failed
	 * alert never reaches the caller.
	 */
	private void showAlert(int title, int message) {

		try{
			if(context != null){
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(message)
				.setTitle(title)
				.setNeutralButton("OK", null);
				// This logs the numeric resource id, not the message text.
				AppLogger.debug("Showing alert dialog: "+message);	
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}catch(Exception e){
			AppLogger.logException(e);
		}
		
	}

    /**
     * Package-level entry to the keep-alive workaround, called before every request the tasks
     * make.
     */
    static void applyNetworkWorkaround() {
        disableKeepAliveOnOldSdk();
    }
	/**
	 * Returns a NonceInfo that is never null. status holds the server's first value, or -1, and
	 * nonce holds the second value, or null. RechargeTask sends its second request only when nonce
	 * is non-null.
	 */
	private static NonceInfo getNonce(String serverURI, String _username) 
	{
		AppLogger.debug("**********Inside get nonce new************");
	    NonceInfo ni = new NonceInfo();
		HttpURLConnection conn = null;
		int statusCode = -1;
		String nonce = "";
		// Set before the connection is opened so that the keep-alive setting applies to it.
		disableKeepAliveOnOldSdk();
		
		try
		{
			URL url = new URL(serverURI);
			
			conn = (HttpURLConnection) url.openConnection();
			// Timeouts are in milliseconds: 15 s to connect and 20 s for each read.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(20000);
			
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("user", _username);
			
			String body = buildQuery(data);
			
			conn.setDoOutput(true);			
	        conn.setRequestMethod("POST");
	        // Fixed-length mode needs the exact byte count. The body from buildQuery is
	        // URL-encoded ASCII, so the default-charset byte count matches what PrintWriter
	        // writes.
	        conn.setFixedLengthStreamingMode(body.getBytes().length);
	        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	
	        // Closing the writer flushes the body. The status code is read only after that.
	        PrintWriter out = new PrintWriter(conn.getOutputStream());
	        out.print(body);
	        out.close();
	        
	        statusCode = conn.getResponseCode();
	        AppLogger.debug("HTTP status code "+statusCode);
	        
	        if (statusCode == HttpURLConnection.HTTP_OK)
			{
	        	
	        	BufferedReader in = 
	        			new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        	
	        	String line;

	        	StringBuilder strB = new StringBuilder(); 
	        	// readLine drops line breaks, so a reply over several lines is joined with no
	        	// separator before parsing.
	        	while((line = in.readLine()) != null)
	        	{
	        	    strB.append(line);
	        	}
	        	
	        	in.close();

	        	AppLogger.debug("Response before parsing "+strB.toString().trim());
	        	// For example, "status=110,nonce=ab12" parses to ["110", "ab12"].
	        	String []arrOfStr = parseServerResponse(strB.toString().trim());
				if (arrOfStr != null)
				{
					// A single pair such as "status=108" gives status 108 and a null nonce.
					// RechargeTask then reports 108 without sending the second request.
					if (arrOfStr.length == 1) // error case
					{
						statusCode = Integer.parseInt(arrOfStr[0]);
						nonce = null;
						
						ni.status = statusCode;
						ni.nonce = nonce;
					}
					else if (arrOfStr.length == 2) // nonce case
					{
						// Only one or two values are handled. A reply with three or more pairs
						// leaves ni at its defaults of -1 and null.
						statusCode = Integer.parseInt(arrOfStr[0]);
						nonce = arrOfStr[1];
						
						ni.status = statusCode;
						ni.nonce = nonce;
					}
				}
				else 
				{
					// A reply that is not all key=value pairs is treated the same as an HTTP
					// failure: status -1 and no nonce.
					statusCode = -1;
					nonce = null;
					
					ni.status = statusCode;
					ni.nonce = nonce;
					
					AppLogger.debug("Response can not be parsed properly");					
				}
			}
			else
			{
				// Any non-200 reply maps to -1, which handleResponseCode shows as a generic
				// failure.
				AppLogger.error("HTTP status code is not http ok!!!. status code : "+statusCode);				
				statusCode = -1;
				nonce = null;
				
				ni.status = statusCode;
				ni.nonce = nonce;
			}			
		}
		catch (MalformedURLException e)
		{
			AppLogger.error("MalformedURLException in getNonceHttpPost - "+e.getMessage());
			AppLogger.logException(e);
		}
		catch (SocketTimeoutException e)
		{
			AppLogger.error("SocketTimeoutException in getNonceHttpPost - "+e.getMessage());
			AppLogger.logException(e);
		}
		catch (IOException e)
		{
			AppLogger.error("IOException in getNonceHttpPost - "+e.getMessage());
			AppLogger.logException(e);
		}
		catch (Exception e)
		{
			// This also catches a NumberFormatException from a non-numeric status. In every catch,
			// ni keeps the defaults from NonceInfo (-1 and null).
			AppLogger.error("Exception in getNonceHttpPost - "+e.getMessage());
			AppLogger.logException(e);
		}
		finally
		{
			// Runs on success and on every exception, so the connection is released on all paths.
			if (conn != null) conn.disconnect();
		}
		
		return ni;
	}
	
	/**
	 * Joins the entries as key=value with "&". Only the values are URL-encoded, and the order
	 * follows HashMap iteration, not insertion. For example, {user: "a b&c"} becomes
	 * "user=a+b%26c". A null value makes URLEncoder.encode throw, and every caller's catch turns
	 * that into its own failure result.
	 */
	public static String buildQuery(Map<String, String> params) throws UnsupportedEncodingException 
	{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;

	    for (String param : params.keySet()) {
	      AppLogger.debug("key :"+param);
	      if (first) first = false;
	      else result.append("&");
	      
	      result.append(param);
	      result.append("=");
	      result.append(URLEncoder.encode(params.get(param), "UTF-8"));
	    }

	    return result.toString();
	}
	
	/**
	 * Runs one recharge request off the main thread and returns the server code as an Integer for
	 * handleResponseCode. The ProcessingDialog it owns is shown at construction and dismissed in
	 * handleResult.
	 */
	private final class RechargeTask extends AsyncTask<String, String, Integer>
	{
		private ProcessingDialog pd;
		private String serverURI, username, password;
		private String responseMessage;
		private boolean showProgressDialog;
		private int requestType; // 1 to recharge by card, 2 for online payment, 3 for recharge by pin, 4 for balance transfer
		public RechargeTask (String serverURI, String username, String password, int requestType)
		{
			this.serverURI = serverURI;
			this.username = username;
			this.password = password;
			this.requestType = requestType;
			showProgressDialog = true;
			// For requestType 2, doInBackground overwrites this with the amount. Otherwise it
			// keeps "0".
			responseMessage = "0";
			// The dialog is created and shown in the constructor, which runs on the caller's
			// thread. That thread must therefore be the main thread.
			pd = new ProcessingDialog(context, "Processing", "Please wait...", false);
			pd.show();
		}
		
		@Override
		protected void onPreExecute()
		{
			// The constructor always sets showProgressDialog to true, so this only changes the
			// text of the dialog that is already showing.
			if (showProgressDialog)
			{
				pd.updateMessage("One Moment...");
				pd.show();	
			}
		}
		
		@Override
		protected Integer doInBackground(String... params)
		{
			NonceInfo ni = null;
			int responseCode = -1;
			try 
			{
				if (serverURI == null || (username == null) || (password == null)) 
				{
					return responseCode; // server uri or username or password is null
				}
				// Online payment sends a single request with no nonce and no digest.
				if(requestType == 2){
					responseMessage = params[0];
					String transactionRefNo = params[1];
					String currency = params[2];
					String paymentType = params[3];
					String prodId = params[4];
					responseCode = requestOnlinePayment(username, responseMessage, currency, paymentType, transactionRefNo, prodId);
					AppLogger.debug("Response code : "+responseCode+" Description : "+responseDescription(responseCode));
				}else{
					// Card, pin and balance-transfer requests first fetch a nonce from the same
					// server URI.
					ni = getNonce(serverURI, username);

					if (ni != null)
					{
						AppLogger.debug("Status Code :"+ni.status+" Nonce :"+ni.nonce);

						// When the nonce is missing, this status is the final result. For example,
						// a reply of "status=109" is reported as an invalid user.
						responseCode = ni.status;
						AppLogger.debug("Response code : "+responseCode+" Description : "+responseDescription(responseCode));

						if (ni.nonce != null) // send second request only when nonce is present
						{
							// The digest is MD5 over nonce + username + password, in that order,
							// and it replaces the raw password in the second request.
							String passDigest = md5Hash(ni.nonce, username, password);

							switch(requestType)
							{
								case 1: // recharge by card no
									responseCode = requestRechargeByCard(params[0], params[1], passDigest, ni.nonce);
									AppLogger.debug("Response code : "+responseCode+" Description : "+responseDescription(responseCode));
									break;
								case 3: // recharge by pin
									// For pin recharge, params[0] is the pin number and params[1]
									// is the pin password.
									responseCode = requestRechargeByPin(params[0], params[1], passDigest, ni.nonce);
									AppLogger.debug("Response code : "+responseCode+" Description : "+responseDescription(responseCode));
									break;
								case 4: // balance transfer
									// For balance transfer, params[0] is the number to recharge
									// and params[1] is the amount.
									responseCode = requestBalanceTransfer(params[0], params[1], passDigest, ni.nonce);
									AppLogger.debug("Response code : "+responseCode+" Description : "+responseDescription(responseCode));
									break;
								// Any other type keeps the nonce status. For example, 110 is
								// ignored by handleResponseCode, so the user sees no message.
								default:
									break;
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// responseCode keeps whatever was assigned last, so an exception after the nonce
				// step returns the nonce status.
				AppLogger.logException(e);
			}
			
			return responseCode; 
			
		}
		
		@Override
		protected void onPostExecute(Integer respCode)
		{
			// Runs on the main thread, where dialogs and toasts can be shown.
			handleResult(respCode);
		}
		
		private void handleResult(Integer respCode)
		{
			// The progress dialog is dismissed before the result alert so the two do not overlap.
			if (pd.isShowing()) pd.dismiss();
			
			handleResponseCode(respCode);
			
			// 118 already triggered the balance update and the success alert inside
			// handleResponseCode.
			if (respCode == 118) return;
			
			if (respCode == 0) // Payment successful
			{
				try
				{
					Double.parseDouble(responseMessage);
				}
				catch (Exception e) 
				{
					
				}
				
			}
		}
		
		/**
		 * The password parameter is the digest from md5Hash, not the user's password, and it
		 * shadows the field of the same name. paymentType 1 marks a card recharge. The method
		 * returns the first parsed value of the reply, or -1.
		 */
		private int requestRechargeByCard(String cardNumber, String cardSerial, String password, String nonce) 
		{
			AppLogger.debug("*******Inside rechargeRequestByCardHttpPost*******");
			int respCode = -1;
			int paymentType = 1; // for card recharge
			HttpURLConnection conn = null;
			applyNetworkWorkaround();
			
			AppLogger.debug("Provided Card serial "+cardSerial);
			
			try
			{
				URL url = new URL(serverURI);
				
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(20000);
				
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("user", username);
				data.put("nonce", nonce);
				data.put("password", password);
				data.put("type", "recharge");			
				data.put("paymentType", paymentType+"");
				// The serial is optional. A null serial leaves the field out of the form, which
				// avoids a null value reaching URLEncoder.
				if(cardSerial != null)
					data.put("cardSerial", cardSerial);
				data.put("cardNo", cardNumber);
				
				String body = buildQuery(data);
				
				conn.setDoOutput(true);			
		        conn.setRequestMethod("POST");
		        conn.setFixedLengthStreamingMode(body.getBytes().length);
		        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
		        PrintWriter out = new PrintWriter(conn.getOutputStream());
		        out.print(body);
		        out.close();
		        
		        int statusCode = conn.getResponseCode();
		        AppLogger.debug("HTTP status code "+statusCode);
		        
		        if (statusCode == HttpURLConnection.HTTP_OK)
				{
		        	
		        	BufferedReader in = 
		        			new BufferedReader(new InputStreamReader(conn.getInputStream()));
		        	
		        	String line;

		        	StringBuilder strB = new StringBuilder(); 
		        	while((line = in.readLine()) != null)
		        	{
		        	    strB.append(line);
		        	}
		        	
		        	in.close();

		        	AppLogger.debug("Response before parsing "+strB.toString().trim());
		        	String []arrOfStr = parseServerResponse(strB.toString().trim());
					if (arrOfStr != null)
					{
						// Only the first value counts. For example, "status=119,x=y" gives 119. A
						// non-numeric value throws NumberFormatException, the last catch handles
						// it, and -1 is returned.
						respCode = Integer.parseInt(arrOfStr[0]);
					}
				}
				else 
				{
					// A non-200 reply leaves respCode at -1.
					AppLogger.error("HTTP status code is not http ok!!!. status code : "+statusCode);					
				}			
			}	
			catch (MalformedURLException e)
			{
				AppLogger.error("MalformedURLException in rechargeRequestByCardHttpPost - "+e.getMessage());
				AppLogger.logException(e);
			}
			catch (SocketTimeoutException e)
			{
				AppLogger.error("SocketTimeoutException in rechargeRequestByCardHttpPost - "+e.getMessage());
				AppLogger.logException(e);
			}
			catch (IOException e)
			{
				AppLogger.error("IOException in rechargeRequestByCardHttpPost - "+e.getMessage());
				AppLogger.logException(e);
			}			
			catch (Exception e)
			{
				AppLogger.error("Exception in rechargeRequestByCardHttpPost - "+e.getMessage());
				AppLogger.logException(e);
			}
			finally
			{
				if (conn != null) conn.disconnect();
			}		
			
			return respCode;
		}
		
		/**
		 * Same request and parsing shape as the card recharge, but with paymentType 3 and pin
		 * fields. password is again the nonce digest.
		 */
		private int requestRechargeByPin(String pinNo, String pinPassword, String password, String nonce) 
		{
			AppLogger.debug("*******Inside rechargeRequestByPinHttpPost*******");
			int respCode = -1;
			int paymentType = 3; 
			HttpURLConnection conn = null;
			applyNetworkWorkaround();
			
			AppLogger.debug("Provided pin no "+pinNo);
			
			try
			{
				URL url = new URL(serverURI);
				
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(20000);
				
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("user", username);
				data.put("nonce", nonce);
				data.put("password", password);
				data.put("type", "recharge");			
				data.put("paymentType", paymentType+"");			
				data.put("pinNo", pinNo);
				data.put("pinPassword", pinPassword);
				
				String body = buildQuery(data);
				
				conn.setDoOutput(true);			
		        conn.setRequestMethod("POST");
		        conn.setFixedLengthStreamingMode(body.getBytes().length);
		        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
		        PrintWriter out = new PrintWriter(conn.getOutputStream());
		        out.print(body);
		        out.close();
		        
		        int statusCode = conn.getResponseCode();
		        AppLogger.debug("HTTP status code "+statusCode);
		        
		        if (statusCode == HttpURLConnection.HTTP_OK)
				{
		        	
		        	BufferedReader in = 
		        			new BufferedReader(new InputStreamReader(conn.getInputStream()));
		        	
		        	String line;

		        	StringBuilder strB = new StringBuilder(); 
		        	while((line = in.readLine()) != null)
		        	{
		        	    strB.append(line);
		        	}
		        	
		        	in.close();

		        	AppLogger.debug("Response before parsing "+strB.toString().trim());
		        	String []arrOfStr = parseServerResponse(strB.toString().trim());
					if (arrOfStr != null)
					{
						respCode = Integer.parseInt(arrOfStr[0]);
					}
				}
				else 
				{
					AppLogger.error("HTTP status code is not http ok!!!. status code : "+statusCode);					
				}			
			}	
			catch (MalformedURLException e)
			{
				AppLogger.error("MalformedURLException in rechargeRequestByPinHttpPost - "+e.getMessage());
				AppLogger.logException(e);
			}
			catch (SocketTimeoutException e)
			{
				AppLogger.error("SocketTimeoutException in rechargeRequestByPinHttpPost - "+e.getMessage());
				AppLogger.logException(e);
			}
			catch (IOException e)
			{
				AppLogger.error("IOException in rechargeRequestByPinHttpPost - "+e.getMessage());
				AppLogger.logException(e);
			}	
			catch (Exception e)
			{
				AppLogger.error("Exception in rechargeRequestByPinHttpPost - "+e.getMessage());
				AppLogger.logException(e);
			}		
			finally
			{
				if (conn != null) conn.disconnect();
			}		
			
			return respCode;
		}
		
		/**
		 * Sends type "balanceTransfer" with no paymentType field. The reply is parsed like the
		 * other recharges: first value, or -1.
		 */
		private int requestBalanceTransfer(String pinNoToRecharge, String transferAmount, String password, String nonce)
		{
			AppLogger.debug("*******Inside rechargeRequestByBalanceTransferHttpPost*******");
			int respCode = -1;
			HttpURLConnection conn = null;
			applyNetworkWorkaround();
			
			try
			{
				URL url = new URL(serverURI);
				
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(20000);
				
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("user", username);
				data.put("nonce", nonce);
				data.put("password", password);
				data.put("type", "balanceTransfer");			
				data.put("pinNoToRecharge", pinNoToRecharge);
				data.put("transferAmount", transferAmount);
				
				String body = buildQuery(data);
				
				conn.setDoOutput(true);			
		        conn.setRequestMethod("POST");
		        conn.setFixedLengthStreamingMode(body.getBytes().length);
		        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
		        PrintWriter out = new PrintWriter(conn.getOutputStream());
		        out.print(body);
		        out.close();
		        
		        int statusCode = conn.getResponseCode();
		        AppLogger.debug("HTTP status code "+statusCode);
		        
		        if (statusCode == HttpURLConnection.HTTP_OK)
				{
		        	
		        	BufferedReader in = 
		        			new BufferedReader(new InputStreamReader(conn.getInputStream()));
		        	
		        	String line;

		        	StringBuilder strB = new StringBuilder(); 
		        	while((line = in.readLine()) != null)
		        	{
		        	    strB.append(line);
		        	}
		        	
		        	in.close();

		        	AppLogger.debug("Response before parsing "+strB.toString().trim());
		        	String []arrOfStr = parseServerResponse(strB.toString().trim());
					if (arrOfStr != null)
					{
						respCode = Integer.parseInt(arrOfStr[0]);
					}
				}
				else 
				{
					AppLogger.error("HTTP status code is not http ok!!!. status code : "+statusCode);					
				}			
			}	
			catch (MalformedURLException e)
			{
				AppLogger.error("MalformedURLException in rechargeRequestByBalanceTransferHttpPost - "+e.getMessage());
				AppLogger.logException(e);
			}
			catch (SocketTimeoutException e)
			{
				AppLogger.error("SocketTimeoutException in rechargeRequestByBalanceTransferHttpPost - "+e.getMessage());
				AppLogger.logException(e);
			}
			catch (IOException e)
			{
				AppLogger.error("IOException in rechargeRequestByBalanceTransferHttpPost - "+e.getMessage());
				AppLogger.logException(e);
			}	
			catch (Exception e)
			{
				AppLogger.error("Exception in rechargeRequestByBalanceTransferHttpPost - "+e.getMessage());
				AppLogger.logException(e);
			}		
			finally
			{
				if (conn != null) conn.disconnect();
			}		
			
			return respCode;
		}
		
		/**
		 * Unlike the other requests, this one sends no nonce or password. The user name goes out
		 * as CustomerID, and -1 is returned on every failure path.
		 */
		private int requestOnlinePayment(String customerID, String amount, String currency, String paymentType, String transactionRefNo, String prodID) 
		{
			AppLogger.debug("*******Inside rechargeRequestForOnlinePayments*******");
			int respCode = -1;
			HttpURLConnection conn = null;
			applyNetworkWorkaround();
			
			try
			{
				URL url = new URL(serverURI);
				
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(20000);
				
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("CustomerID", customerID);
				data.put("paymentType", paymentType);
				data.put("Transaction_Ref", transactionRefNo);
				data.put("Amount", amount);
				data.put("Currency", currency);
				// prod_id is added only for in-app purchases with a non-null product id.
				if(prodID!=null && paymentType.equals("inAppPurchase"))
				data.put("prod_id", prodID);
				
				String body = buildQuery(data);
				
				conn.setDoOutput(true);			
		        conn.setRequestMethod("POST");
		        conn.setFixedLengthStreamingMode(body.getBytes().length);
		        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
		        PrintWriter out = new PrintWriter(conn.getOutputStream());
		        out.print(body);
		        out.close();
		        
		        int statusCode = conn.getResponseCode();
		        AppLogger.debug("HTTP status code "+statusCode);
		        
		        if (statusCode == HttpURLConnection.HTTP_OK)
				{
		        	
		        	BufferedReader in = 
		        			new BufferedReader(new InputStreamReader(conn.getInputStream()));
		        	
		        	String line;

		        	StringBuilder strB = new StringBuilder(); 
		        	while((line = in.readLine()) != null)
		        	{
		        	    strB.append(line);
		        	}
		        	
		        	in.close();

		        	AppLogger.debug("Response before parsing "+strB.toString().trim());
		        	// A reply of exactly two "<br/>" segments succeeds only when the first segment
		        	// is exactly "0". For example, "0<br/>done" gives 0, but "code=0<br/>done"
		        	// gives -1 because no digits are extracted here.
		        	String []arContentCode = strB.toString().trim().split("<br/>");
		        	if(arContentCode.length == 2){
		        		String code = arContentCode[0];
		        		if(code.equals("0")){
		        			//success
							respCode = 0;
		        		}else{
		        			respCode = -1;
		        		}
		        	}else{

			        	// Any other reply is read as key=value pairs. For example, "status=123"
			        	// gives 123.
			        	String []arrOfStr = parseServerResponse(strB.toString().trim());
						if (arrOfStr != null)
						{
							respCode = Integer.parseInt(arrOfStr[0]);
						}
						else 
						{
							respCode = -1;
						}
		        	}
				}
				else 
				{
					AppLogger.error("HTTP status code is not http ok!!!. status code : "+statusCode);
					respCode = -1;
				}			
			}	
			catch (MalformedURLException e)
			{
				AppLogger.error("MalformedURLException in rechargeRequestForOnlinePayments - "+e.getMessage());
				AppLogger.logException(e);
			}
			catch (SocketTimeoutException e)
			{
				AppLogger.error("SocketTimeoutException in rechargeRequestForOnlinePayments - "+e.getMessage());
				AppLogger.logException(e);
			}
			catch (IOException e)
			{
				AppLogger.error("IOException in rechargeRequestForOnlinePayments - "+e.getMessage());
				AppLogger.logException(e);
			}	
			catch (Exception e)
			{
				AppLogger.error("Exception in rechargeRequestForOnlinePayments - "+e.getMessage());
				AppLogger.logException(e);
			}		
			finally
			{
				if (conn != null) conn.disconnect();
			}		
			
			return respCode;
		}
		
	}
	
	/**
	 * Either fetches a client token for the listener (mode 1001) or posts a payment nonce and
	 * shows the outcome (mode 1002). It returns a String so the token can be passed through
	 * unchanged.
	 */
	private final class PaymentTask extends AsyncTask<String, String, String>
	{
		private ProgressDialog pd;
		private String customerID, username, password;
		private LookupEntry ss;
		/**
		 * 1001 requests a client token and 1002 posts a payment nonce. doInBackground and
		 * deliverResult both branch on it.
		 */
		private int taskMode;
		private ResultListener rl;
		private boolean showProgressDialog;
		public PaymentTask(String customerID, String username, String password, ResultListener rl){
			// The private constructor builds the dialog and sets the fields, and the listener is
			// attached afterwards.
			this(customerID, username, password, true);
			this.rl = rl;
		}
		
		private PaymentTask(String customerID, String username, String password, boolean showProgressDialog)
		{
			this.customerID = customerID;
			this.username = username;
			this.password = password;
			taskMode = 1001;

			this.showProgressDialog = true;
			// A ProgressDialog needs a window, so this must run on the main thread. It is not
			// cancelable, so the user waits until deliverResult dismisses it.
			pd = new ProgressDialog(context);
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.setTitle("Processing");
		}
		
		@Override
		protected void onPreExecute()
		{
			if (showProgressDialog)
			{
				pd.setMessage("Communicating with server...");
				pd.show();
			}			
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			String resultMessage = null;
			// In mode 1001 the result is the client token or null. In mode 1002 it is the digits
			// of the server's code.
			switch (taskMode)
			{
			case 1001:	// request payment
				resultMessage = fetchClientToken(customerID, username, password);
				break;
			case 1002:	// send payment nonce
				// Mode 1002 reads indices 1, 2 and 5 to 10, so the caller must pass at least 11
				// values. Indices 0, 3 and 4 are not read.
				String brainTreeNonce = params[1];
				String amount = params[2];
				String deviceData = params[5];
				AppLogger.debug("Device data "+deviceData);
				String enableAutoReload = params[6];
				String creditCardNumber = params[7];
				String rechargeAmount = params[8];
				String rechargeAtBalance = params[9];
				String paymentBy = params[10];
				AppLogger.debug("Enable Auto topup: "+enableAutoReload+", Recharge Amount: "+rechargeAmount+", Recharge at balance: "+rechargeAtBalance);
				resultMessage = postPaymentNonce(customerID, username, password, brainTreeNonce,
						amount, deviceData, enableAutoReload, creditCardNumber, rechargeAmount, rechargeAtBalance, paymentBy);
				AppLogger.info("paymentResult response:"+resultMessage);
				if(resultMessage!=null)
					resultMessage = resultMessage.split("<br/>")[0].replaceAll("[^0-9]", "");
				break;
			default:
				break;
			}
			return resultMessage;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			deliverResult(result);
		}
		
		private void deliverResult(String result)
		{
			// pd is built in the constructor, so the null check only guards a dialog that was
			// never created.
			if (showProgressDialog && pd != null && pd.isShowing())
			{
				pd.dismiss();
			}
			
			// Mode 1001 delivers the token, or null, straight to the listener without any alert.
			// With no listener the method falls through and does nothing, because the 1002 branch
			// does not match.
			if (taskMode == 1001 && rl != null) // in case of request payment mode
			{
				rl.onResponse(result);
				return;
			}
			
			if (taskMode == 1002) // in case of send payment nonce mode
			{
				// A null or non-numeric result stays at -1, which handleResponseCode shows as a
				// generic failure.
				int responseCode = -1;
				if (result != null)
				{
					try
					{
						responseCode = Integer.parseInt(result);
					}
					catch (Exception e)
					{
						AppLogger.logException(e);
					}					
				}				
				AppLogger.debug("Response code : "+responseCode+" Description : "+responseDescription(responseCode));

				if (showProgressDialog)
				{
					handleResponseCode(responseCode);
					if (responseCode == 0)
					{
						new Thread(new Runnable() 
						{
							public void run() 
							{
								try
								{
									Double.parseDouble(ss.lookupKey);
								}
								catch (Exception e) 
								{
									
								}
								
								try
								{
									AppLogger.debug("MAT Event sent");
								}
								catch (Exception e) 
								{
									AppLogger.logException(e);
								}
							}
						}).start();				
					}					
				}
			}
		}
		
		/**
		 * Makes two POSTs to the same URI on separate connections: one for a nonce and one of type
		 * "token". It returns the token text, or null if either step fails.
		 */
		private String fetchClientToken(String serverURI, String username, String password)
		{
			AppLogger.debug("**********Inside getBraintreeClientToken************");
			
			HttpURLConnection httpcon = null;
			HttpURLConnection conn = null;
			String passwordDigest = null;
			String nonce = null;
			String clientToken = null;
			
			applyNetworkWorkaround();
			
			try 
			{
				URL url = new URL(serverURI);
				httpcon = (HttpURLConnection) url.openConnection();
				
				// nonce request
                httpcon.setConnectTimeout(15000);
                httpcon.setReadTimeout(20000);

                // derive password digest
                passwordDigest = NumberFormatter.encodePassword("", username, password);
                
                HashMap<String, String> nonceData = new HashMap<>();
                nonceData.put("nonce", "");
                nonceData.put("password", passwordDigest);
                nonceData.put("user", username);
                
                String datastring = buildQuery(nonceData);
                
                httpcon.setDoOutput(true);			
                httpcon.setRequestMethod("POST");
                httpcon.setFixedLengthStreamingMode(datastring.getBytes().length);
                httpcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");              
                
                PrintWriter out = new PrintWriter(httpcon.getOutputStream());
                out.print(datastring);
                out.close();
                
                int responseCode = httpcon.getResponseCode();
                AppLogger.debug("HTTP status code "+responseCode);                
                
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                	BufferedReader in = 
		        			new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
		        	String line;
		        	StringBuilder strB = new StringBuilder(); 
		        	while((line = in.readLine()) != null)
		        	{
		        	    strB.append(line);
		        	}
		        	in.close();
		        	AppLogger.debug("Response before parsing "+strB.toString().trim());
		        	String nonceStr = strB.toString().trim();
		        	AppLogger.info("Nonce response:"+nonceStr);
		        	
		        	// For example, "status=110,nonce=ab12" gives errorCode "110" and nonce "ab12".
		        	// A reply without a comma throws ArrayIndexOutOfBoundsException, and the last
		        	// catch returns null.
		        	String[] nonceArray = nonceStr.split(",");
		        	
		        	String errorCode = nonceArray[0].replaceAll("[^0-9]", "");
		        	if(errorCode.equals("110") && nonceArray[1] != null) { // success 
		        		nonce = nonceArray[1].substring(nonceArray[1].indexOf("=") +1 );
		        	}else {
		        		AppLogger.error("Nonce not received");
		        		return null;
		        	}
                }
                else 
				{
					// A non-200 nonce reply does not stop the flow. The token request goes on with
					// an empty nonce.
					AppLogger.error("HTTP status code is not http ok!!!. status code : "+responseCode);
					// pass an empty nonce
					nonce = "";
				}
                
                // client token request
				conn = (HttpURLConnection) url.openConnection();
				// An HttpURLConnection carries one request, so the second POST needs a new
				// connection.
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(20000);
				
				HashMap<String, String> data = new HashMap<String, String>();
				
				// derive password digest
				passwordDigest = NumberFormatter.encodePassword(nonce, username, password);
				
				data.clear();
				data.put("type", "token");
				data.put("nonce", nonce);
				data.put("password", passwordDigest);
				data.put("user", username);
				
				datastring = buildQuery(data);
				
				conn.setDoOutput(true);			
		        conn.setRequestMethod("POST");
		        conn.setFixedLengthStreamingMode(datastring.getBytes().length);
		        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
		        out = new PrintWriter(conn.getOutputStream());
		        out.print(datastring);
		        out.close();
		        
		        responseCode = conn.getResponseCode();
		        AppLogger.debug("HTTP status code "+responseCode);                
                
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                	BufferedReader in = 
		        			new BufferedReader(new InputStreamReader(conn.getInputStream()));
		        	String line;
		        	StringBuilder strB = new StringBuilder(); 
		        	while((line = in.readLine()) != null)
		        	{
		        	    strB.append(line);
		        	}
		        	in.close();
		        	AppLogger.debug("Response before parsing "+strB.toString().trim());
		        	String clientTokenStr = strB.toString().trim();
		        	AppLogger.info("Client Token response:"+clientTokenStr);
		        	
		        	// For example, "status=0<br/>token=xyz" gives "xyz". The token is everything
		        	// after the first "=", so later "=" signs stay in it. If there is no "=",
		        	// indexOf returns -1 and the whole segment is kept.
		        	String[] clientTokenArray = clientTokenStr.split("<br/>");
		        	String errorCode = clientTokenArray[0].replaceAll("[^0-9]", "");
		        	if(errorCode.equals("0") && clientTokenArray[1] != null) { // success 
		        		clientToken = clientTokenArray[1].substring(clientTokenArray[1].indexOf("=") +1 );
		        	} else {
		        		AppLogger.error("Client Token not received");
		        		return null;
		        	}
                }
                else 
				{
					AppLogger.error("HTTP status code is not http ok!!!. status code : "+responseCode);
					return null;					
				}
			}	
			catch (MalformedURLException e)
			{
				AppLogger.error("MalformedURLException in getBraintreeClientToken - "+e.getMessage());
				AppLogger.logException(e);
				return null;
			}
			catch (SocketTimeoutException e)
			{
				AppLogger.error("SocketTimeoutException in getBraintreeClientToken - "+e.getMessage());
				AppLogger.logException(e);
				return null;
			}
			catch (IOException e)
			{
				AppLogger.error("IOException in getBraintreeClientToken - "+e.getMessage());
				AppLogger.logException(e);
				return null;
			}			
			catch (Exception e)
			{
				AppLogger.error("Exception in getBraintreeClientToken - "+e.getMessage());
				AppLogger.logException(e);
				return null;
			}
			finally
			{
				// Both connections are released whichever step failed.
				if (httpcon != null) httpcon.disconnect();
				if (conn != null) conn.disconnect();
			}
			// Reached only when both requests succeed, because every failure path returns null
			// earlier.
			return clientToken;
		}		
		
		/**
		 * Uses the same nonce handshake as fetchClientToken, then posts a payment of type
		 * "payment". It returns the raw trimmed reply, or null on a nonce failure, a non-200 reply
		 * or any exception.
		 */
		private String postPaymentNonce(String serverURI, String username, String password, String brainTreeNonce, String amount, String deviceData,
				String enableAutoReload, String CCnum, String rechargeAmount, String rechargeAtBalance, String paymentBy)
		{
			AppLogger.debug("*******Inside postPaymentNonceToServer*******");
			
			HttpURLConnection httpcon = null;
			HttpURLConnection conn = null;
			String passwordDigest = null;
			String nonce = "";
			String paymentResult = null;
			
			applyNetworkWorkaround();
			
			try
			{
				URL url = new URL(serverURI);
				httpcon = (HttpURLConnection) url.openConnection();
				
				// nonce request
                httpcon.setConnectTimeout(15000);
                httpcon.setReadTimeout(20000);

                // derive password digest
                passwordDigest = NumberFormatter.encodePassword("", username, password);
                
                HashMap<String, String> nonceData = new HashMap<>();
                nonceData.put("nonce", "");
                nonceData.put("password", passwordDigest);
                nonceData.put("user", username);
                
                String datastring = buildQuery(nonceData);
                
                httpcon.setDoOutput(true);			
                httpcon.setRequestMethod("POST");
                httpcon.setFixedLengthStreamingMode(datastring.getBytes().length);
                httpcon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");              
                
                PrintWriter out = new PrintWriter(httpcon.getOutputStream());
                out.print(datastring);
                out.close();
                
                int responseCode = httpcon.getResponseCode();
                AppLogger.debug("HTTP status code "+responseCode);                
                
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                	BufferedReader in = 
		        			new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
		        	String line;
		        	StringBuilder strB = new StringBuilder(); 
		        	while((line = in.readLine()) != null)
		        	{
		        	    strB.append(line);
		        	}
		        	in.close();
		        	AppLogger.debug("Response before parsing "+strB.toString().trim());
		        	String nonceStr = strB.toString().trim();
		        	AppLogger.info("Nonce response:"+nonceStr);
		        	
		        	String[] nonceArray = nonceStr.split(",");
		        	
		        	String errorCode = nonceArray[0].replaceAll("[^0-9]", "");
		        	if(errorCode.equals("110") && nonceArray[1] != null) { // success 
		        		nonce = nonceArray[1].substring(nonceArray[1].indexOf("=") +1 );
		        	}else {
		        		AppLogger.error("Nonce not received");
		        		return null;
		        	}
                }
                else 
				{
					AppLogger.error("HTTP status code is not http ok!!!. status code : "+responseCode);
					// pass an empty nonce
					nonce = "";
				}
                
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(20000);
				
				HashMap<String, String> data = new HashMap<String, String>();
				
				// derive password digest
				passwordDigest = NumberFormatter.encodePassword(nonce, username, password);
				
				AppLogger.debug("postPaymentNonceToServer- ServerURI"+serverURI+" nonce: "+nonce);
				
				data.clear();
				data.put("user", username);
				data.put("password", passwordDigest);			
				data.put("nonce", nonce);
				data.put("type", "payment");
				data.put("paymentBy", paymentBy);
				data.put("braintreenonce", brainTreeNonce);
				data.put("amount", amount);
				data.put("device_data", deviceData);
				// The auto-reload fields are sent only when the flag is exactly "1". A null flag
				// throws here, and the last catch leaves the result null.
				if(enableAutoReload.equals("1")){
					data.put("autoRechargeStatus", enableAutoReload);
					data.put("creditCardNumber", CCnum);
					data.put("rechargeAmount", rechargeAmount);
					data.put("rechargeAtBalance", rechargeAtBalance);
				}

				String body = buildQuery(data);		               
		        
		        conn.setDoOutput(true);			
		        conn.setRequestMethod("POST");
		        conn.setFixedLengthStreamingMode(body.getBytes().length);
		        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		
		        out = new PrintWriter(conn.getOutputStream());
		        out.print(body);
		        out.close();
		        
		        int statusCode = conn.getResponseCode();
		        AppLogger.debug("HTTP status code "+statusCode);
		        
		        if (statusCode == HttpURLConnection.HTTP_OK)
				{
		        	
		        	BufferedReader in = 
		        			new BufferedReader(new InputStreamReader(conn.getInputStream()));
		        	
		        	String line;

		        	StringBuilder strB = new StringBuilder(); 
		        	while((line = in.readLine()) != null)
		        	{
		        	    strB.append(line);
		        	}
		        	
		        	in.close();

		        	AppLogger.debug("Response before parsing "+strB.toString().trim());
		        	// The raw reply is returned as it is; doInBackground extracts the code from
		        	// it.
		        	paymentResult = strB.toString().trim();
		        	AppLogger.debug("Response from server for postPaymentNonceToServer- "+paymentResult);
				}
				else 
				{
					AppLogger.error("HTTP status code is not http ok!!!. status code : "+statusCode);
				}			
			}	
			catch (MalformedURLException e)
			{
				AppLogger.error("MalformedURLException in postPaymentNonceToServer - "+e.getMessage());
				AppLogger.logException(e);
			
			}
			catch (SocketTimeoutException e)
			{
				AppLogger.error("SocketTimeoutException in postPaymentNonceToServer - "+e.getMessage());
				AppLogger.logException(e);
				
			}
			catch (IOException e)
			{
				AppLogger.error("IOException in postPaymentNonceToServer - "+e.getMessage());
				AppLogger.logException(e);
				
			}	
			catch (Exception e)
			{
				AppLogger.error("Exception in postPaymentNonceToServer - "+e.getMessage());
				AppLogger.logException(e);
				
			}		
			finally
			{
				if (httpcon != null) httpcon.disconnect();
				if (conn != null) conn.disconnect();
			}
			return paymentResult;
		}

	}
	
	
	/**
	 * Splits on "," and then each part on "=", keeping only the values in order. For example,
	 * "a=1,b=2" gives ["1", "2"]. It returns null if any part does not split into exactly two
	 * pieces, such as "a=1=2", "a" or an empty reply.
	 */
	private static String[] parseServerResponse(String content) 
	{		
		AppLogger.debug("Trying to parse server response");
		
		String []arrOfStr = content.split(","); 
		String []arVal = new String[arrOfStr.length];			
		for (int i = 0; i < arrOfStr.length; i++)
		{
			String []arErrorCode = arrOfStr[i].split("="); 
			if(arErrorCode.length != 2) // every part must be a key=value pair
			{
				return null;
			}
			AppLogger.debug(arrOfStr[i].trim());
			// Keys are dropped, so callers can tell fields apart only by their position.
			arVal[i] = arErrorCode[1];
		}
		
		return arVal;
	}
	
	/**
	 * The defaults of -1 and null are what a caller sees whenever getNonce hits an exception or
	 * gets a reply it cannot use.
	 */
	private static final class NonceInfo
	{
		public int status = -1;
		public String nonce = null;
	}
	
	/**
	 * FROYO is API level 8. The system property applies to the whole process, not just one
	 * connection.
	 */
	private static void disableKeepAliveOnOldSdk() 
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) 
		{
			System.setProperty("http.keepAlive", "false");
	    }
	}
	
	/**
	 * Returns 32 lowercase hex characters, two for each of MD5's 16 bytes, over the UTF-8 bytes of
	 * nonce + username + password.
	 */
	private static String md5Hash(String nonce, String username, String password)
	{
		String strToMd5 = nonce + username + password;
		
		MessageDigest md = null;
		
		try
		{
		    md = MessageDigest.getInstance("MD5");
		    md.update(strToMd5.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			AppLogger.logException(e);
		}
		
		byte[] digest = md.digest();
		StringBuilder hexString = new StringBuilder();
	    for (byte b : digest) 
	    {
	        // Adding 0x100 forces three hex digits, and dropping the first digit keeps exactly two
	        // with zero padding. For example, byte 10 gives 266, which is "10a", then "0a". Byte
	        // -1 gives 511, which is "1ff", then "ff".
	        hexString.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
	    }

		return hexString.toString();
	}
	
	/*
	 * Maps a server response code to its symbolic name, or null if unknown.
	 */
	private static String responseDescription(int responseCode)
	{
		String description = null;
		
		// Used only for log text. Codes 130 to 133, which handleResponseCode does handle, have no
		// name here and log as null.
		switch(responseCode)
		{
		case 0:
			description = "RESPONSE_ONLINE_PAYMENT_SUCCESSFUL";
			break;
	    case 105:
	    	description = "RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM";
			break;
		case 106:
			description = "RESPONSE_INVALID_NONCE";
			break;
		case 108:
			description = "RESPONSE_INVALID_PASSWORD";
			break;
		case 109:
			description = "RESPONSE_INVALID_USER";
			break;
		case 110:
			description = "RESPONSE_NEW_NONCE_CREATED";
			break;
		case 101:
			description = "RESPONSE_INTERNAL_SERVER_ERROR";
			break;
		case 201:
			description = "RESPONSE_BRAINTREE_PAYMENT_FAILED";
			break;
		case 119:
			description = "RESPONSE_INVALID_SERIAL_CARD_NO";
			break;
		case 118:
			description = "RESPONSE_PAYMENT_SUCCESSFUL";
			break;
		case 120:
			description = "RESPONSE_PAYMENT_FAILURE";
			break;
		case 121:
			description = "RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE";
			break;
		case 122:
			description = "RESPONSE_RECHARGE_HISTORY_FOUND";
			break;
		case 103:
			description = "RESPONSE_ONLINE_PAYMENT_INVALID_PIN";
			break;
		case 114:
			description = "RESPONSE_ONLINE_PAYMENT_INVALID_PARAM";
			break;
		case 123:
			description = "RESPONSE_ONLINE_PAYMENT_AMOUNT_UNMATCHED";
			break;
		case 124:
			description = "RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED";
			break;
		case 125:
			description = "RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST";
			break;
		default:
			break;		
		}	
		
		return description;
	}
	
	/**
	 * Must run on the main thread because it shows dialogs and toasts. The callers reach it from
	 * onPostExecute or deliverResult.
	 */
	private void handleResponseCode(Integer respCode)
	{
		// The balance update is sent for both success codes, before their alerts are shown.
		if (respCode == 0 || respCode == 118) IntentUtil.sendUpdateBalance(context);
		switch(respCode)
		{
		case 0:
			showAlert(R.string.success_title, R.string.alert_recharge_successful);
			break;
	    case 105:
	    	showAlert(R.string.error_title, R.string.error_recharge_insufficient_param);
			break;
		case 108:
			showAlert(R.string.error_title, R.string.error_recharge_invalid_password);
			break;
		case 109:
			showAlert(R.string.error_title, R.string.error_recharge_invalid_user);
			break;
		// 110 is the nonce-created status, so it shows nothing.
		case 110:
			
			break;
		case 101:
			showAlert(R.string.error_title, R.string.error_recharge_internal_server_error);			
			break;
		case 201:
			showAlert(R.string.error_title, R.string.error_payment_unsuccessful);
			break;
		case 118:
			showAlert(R.string.success_title, R.string.alert_recharge_successful);
			break;	
		case 120:
			showAlert(R.string.error_title, R.string.error_recharge_payment_failure);
			break;	
		case 121:
			// The range and history codes use a short toast instead of a dialog.
			Toast.makeText(this.context, R.string.recharge_count_exceeded, Toast.LENGTH_SHORT).show();
			break;	
		case 122:
			Toast.makeText(this.context, R.string.recharge_history_found, Toast.LENGTH_SHORT).show();
			break;					
		case 119:
			showAlert(R.string.error_title, R.string.error_recharge_invalid_card_serial);			
			break;
		// 103 reuses the invalid-user message.
		case 103:
			showAlert(R.string.error_title, R.string.error_recharge_invalid_user);			
			break;
		case 114:
			showAlert(R.string.error_title, R.string.error_recharge_invalid_param);
			break;	
		case 123:
			showAlert(R.string.error_title, R.string.error_recharge_amount_mismatch);
			break;	
		case 124:
			showAlert(R.string.error_title, R.string.error_recharge_currency_mismatch);
			break;	
		case 125:
			showAlert(R.string.error_title, R.string.error_recharge_duplicate_request);
			break;	
		case 130:
			showAlert(R.string.error_title, R.string.error_recharge_incomplete_payment);
			break;	
		case 131:
			showAlert(R.string.error_title, R.string.error_recharge_transaction_canceled);
			break;	
		case 132:
			showAlert(R.string.error_title, R.string.error_recharge_refused_by_aquirer);
			break;
		case 133:
			showAlert(R.string.error_title, R.string.error_recharge_uncertain_payment);
			break;	 
		// Any other code, including -1 from network, HTTP or parse failures, shows the generic
		// failure alert.
		default:
			showAlert(R.string.error_title, R.string.error_recharge_failed);
			break;
		}
	}
	
	/**
	 * Called on the main thread from deliverResult with the client token, or with null when any
	 * step of the token fetch failed.
	 */
	public interface ResultListener {
		public void onResponse(String result);
	}
}
