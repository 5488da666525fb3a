/*
 * Runs a dialpad screen that builds a number from twelve keys, shows the matching country and a
 * looked-up call rate while the user types, and places calls or starts messaging. Key taps insert
 * text into the NumberView, and two text watchers react to it: the first labels the country from a
 * "+" or "00" prefix, and the second toggles the contact button and starts a RateLookupTask, whose
 * result returns through the handler into showRate and the static rate popup. A local broadcast
 * receiver is registered in onCreate and unregistered in onDestroy; it lets other components reset
 * the number, enable or disable the call button, or start a call. The messaging action sends a
 * local broadcast back, and both popups are dismissed on pause and resume.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.logging.AppLogger;

import com.airtel.airteltalk.R;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.customview.NumberView;
import com.elvalio.itelmobiledialer.customview.ProgressView;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.CountryCodeMap;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;
import com.elvalio.itelmobiledialer.util.CallUtil;
import com.elvalio.itelmobiledialer.util.DebugLog;
import com.elvalio.itelmobiledialer.util.DialerHelper;
import com.elvalio.itelmobiledialer.util.HttpUtils;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;

public class DialpadActivity extends Activity {

	private NumberView dialedNumber;
	private ImageView bDialPadBack;
	private ImageView bCall;
	private ImageView contactButton;
	/**
	 * Shown beside the contact button as its options menu; optionsShowing records whether it is
	 * open so a second tap closes it.
	 */
	public static PopupWindow optionsWindow;
	/**
	 * Reset to false in onResume because the posted dismissal there closes the options popup.
	 */
	private boolean optionsShowing;
	private TextView send_im_action;
	/**
	 * Created in onCreate on the main thread; dismissals and rate results are posted through it so
	 * they run on a later main-loop pass.
	 */
	private Handler handler;
	private TextView add_to_contact_action;
	private TextView go_to_contact_action;

	DialerHelper helper;

	private ImageView backArrow;
	private String username;
	private static Fragment currentFragment = null;
	/**
	 * Built once when the class loads, from DialerService.baseUrl.
	 */
	private static final String checkRateUrl = DialerService.baseUrl + "/api/checkRate.jsp";
	private ProgressView progressView;
	private TextView rateText;
	public SharedPreferences preferences;
	private LinearLayout selectedCountryLayout;
	private TextView centsPerMinText;
	/**
	 * Passed to startActivityForResult and compared again in onActivityResult to recognise the
	 * country picker's reply.
	 */
	private int countryRequestCode = 110;
	private String savedNumber = "";

	/**
	 * Order matters here: the handler, the popups and the country views must exist before the
	 * watchers are added, because the setText("") near the end runs them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialpad);
		handler = new Handler();

		helper = new DialerHelper();
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(
				"com.elvalio.dialer.dialpad_intent_filter"));

		preferences = getApplicationContext().getSharedPreferences(
				"MobileDialer", Context.MODE_PRIVATE);
		LayoutInflater layoutInflater = LayoutInflater.from(this);

		// Create a PopupWindow
		View view = layoutInflater.inflate(
				R.layout.popup_rate_window_layout, null);
		// Despite its name, this is 100 dp converted to pixels and used as the rate popup's
		// height; at a density of 2.0 it is 200 px.
		int screenDensity = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				100, getResources().getDisplayMetrics());
		rateWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				screenDensity);
		rateWindow.setOutsideTouchable(true);
		rateWindow.setTouchable(true);
		// On older platform versions a PopupWindow needs a background drawable before a touch
		// outside it will dismiss it.
		rateWindow.setBackgroundDrawable(new BitmapDrawable());
		countryFlag = (ImageView) findViewById(R.id.country_flag_imageview);
		countryName = (TextView) findViewById(R.id.country_name_textview);

		// 200 dp in pixels, the fixed width of the options popup.
		int popupWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200,
				getResources().getDisplayMetrics());
		View optionsView = layoutInflater.inflate(
				R.layout.popup_dialpad_options_layout, null);
		optionsWindow = new PopupWindow(optionsView, popupWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		optionsWindow.setOutsideTouchable(true);
		optionsWindow.setTouchable(true);
		optionsWindow.setBackgroundDrawable(new BitmapDrawable());

		rateText = (TextView) view.findViewById(R.id.rate);
		centsPerMinText = view.findViewById(R.id.cents_per_min);
		progressView = (ProgressView) view.findViewById(R.id.progressBar);
		dialedNumber = (NumberView) findViewById(R.id.dialedNumber);
		dialedNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, int start, int before,
									  int count) {
				// "+" followed by one to three characters is looked up as a calling code, so "+44"
				// looks up "44"; the "00" branch does the same with "0044". When countryPicked is
				// set, neither branch runs and the else clears the flag, so a picked country only
				// suppresses the lookup for the single text change that applyCountry causes.
				if (s.toString().startsWith("+") && s.length() > 1 && s.length() < 5 && !countryPicked) {
					String pickedCode = (s.toString().substring(1));
					Country country = CountryCodeMap.countryByCode.get(pickedCode);
					// A code with no entry in the map leaves the current flag and name as they
					// are.
					if (country != null) {
						countryFlag.setImageResource(country.flagResId);
						countryFlag.setVisibility(View.VISIBLE);
						countryName.setText(country.name);
					}
				} else if (s.toString().startsWith("00") && s.length() > 2 && s.length() < 6 && !countryPicked) {
					CharSequence s2 = s.toString().substring(2);
					String pickedCode = (s2.toString());
					Country country = CountryCodeMap.countryByCode.get(pickedCode);
					if (country != null) {
						countryFlag.setImageResource(country.flagResId);
						countryFlag.setVisibility(View.VISIBLE);
						countryName.setText(country.name);
					}
				} else
					countryPicked = false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		username = UserSession.getUsername();

		TableLayout tl = (TableLayout) findViewById(R.id.tableLayout);
		// Keys are numbered 1 to 12 row by row across the table, and setupKey chooses each key's
		// labels from that number, so the layout's key order decides which key is "*", "0" and
		// "#".
		int key = 1;

		for (int i = 0; i < tl.getChildCount(); i++) {
			TableRow tableRow = (TableRow) tl.getChildAt(i);
			for (int j = 0; j < tableRow.getChildCount(); j++, key++) {
				setupKey(key, tableRow.getChildAt(j));
			}
		}


		selectedCountryLayout = (LinearLayout) this.findViewById(R.id.ll_selected_country);
		selectedCountryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openCountryPicker();
			}
		});
		bDialPadBack = (ImageView) this.findViewById(R.id.bDialPadBack);
		bDialPadBack.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				clearNumber();
				return true;
			}
		});
		bDialPadBack.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				deleteDigit();
			}
		});

		bCall = (ImageView) this.findViewById(R.id.imageButtonCall);
		bCall.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {

				// An empty field does not start a call; it is filled with the digits of the last
				// called number so a second tap can call it.
				String number = dialedNumber.getText().toString();
				if (TextUtils.isEmpty(number)) {
					DialerDatabase database = DialerDatabase.getInstance(DialpadActivity.this);
					// replaceAll("\\D", "") keeps only digits, so "+44 20" becomes "4420".
					String lastNumber = database.getLastCallNumber().replaceAll("\\D", "");
					if (lastNumber.length() != 0) {
						setDialedNumber(lastNumber);
					} else {
						showErrorDialog(getString(R.string.numberNotFound), getString(R.string.notLastDialedNumber));
					}
				} else {
					// Exceptions raised while validating or placing the call are logged and shown
					// as the same invalid-number dialog.
					try {
						if (!isValidDialNumber(number)) {
							showErrorDialog(getString(R.string.invalidNumber), getString(R.string.makeSureNumberIsCorrect));
						} else {
							placeCall(number);
						}
					} catch (Exception e) {
						AppLogger.logException(e);
						showErrorDialog(getString(R.string.invalidNumber), getString(R.string.makeSureNumberIsCorrect));
					}

				}
			}
		});
		backArrow = (ImageView) findViewById(R.id.dialpad_back);
		backArrow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DialpadActivity.this.onBackPressed();

			}
		});

		contactButton = (ImageView) findViewById(R.id.buttonContact);
		contactButton.setEnabled(false);

		contactButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// The popup's top-left corner goes at the contact button's right edge and top,
				// measured on screen.
				if (!optionsShowing) {
					optionsWindow.showAtLocation(dialedNumber,
							Gravity.LEFT | Gravity.TOP, getRectOnScreen(contactButton).right,
							getRectOnScreen(contactButton).top);
					optionsShowing = true;
				} else {
					optionsWindow.dismiss();
					optionsShowing = false;
				}
			}
		});

		contactButton.setOnLongClickListener(null);
		dialedNumber.requestFocus();

		dialedNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any non-empty text enables the contact button, and text longer than three
				// characters starts a new RateLookupTask on each change. Empty text hides the rate
				// popup and restores the country label.
				try {
					if (s.length() > 0) {

						contactButton.setEnabled(true);
						if (s.length() > 3) {
							// The server receives the normalized digits, not the raw text that was
							// typed.
							new RateLookupTask().execute(username, normalizeNumber(preferences,
									s.toString()));
						}
					} else {
						contactButton.setEnabled(false);
						if (rateWindow != null) {
							rateWindow.dismiss();
						}
						countryFlag.setVisibility(View.GONE);
						countryName.setText(getString(R.string.pick_a_country));
					}
				} catch (Exception e) {
					AppLogger.logException(e);
				}
			}
		});
		// Setting empty text runs the watchers, which leaves the contact button disabled and the
		// country label at its default.
		dialedNumber.setText("");
		add_to_contact_action = (TextView) optionsView
				.findViewById(R.id.add_to_contact_action);
		add_to_contact_action.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialedNumber.getText().length() > 0) {
					addToContacts(dialedNumber.getText().toString());
				}
			}
		});

		go_to_contact_action = (TextView) optionsView
				.findViewById(R.id.go_to_contact_action);
		go_to_contact_action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showUnclearFunctionality();
			}
		});

		send_im_action = (TextView) optionsView
				.findViewById(R.id.send_im_action);
		send_im_action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number is formatted against the user's calling code, reduced to digits with
				// a "+" prefix, and parsed with the region that libphonenumber maps to that code.
				// Only a number it judges valid is sent, as a "startims" broadcast carrying the
				// subscriber number that the database resolves from the digits.
				final String dialednumber = dialedNumber.getText().toString();
                final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
				final String regionCode = phoneUtil.getRegionCodeForCountryCode(UserSession.getCountryCode());

				try {
					String calleeNumber = "+" + NumberFormatter.format(dialednumber,
							UserSession.getCountryCode()).replaceAll("\\D", "");
					PhoneNumber number = phoneUtil.parse(
							calleeNumber, regionCode);
					if (!phoneUtil.isValidNumber(number)) {
						showErrorDialog(getString(R.string.invalidNumber), getString(R.string.makeSureNumberIsCorrectIM));
					} else {
						sendDialerBroadcast("startims",
								DialerDatabase.getInstance(DialpadActivity.this).resolveSubscriberNumber(calleeNumber.replaceAll("\\D", "")));
					}
				} catch (Exception e) {
					AppLogger.logException(e);
					showErrorDialog(getString(R.string.invalidNumber), getString(R.string.makeSureNumberIsCorrectIM));
				}
			}
		});

	}

	/**
	 * A number passes if it is 3 to 15 characters long, does not start with '#', has '#' at most
	 * once and only as its last character, and ends with '#' whenever it starts with '*'. For
	 * example "*123#" and "4420" pass, while "*12", "12#3" and "#12" fail.
	 */
	private static boolean isValidDialNumber(String dialedNumber) {
		return !dialedNumber.startsWith("#") && (!dialedNumber.startsWith("*") || dialedNumber.endsWith("#")) && dialedNumber.length() >= 3 && dialedNumber.length() <= 15 && (!dialedNumber.contains("#") || dialedNumber.indexOf('#') == dialedNumber.length() - 1);
	}

	Dialog errorDialog;

	/**
	 * The click listener reads errorDialog when it is clicked, so the field has to be assigned
	 * before show().
	 */
	private void showErrorDialog(String errorTitle, String errorText) {
		errorDialog = null;
		DialogProvider.DialogBuilder builder = DialogProvider.createBuilder(this);
		builder.setType(DialogProvider.DialogType.ERROR);
		builder.setTitle(errorTitle);
		builder.setMessage(errorText);
		builder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				errorDialog.dismiss();
			}
		});
		errorDialog = builder.build();
		errorDialog.show();
	}


	private void showUnclearFunctionality() {
		String numberStr = dialedNumber.getText().toString();
		DebugLog.log(numberStr + " functionality is not clear.");
	}

	// add to contact section
	public void addToContacts(String number) {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		this.startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		optionsShowing = false;

		// The dismissal is posted rather than run directly, so it happens after the current resume
		// pass has finished.
		handler.post(new Runnable() {
			public void run() {
				if (rateWindow != null) {
					rateWindow.dismiss();
				}

				if (optionsWindow != null) {
					optionsWindow.dismiss();
				}
			}
		});

		// Hides the soft keyboard, because digits come from the on-screen keys instead.
		View currentFocus = this.getCurrentFocus();
		if (currentFocus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentFocus.getApplicationWindowToken(),
					0);
		}
	}

	/**
	 * Only the first matching key is handled; an "enable_call_button" extra carries a boolean, and
	 * "startcall" carries the number passed to placeCall.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle data = intent.getExtras();

			if (data != null) {
				if (data.containsKey("com.elvalio.itelmobiledialer.message.reset_text")) {
					resetDialedNumber();
				} else if (data.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
					// an update request is accepted without any action
				} else if (data.containsKey("com.elvalio.itelmobiledialer.message.update_number")) {
					clearNumber();
				} else if (data.containsKey("com.elvalio.itelmobiledialer.message.enable_call_button")) {
					setCallButtonEnabled(data
							.getBoolean("com.elvalio.itelmobiledialer.message.enable_call_button"));
				} else if (data.containsKey("startcall")) {
					String calleeNumberText = data.getString("startcall");
					placeCall(calleeNumberText);
				}
			}
		}
	};

	/**
	 * Sends a single key/value extra on the "dialerguiintent" action through the in-process
	 * LocalBroadcastManager.
	 */
	private void sendDialerBroadcast(String key, String value) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(key, value);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// Matches the registration made in onCreate.
		LocalBroadcastManager.getInstance(this)
				.unregisterReceiver(receiver);

		super.onDestroy();
	}

	// set/clear dialedNumber
	public final void resetDialedNumber() {
		dialedNumber.setText("");
	}

	/**
	 * Moves the caret to the end of the new text, so for "4420" the selection becomes 4.
	 */
	public final synchronized void setDialedNumber(String dialedNumberNew) {
		dialedNumber.setText(dialedNumberNew);
		dialedNumber.setSelection(dialedNumberNew.length());
	}

	private synchronized void appendDigit(String s) {
		dialedNumber.insertText(s);
	}

	/**
	 * A non-empty selection is deleted as a whole; otherwise NumberView removes a single
	 * character.
	 */
	private synchronized void deleteDigit() {
		int startSelection = dialedNumber.getSelectionStart();
		int endSelection = dialedNumber.getSelectionEnd();

		if (startSelection != endSelection) {
			dialedNumber.deleteSelection();
		} else {
			dialedNumber.deleteCharacter();
		}
	}

	public final void clearNumber() {
		setDialedNumber("");

	}

	public final void setCallButtonEnabled(boolean enabled) {
		bCall.setEnabled(enabled);
	}

	/**
	 * Over 22 characters shows an alert instead. Empty text loads the last called number into the
	 * field without calling, and nothing happens if there is none. Numbers arriving by broadcast
	 * reach this method without the isValidDialNumber check that the call button applies.
	 */
	private void placeCall(String calleeNumberText) {
		if (calleeNumberText.length() > 22) {
			showAlertDialog(getString(R.string.dialed_number_too_long));
		} else {
			if (calleeNumberText.length() == 0) {
				DialerDatabase dbHelper = DialerDatabase.getInstance(this);
				String lastDailedNumber = dbHelper.getLastCallNumber();
				if (lastDailedNumber.length() != 0) {
					setDialedNumber(lastDailedNumber);
					return;
				}
			} else {
				CallUtil.makeCall(this, calleeNumberText, true);
			}
		}
	}

	private void showAlertDialog(String msg) {
		// The OK button has no listener, so it only closes the dialog.
		androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
		AppLogger.debug("Showing alert dialog: " + msg);
		alertDialogBuilder.create().show();
	}

	// dialpad
	private void setupKey(final int phoneDig, View dialer) {
		String onLetters = null;
		String offLetters = null;

		TextView tvPhoneDig = (TextView) dialer.findViewById(R.id.textNumber);
		TextView tvLetters = (TextView) dialer.findViewById(R.id.textLetter);

		switch (phoneDig) {
			case 1:
				onLetters = "1";
				offLetters = getString(R.string.sixSpace);
				break;
			case 2:
				onLetters = "2";
				offLetters = "ABC";
				break;
			case 3:
				onLetters = "3";
				offLetters = "DEF ";
				break;
			case 4:
				onLetters = "4";
				offLetters = "GHI ";
				break;
			case 5:
				onLetters = "5";
				offLetters = "JKL";
				break;
			case 6:
				onLetters = "6";
				offLetters = "MNO ";
				break;
			case 7:
				onLetters = "7";
				offLetters = "PQRS";
				break;
			case 8:
				onLetters = "8";
				offLetters = "TUV";
				break;
			case 9:
				onLetters = "9";
				offLetters = "WXYZ";
				break;
			case 10:
				onLetters = "*";
				offLetters = "";
				break;
			case 11:
				onLetters = "0";
				offLetters = "+";
				break;
			case 12:
				onLetters = "#";
				offLetters = "";
				break;
		}

		// keys outside the twelve known positions keep their layout texts
		if (onLetters != null) {
			tvPhoneDig.setText(onLetters);
			tvLetters.setText(offLetters);
		}

		dialer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView num = (TextView) v.findViewById(R.id.textNumber);
				if (num != null) {
					appendDigit(num.getText().toString());
					dialedNumber.requestFocus();
				}
			}
		});

		dialer.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				TextView num = (TextView) v.findViewById(R.id.textNumber);
				if (num != null) {
					String numberText = num.getText().toString();
					// A long press on "0" inserts "+" for international numbers; on every other
					// key it inserts the same digit as a tap.
					if (numberText.equals("0")) {
						numberText = "+";
					}
					appendDigit(numberText);
					dialedNumber.requestFocus();
				}
				return true;
			}
		});
	}

	/**
	 * Static so it can be dismissed from the posted runnables and the rate callbacks; it is
	 * created in onCreate.
	 */
	public static PopupWindow rateWindow;
	ImageView countryFlag;
	TextView countryName;

	/**
	 * Builds the view's on-screen bounds from its location and size; a view at (40, 900) that is
	 * 120 by 80 gives right 160 and bottom 980. A null view, or a NullPointerException while
	 * locating it, returns null.
	 */
	public static Rect getRectOnScreen(View v) {
		if (v == null)
			return null;

		int[] location = new int[2];
		try {
			v.getLocationOnScreen(location);
		} catch (NullPointerException ex) {
			return null;
		}
		Rect rect = new Rect();
		rect.left = location[0];
		rect.top = location[1];
		rect.right = rect.left + v.getWidth();
		rect.bottom = rect.top + v.getHeight();
		return rect;
	}


	@Override
	public void onPause() {
		super.onPause();
		// Closes both popups on a later main-loop pass when the screen goes to the background.
		handler.post(new Runnable() {
			public void run() {
				if (rateWindow != null) {
					rateWindow.dismiss();
				}

				if (optionsWindow != null) {
					optionsWindow.dismiss();
				}
			}
		});

	}

	/**
	 * Rates of 1 or more are shown as dollars per minute, and smaller rates are multiplied by 100
	 * and shown as cents. So "0.035" displays as 3.50 cents and "1.2" as 1.20 dollars. Text that
	 * cannot be parsed ends up in the catch block, which hides the popup and clears the text.
	 */
	private void showRate(String res) {
		try {
			// hide the rate when the dialed number has become too short
			if (dialedNumber.getText().length() <= 1) {
				rateWindow.dismiss();
				return;
			}
			if (!rateWindow.isShowing()) {
				// The popup is placed above the number field: for a field with top 500 and height
				// 80, the y offset is 500 - 160 - 60 = 280.
				rateWindow.showAtLocation(dialedNumber,
						Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,
						getRectOnScreen(dialedNumber).top
								- dialedNumber.getHeight() * 2 - 60);
			}
			double rate = Double.parseDouble(res);
			String format;
			boolean isDollarPerMin = false;

			if (rate >= 1) {
				isDollarPerMin = true;
			} else {
				rate = rate * 100;
			}

			format = String.format("%.2f", rate);
			progressView.clearAnimation();
			progressView.setVisibility(View.GONE);
			rateText.setVisibility(View.VISIBLE);
			rateText.setText(format);
			if (isDollarPerMin) {
				centsPerMinText.setText(R.string.dollar_per_min_dash);
			} else {
				centsPerMinText.setText(R.string.cents_per_min_dash);
			}
		} catch (Exception e) {
			try {
				rateWindow.dismiss();
				rateText.setVisibility(View.VISIBLE);
				rateText.setText("");
				progressView.clearAnimation();
				progressView.setVisibility(View.GONE);
			} catch (Exception e1) {
				AppLogger.logException(e1);
			}

		}

	}

	/**
	 * Takes the username and the normalized number as its two parameters. It fetches the rate off
	 * the main thread, and the result goes through deliverRate to showRate.
	 */
	public final class RateLookupTask extends
			AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String[] params) {
			return fetchRate(params);
		}

		@Override
		protected void onPostExecute(String result) {
			deliverRate(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			rateText.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
		}

		/**
		 * A null result, which fetchRate returns after any failure or non-200 reply, hides the
		 * popup and blanks the rate instead of showing a value.
		 */
		private void deliverRate(String res) {
			super.onPostExecute(res);
			final String rate = res;
			handler.post(new Runnable() {
				public void run() {
					if (rate != null) {
						showRate(rate.trim());
					} else {
						rateWindow.dismiss();
						rateText.setVisibility(View.VISIBLE);
						rateText.setText("");
						progressView.clearAnimation();
						progressView.setVisibility(View.GONE);
					}

				}
			});

		}

		/**
		 * Sends the username and number as a form-encoded query with 20-second connect and read
		 * timeouts. It returns the trimmed response body on HTTP 200 and null otherwise, and the
		 * connection is disconnected on every path.
		 */
		private String fetchRate(String... params) {

			HttpUtils.setupTrustManager();
			HttpUtils.setupHostnameVerifier();
			String res = null;
			HttpURLConnection con = null;
			try {
				con = (HttpURLConnection) new URL(checkRateUrl)
						.openConnection();

				con.setConnectTimeout(20000); // set timeouts to 20 seconds
				con.setReadTimeout(20000);

				HashMap<String, String> arguments = new HashMap<>();
				String username = params[0];
				String dialedNumber = params[1];
				arguments.put("username", username);
				arguments.put("dialedNumber", dialedNumber);

				String data = HttpUtils.buildQuery(arguments);

				con.setDoOutput(true);
				con.setRequestMethod("GET");
				// Fixed-length streaming needs the exact byte count of the body that the
				// PrintWriter writes below.
				con.setFixedLengthStreamingMode(data.getBytes().length);
				con.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				// send the request body
				PrintWriter out = new PrintWriter(con.getOutputStream());
				out.print(data);
				out.close();

				int httpCode = con.getResponseCode();
				AppLogger.debug("HTTP status code " + httpCode);

				if (httpCode == HttpURLConnection.HTTP_OK) {
					BufferedReader in = new BufferedReader(
							new InputStreamReader(con.getInputStream()));

					StringBuilder response = new StringBuilder();
					String responseLine = null;
					try {
						// Lines are joined with no separator, so a multi-line reply collapses into
						// one string before it is trimmed.
						while ((responseLine = in.readLine()) != null) {
							response.append(responseLine);
						}
					} finally {
						in.close();
					}

					res = response.toString().trim();
					AppLogger.debug("Response before parsing " + res);
				} else {
					AppLogger
							.error("HTTP status code is not http ok!!!. status code : "
									+ httpCode);
				}
			} catch (ProtocolException e) {
				AppLogger.logException(e);
				return null;
			} catch (Exception e) {
				AppLogger.logException(e);
				return null;
			} finally {
				if (con != null) {
					con.disconnect();
				}
			}
			return res;
		}

	}

	/**
	 * Non-digits are dropped first, then an international prefix is removed or a trunk zero is
	 * replaced with the stored calling code. For example "0044 20" becomes "4420", "01144" becomes
	 * "44", and "020" with a stored code of "44" becomes "4420". If no code is stored, the leading
	 * zero is simply removed.
	 */
	public static String normalizeNumber(SharedPreferences preferences, String number) {
		String numberToCall = number.replaceAll("\\D", "");
		AppLogger.info("Number to call: " + numberToCall);
		if (numberToCall.startsWith("00")) {
			AppLogger.info("Number to call starts with: 00");
			numberToCall = numberToCall.substring(2);
		} else if (numberToCall.startsWith("011")) {
			AppLogger.info("Number to call starts with: 011");
			numberToCall = numberToCall.substring(3);
		} else if (numberToCall.startsWith("0")) {
			String countryCode = preferences.getString("user_country_code", "");
			AppLogger.info("Number to call starts with: 0 appending country code: " + countryCode);
			numberToCall = countryCode + numberToCall.substring(1);
		}
		return numberToCall;
	}

	private void openCountryPicker() {
		Intent intent = new Intent(this, CountrySelectionActivity.class);
		startActivityForResult(intent, countryRequestCode);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful reply to the country picker's request code applies a country;
		// countryPicked is set first so the text change in applyCountry skips the prefix lookup.
		if (resultCode == RESULT_OK && requestCode == countryRequestCode) {
			Country country = data.getParcelableExtra("KEY_COUNTRY");
			if (country != null) {
				countryPicked = true;
				applyCountry(country);
			}
		}
		// The keyboard is hidden after a 50 ms delay whatever the result, using a new Handler
		// instead of the field.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				View currentFocus = DialpadActivity.this.getCurrentFocus();
				if (currentFocus != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
				}
			}
		}, 50);
	}

	/**
	 * Replaces the dialed text with "+" and the dial code, with the caret at the end. The second
	 * watcher then starts a rate lookup only if that text is longer than three characters: "+380"
	 * triggers one, "+44" does not.
	 */
	private void applyCountry(Country country) {
		countryFlag.setImageResource(country.flagResId);
		countryFlag.setVisibility(View.VISIBLE);
		countryName.setText(country.name);

		dialedNumber.setText("+" + country.dialCode);
		dialedNumber.setSelection(dialedNumber.getText().length());
	}

	/**
	 * Set just before applyCountry and cleared by the first watcher on the next text change.
	 */
	boolean countryPicked = false;
}
