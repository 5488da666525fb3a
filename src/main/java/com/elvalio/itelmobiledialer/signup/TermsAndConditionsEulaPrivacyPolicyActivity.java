/*
 * Shows the EULA, privacy policy and terms of service pages in a WebView and lets the user accept
 * them. The first page comes from the "type" extra and defaults to the EULA. The next button
 * cycles through the three pages via nextType, and loadPage shows a loading dialog that the
 * WebViewClient dismisses when the page finishes. The accept button records acceptance in
 * AppPreferences and routes to opcode entry or the dashboard.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.customview.LoadingDialog;
import com.elvalio.itelmobiledialer.data.AppPreferences;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.util.NumberFormatter;

import java.io.Serializable;
import java.util.HashMap;

import static com.elvalio.itelmobiledialer.signup.TermsAndConditionsEulaPrivacyPolicyActivity.Type.EULA;
import static com.elvalio.itelmobiledialer.signup.TermsAndConditionsEulaPrivacyPolicyActivity.Type.PRIVACY_POLICY;
import static com.elvalio.itelmobiledialer.signup.TermsAndConditionsEulaPrivacyPolicyActivity.Type.TERMS_AND_SERVICE;

public class TermsAndConditionsEulaPrivacyPolicyActivity extends AppCompatActivity
{

	TextView nextButton;
	ImageView backButton;
	WebView webView;
	Dialog loadingDialog;

	public enum Type{
		EULA,
		PRIVACY_POLICY,
		TERMS_AND_SERVICE
	}
	/**
	 * Maps each document type to its page URL; filled in onCreate before the first loadPage.
	 */
	HashMap<Type, String> urls = new HashMap<>(3);

	/**
	 * Page currently shown; the next button advances it and then loads the new page.
	 */
	Type currentType = EULA;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_terms_and_conditions_eula_and_privacy_policy);

		Serializable type = getIntent().getSerializableExtra("type");

		// A missing extra falls back to the EULA page.
		if (type == null){
			type = EULA;
		}

		// The cast assumes any non-null extra is a Type value.
		currentType = (Type) type;

		nextButton = findViewById(R.id.tvNext);
		backButton = findViewById(R.id.ivBack);
		webView = findViewById(R.id.webView);

		urls.put(EULA, "https://eu.billing.voip-provider.example/app_EndUserLicenseAgreement.html");
		urls.put(PRIVACY_POLICY, "https://eu.billing.voip-provider.example/app-PrivacyPolicy.html");
		urls.put(TERMS_AND_SERVICE, "https://eu.billing.voip-provider.example/app-TermsandConditions.html");

		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Example: from PRIVACY_POLICY one tap loads the terms page, and one more wraps
				// back to EULA.
				currentType = nextType(currentType);
				loadPage(urls.get(currentType));
			}
		});

		loadPage(urls.get(currentType));

		// The accept button is forced visible here regardless of its initial state in the layout.
		findViewById(R.id.accept_button).setVisibility(View.VISIBLE);
		findViewById(R.id.accept_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				signup(view);
			}
		});
	}

	private void loadPage(String url){
		// The field holds only the latest dialog, and both onPageFinished and onDestroy dismiss
		// whichever dialog it refers to at that moment.
		loadingDialog = LoadingDialog.show(this);

		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);

		// A fresh client is set on every load, and its only job is closing the loading dialog.
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{

				if (loadingDialog != null)
					loadingDialog.dismiss();
			}
		});
		webView.loadUrl(url);
	}

	/**
	 * The default branch is never reached for the three constants, but the method needs it to
	 * return on every path.
	 */
	private static Type nextType(Type type){
		switch (type){
			case EULA:
				return PRIVACY_POLICY;
			case PRIVACY_POLICY:
				return TERMS_AND_SERVICE;
			case TERMS_AND_SERVICE:
				return EULA;
			default:
				return EULA;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		finish();
	}

	public void signup(View view) {
		// Acceptance is recorded before routing, and the tracking event is sent on every accept.
		AppPreferences.putBoolean("accepted_terms_conditions", true);
		NumberFormatter.trackEvent(this, getString(R.string.apsalar_event_get_started));
		Intent intent;
		// Same routing as the onboarding signup, except that the no-credentials branch clears the
		// task and returns right after starting, and an existing user gets no toast.
		if (AppPreferences.getString("op_code","").length() == 0 ) // OPCode is not set so far
		{
			intent = new Intent(this, OpenOPCodeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		else if (!isSignedUp()) // opcode is set but not signed up so far
		{

			intent = new Intent(this, OpenOPCodeActivity.class);

			if (Build.VERSION.SDK_INT >= 11)
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			else
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			return;
		}
		else // Already signed up case
		{
			intent= new Intent(this, DashboardActivity.class);
			if (Build.VERSION.SDK_INT >= 11)
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			else
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		startActivity(intent);
	}

	private static boolean isSignedUp(){

		String username = UserSession.getUsername();
		String password = UserSession.getPassword();

		return username.length() != 0 && password.length() != 0;
	}

	@Override
	protected void onDestroy()
	{
		// Dismissing a dialog that is still showing avoids leaking its window once the activity is
		// gone.
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
		super.onDestroy();
	}
}
