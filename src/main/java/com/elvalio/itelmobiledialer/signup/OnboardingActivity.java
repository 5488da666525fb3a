/*
 * Runs the first signup screen: a legal notice whose EULA, terms and privacy policy phrases each
 * open the matching document page, plus a button that routes to opcode entry or the dashboard.
 * onCreate binds the dialer service helper, builds the notice text and records the current
 * language setting. onResume compares that setting to decide whether to restart itself, and sends
 * a user who already has stored credentials straight to the dashboard. The back button goes
 * through an exit dialog that can stop the bound service before finishing.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.service.DialerServiceHelper;
import com.elvalio.itelmobiledialer.signup.TermsAndConditionsEulaPrivacyPolicyActivity.Type;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import static com.elvalio.itelmobiledialer.signup.TermsAndConditionsEulaPrivacyPolicyActivity.Type.EULA;
import static com.elvalio.itelmobiledialer.signup.TermsAndConditionsEulaPrivacyPolicyActivity.Type.PRIVACY_POLICY;
import static com.elvalio.itelmobiledialer.signup.TermsAndConditionsEulaPrivacyPolicyActivity.Type.TERMS_AND_SERVICE;

public class OnboardingActivity extends Activity {

	/**
	 * Static handle to the most recently created instance, set first thing in onCreate and cleared
	 * in onDestroy only while it still points at the instance being destroyed.
	 */
	public static Activity activeInstance;
	private SharedPreferences preferences;
	/**
	 * Language value read from preferences at creation (0 when unset); onResume compares the
	 * current value against it to detect a change made while this screen was in the background.
	 */
	private int savedLanguage;
	/**
	 * Helper bound in onCreate and unbound in onDestroy; stopServiceAndExit reaches the running
	 * service through it.
	 */
	private DialerServiceHelper sipService = null;
	private TextView termsTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		activeInstance = this;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_onboarding);
		preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		sipService = new DialerServiceHelper(this).bind();
		termsTextView = findViewById(R.id.textview_terms_service_accept);
		termsTextView.setLinksClickable(true);
		// LinkMovementMethod is what routes taps on the ClickableSpans to their onClick; without
		// it the spans are drawn but never react.
		termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
		termsTextView.setText(buildTermsText(), TextView.BufferType.SPANNABLE);
		savedLanguage = preferences.getInt("language_iso", 0);
	}

	private SpannableString buildTermsText() {
		// The prefix and the first link are split by a newline, and the links by ", " and " & ";
		// every span offset below depends on this exact layout, so any change here must be
		// mirrored in those offsets.
		String termsString = getString(R.string.by_continuing_you_accept_our_) + "\n" + getString(R.string.eula) + ", " +
				getString(R.string.terms_of_services) + " & " + getString(R.string.privacy_policy_);

		SpannableString spannableString = new SpannableString(termsString);

		// Context.getColor(int) exists only from API 23; older devices use Resources.getColor,
		// which is why each of the three links is built in two otherwise identical branches.
		if (Build.VERSION.SDK_INT >= 23) {
			// The +1 skips the newline after the prefix. With a 10-character prefix and a
			// 4-character EULA string, this span covers offsets 11 to 15.
			spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.color_primary_darker)),
					getString(R.string.by_continuing_you_accept_our_).length() + 1, getString(R.string.by_continuing_you_accept_our_).length() + 1 +
							getString(R.string.eula).length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(@NonNull View widget) {
					openTermsPage(EULA);
				}

			};

			// Covers exactly the same range as the colour span, so the coloured text is exactly
			// the tappable text.
			spannableString.setSpan(clickableSpan, getString(R.string.by_continuing_you_accept_our_).length() + 1,
					getString(R.string.by_continuing_you_accept_our_).length() + 1 +
							getString(R.string.eula).length(),
					0);
		} else {
			spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_primary_darker)),
					getString(R.string.by_continuing_you_accept_our_).length() + 1,
					getString(R.string.by_continuing_you_accept_our_).length() + 1 +
							getString(R.string.eula).length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(@NonNull View widget) {
					openTermsPage(EULA);
				}

			};

			spannableString.setSpan(clickableSpan, getString(R.string.by_continuing_you_accept_our_).length() + 1,
					getString(R.string.by_continuing_you_accept_our_).length() + 1 +
							getString(R.string.eula).length(),
					0);
		}


		if (Build.VERSION.SDK_INT >= 23) {
			// The start offset counts the separator as one space, the same width as the newline
			// actually in the text, so it still lines up. Continuing the example, 10 + 1 + 4 + 2
			// for ", " puts the terms link at offset 17.
			spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.color_primary_darker)),
					(getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", ").length(),
					(getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", ").length() +
							getString(R.string.terms_of_services).length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			ClickableSpan clickableSpan2 = new ClickableSpan() {
				@Override
				public void onClick(@NonNull View widget) {
					openTermsPage(TERMS_AND_SERVICE);
				}

			};
			spannableString.setSpan(clickableSpan2, (getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", ").length(),
					(getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", ").length() +
							getString(R.string.terms_of_services).length(),
					0);
		} else {
			spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_primary_darker)),
					(getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", ").length(),
					(getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", ").length() +
							getString(R.string.terms_of_services).length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			ClickableSpan clickableSpan2 = new ClickableSpan() {
				@Override
				public void onClick(@NonNull View widget) {
					openTermsPage(TERMS_AND_SERVICE);
				}
			};
			spannableString.setSpan(clickableSpan2, (getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", ").length(),
					(getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", ").length() +
							getString(R.string.terms_of_services).length(),
					0);
		}

		if (Build.VERSION.SDK_INT >= 23) {
			// Same scheme for the last link: the start is the length of everything before it
			// including " & ", and the end adds the privacy policy string's length.
			spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.color_primary_darker)),
					(getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", " + getString(R.string.terms_of_services) + " & ").length(),
					(getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", " + getString(R.string.terms_of_services) + " & ").length() +
							getString(R.string.privacy_policy_).length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			ClickableSpan clickableSpan3 = new ClickableSpan() {
				@Override
				public void onClick(@NonNull View widget) {
					openTermsPage(PRIVACY_POLICY);
				}
			};
			spannableString.setSpan(clickableSpan3, (getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", " + getString(R.string.terms_of_services) + " & ").length(),
					(getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", " + getString(R.string.terms_of_services) + " & ").length() +
							getString(R.string.privacy_policy_).length(),
					0);
		} else {
			spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_primary_darker)),
					(getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", " + getString(R.string.terms_of_services) + " & ").length(),
					(getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", " + getString(R.string.terms_of_services) + " & ").length() +
							getString(R.string.privacy_policy_).length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			ClickableSpan clickableSpan3 = new ClickableSpan() {
				@Override
				public void onClick(@NonNull View widget) {
					openTermsPage(PRIVACY_POLICY);
				}
			};
			spannableString.setSpan(clickableSpan3, (getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", " + getString(R.string.terms_of_services) + " & ").length(),
					(getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", " + getString(R.string.terms_of_services) + " & ").length() +
							getString(R.string.privacy_policy_).length(),
					0);
		}
		return spannableString;
	}

	/**
	 * Passes the enum as a Serializable extra under "type", which the terms screen reads back to
	 * pick the first page to show.
	 */
	private void openTermsPage(Type type){
		Intent termsActivity = new Intent(this, TermsAndConditionsEulaPrivacyPolicyActivity.class);
		termsActivity.putExtra("type", type);
		startActivity(termsActivity);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When the language setting changed since creation, the activity restarts from its own
		// intent so the layout and the notice text are built again.
		int language = preferences.getInt("language_iso", 0);
		if (savedLanguage != language) {
			Intent intent = getIntent();
			// The replacement instance records the current language in its own onCreate; execution
			// here still continues into the sign-up check below.
			finish();
			startActivity(intent);
		}
		//Check if already signed up
		boolean isUserSignedUp = isSignedUp();
		// A user with a stored username and password skips onboarding entirely.
		if (isUserSignedUp)
		{
			Toast.makeText(OnboardingActivity.this, "You have already signed up.", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(this, DashboardActivity.class);
			if (Build.VERSION.SDK_INT >= 11) {
				// CLEAR_TASK together with NEW_TASK empties the task, so going back from the
				// dashboard cannot return to this screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			else
			{
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the binding made in onCreate so the service connection does not outlive this
		// activity.
		if (sipService != null){
			sipService.unbind();
		}
		// A replacement instance, such as the one started by the language restart in onResume, may
		// already have stored itself here; the field is cleared only while it still refers to this
		// one.
		if (activeInstance == this) {
			activeInstance = null;
		}
		super.onDestroy();
	}

	/**
	 * getService() can be null when the helper has no connected service yet; in that case only the
	 * activity finishes and the service is left running.
	 */
	private void stopServiceAndExit()
	{
		if (sipService != null && sipService.getService() != null)
		{
			sipService.getService().stopSelf();
		}
		finish();
	}

	/**
	 * A user counts as signed up only when both the username and the password are non-empty.
	 */
	private static boolean isSignedUp(){

		String username = UserSession.getUsername();
		String password = UserSession.getPassword();

		if (username.length() == 0 || password.length() == 0)
			return false;
		else
			return true;
	}

	public void login(View view) {
	}

	/**
	 * Handler for the get-started button. The analytics event is sent only while UserSession
	 * reports it as not yet logged.
	 */
	public void signup(View view) {
		if(!UserSession.isGetStartedLogged())
			NumberFormatter.trackEvent(this, getString(R.string.apsalar_event_get_started));
		Intent intent;
		// Three routes: with no op_code stored, opcode entry opens in a new task; with op_code
		// stored but no credentials, it opens normally; with both present, the dashboard opens
		// with the back stack cleared.
		if (preferences.getString("op_code","").length() == 0 ) // OPCode is not set so far
		{
			intent = new Intent(this, OpenOPCodeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else if (!isSignedUp()) // opcode is set but not signed up so far
		{
			intent = new Intent(this, OpenOPCodeActivity.class);
		}
		else // Already signed up case
		{
			Toast.makeText(this, "You have already signed up.", Toast.LENGTH_SHORT).show();
			intent= new Intent(this, DashboardActivity.class);
			if (Build.VERSION.SDK_INT >= 11)
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			else
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	/**
	 * A back press never leaves directly: the dialog's OK stops the service and finishes, while
	 * Cancel or the back key only closes the dialog.
	 */
	private void showExitDialog(){
		final Dialog exitDialog = new Dialog(this);
		exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		exitDialog.setContentView(R.layout.dialogue_exit);
		exitDialog.show();
		exitDialog.setCancelable(true);

		exitDialog.findViewById(R.id.exit_dialogue_button_ok).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				stopServiceAndExit();
				exitDialog.dismiss();
			}
		});
		exitDialog.findViewById(R.id.exit_dialogue_button_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exitDialog.dismiss();
			}
		});
	}
}
