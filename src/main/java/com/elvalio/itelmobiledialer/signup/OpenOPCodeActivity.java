/*
 * Collects the opcode, username, password and an optional phone number, stores them and moves on
 * to the dashboard. onCreate prefills the fields from UserSession. onOk validates the input, saves
 * the credentials to UserSession and the opcode and phone to the "MobileDialer" preferences,
 * broadcasts a SIP provider restart, then opens the dashboard in a cleared task. onResume and
 * onPause report to DialerStateTracker, and onPause also hides the keyboard.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.service.DialerServiceHelper;
import com.elvalio.itelmobiledialer.util.DialerStateTracker;

public class OpenOPCodeActivity extends Activity {
	
	private EditText usernameField, passwordField, phoneField, opCodeField;
	private SharedPreferences preferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_opcode);
		preferences = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		new DialerServiceHelper(this).bind();

		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		phoneField = (EditText) findViewById(R.id.phone);
		opCodeField = (EditText) findViewById(R.id.opcode);

		// Prefilling lets a user edit the stored values instead of typing them again.
		usernameField.setText(UserSession.getUsername());
		passwordField.setText(UserSession.getPassword());
		phoneField.setText(UserSession.getPhone());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onActivityPaused in onPause, so the tracker sees when this screen enters and
		// leaves the foreground.
		DialerStateTracker.onActivityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideKeyboard();
		DialerStateTracker.onActivityPaused();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public void onOk(View view){

		String userName = usernameField.getText().toString(),
			   password = passwordField.getText().toString(),
				phone = phoneField.getText().toString(),
				opCode = opCodeField.getText().toString();

		// Phone is the only optional field; an empty one is replaced by the username when saved.
		if (userName.length() == 0 || password.length() == 0 || opCode.length() == 0)
		{
			Toast.makeText(this, "Please enter OPCode, Username and password and continue", Toast.LENGTH_LONG).show();
			return;
		}
		
		//Save user data
		UserSession.setUsername(userName);
		UserSession.setPassword(password);

		// commit() writes synchronously, so the new op_code and phone are stored before the
		// restart broadcast goes out.
		preferences.edit()
				.putString("op_code", opCode)
				.putString("phone", phone.length()!=0? phone: userName)
				.commit();
	    sendRestartBroadcast();
		
		Intent intent = new Intent(this, DashboardActivity.class);
		if(Build.VERSION.SDK_INT >= 11)
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		else
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		this.finish();
	}
	
	public void onCancel(View view){
		this.finish();
	}

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered inside this app process get
	 * it. The request is carried by the restart_sip_provider extra, whose value is empty.
	 */
	private synchronized void sendRestartBroadcast()
	{
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra("restart_sip_provider","");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void hideKeyboard(){
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Any view's window token identifies the window; the username field serves because it is
		// part of this layout.
		inputMethodManager.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
	}

}
