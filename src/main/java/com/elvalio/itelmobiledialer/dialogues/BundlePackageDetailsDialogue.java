/*
 * Shows the details of one bundle package, taken from intent extras, and passes the user's choice
 * back to the caller through setResult. onCreate copies every extra into fields and binds the
 * views. setValues then fills in the texts, picks button labels from the subscription and
 * auto-renew flags, wires both buttons and tints the background. For a package not yet taken, the
 * activate button returns its id, name and price. For a subscribed package, the close button
 * returns the id to unsubscribe. Every other button path returns RESULT_CANCELED with no data.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airtel.airteltalk.R;

public class BundlePackageDetailsDialogue extends Activity {
	
	private String packageName;
	private String minutesAvailable;
	private String packagePrice;
	private String ratePerMinute;
	private String expiryDate;
	private String packageInfo;
	private String getAvailableMins;
	/**
	 * setValues and both click handlers compare this flag with 1 or 0. With 1, the buttons become
	 * OK plus an auto-renew control, and the available-minutes text may replace the description.
	 * With 0, the buttons read activate and close.
	 */
	private int isSubscribed;
	
	private TextView descTitle;
	private TextView remaningMins;
	private TextView price;
	private TextView ratePerMin;
	private TextView expDate;
	private TextView description;
	
	private Button activate;
	private Button close;
	private int packageId;
	/**
	 * Read only while isSubscribed is not 0. A value of 2 labels the close button start
	 * auto-renew, 1 labels it stop auto-renew, and any other value hides it. Whatever the label, a
	 * tap while subscribed returns the id under package_id_to_unsubscribe.
	 */
	private int auto_renew_status;
	private RelativeLayout rl_remining_minutes;
	private RelativeLayout rl_expire_date;
	
	private LinearLayout mainWindow;
	private int randomColor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_package_bundle_details);
		
		packageName = getIntent().getStringExtra("packageName");
		minutesAvailable = getIntent().getStringExtra("minutesAvailable");
		packagePrice = getIntent().getStringExtra("packagePrice");
		ratePerMinute = getIntent().getStringExtra("ratePerMinute");
		expiryDate = getIntent().getStringExtra("expiryDate");
		packageInfo = getIntent().getStringExtra("packageInfo");
		packageId = getIntent().getIntExtra("packageID",0);
		// A default of -1 stands for "no colour given", and the check at the end of setValues
		// relies on it to leave the layout background untouched.
		randomColor = getIntent().getIntExtra("randomColor", -1);
		auto_renew_status = getIntent().getIntExtra("auto_renew_status", 0);
		isSubscribed = getIntent().getIntExtra("isSubscribed", 0);
		getAvailableMins = getIntent().getStringExtra("get_avaiable_mins");
		
		if(packageName == null || packagePrice == null || ratePerMinute == null){
			finish();
		}
		
		descTitle = (TextView)findViewById(R.id.package_bundle_title);
		remaningMins = (TextView)findViewById(R.id.remaining_minutes);
		price = (TextView)findViewById(R.id.package_price);
		ratePerMin = (TextView)findViewById(R.id.rate_per_minute);
		expDate = (TextView)findViewById(R.id.expire_date);
		description = (TextView)findViewById(R.id.package_bundle_info);
		rl_remining_minutes =(RelativeLayout)findViewById(R.id.remaining_minutes_layout);
		rl_expire_date = (RelativeLayout)findViewById(R.id.expire_date_layout);
		mainWindow = (LinearLayout) findViewById(R.id.main_window);
		
		activate = (Button)findViewById(R.id.buttonActivate);
		close = (Button)findViewById(R.id.buttonCancel);
		
		setValues();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Passing zero for both transitions removes the closing animation, so the dialog-like
		// screen disappears at once.
		overridePendingTransition(0, 0);
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setValues(){
		// An empty or missing expiry date or minute count hides its whole row, rather than showing
		// a label with a blank value.
		if(expiryDate == null || expiryDate.length() == 0){
			rl_expire_date.setVisibility(View.GONE);
		}else{
			expDate.setText(expiryDate);
		}
		
		if(minutesAvailable == null || minutesAvailable.length() == 0){
			rl_remining_minutes.setVisibility(View.GONE);
		}else{
			remaningMins.setText(minutesAvailable);
		}
		
		if(isSubscribed == 1){
			// The available-minutes text is used only when it is non-empty. It is capped at three
			// lines, and otherwise the layout's description text stays.
			if(getAvailableMins != null && getAvailableMins.length() > 0){
				description.setText(getAvailableMins);
				description.setMaxLines(3);
			}
		}
		
		descTitle.setText(packageName);
		ratePerMin.setText(ratePerMinute);
		// The price extra is shown unchanged with a dollar sign in front, so "4.99" appears as
		// "$4.99".
		price.setText("$" + packagePrice);
		
		if(isSubscribed == 0){
			activate.setText(getString(R.string.button_activate));
			close.setText(getString(R.string.button_close));
			// The selected-package marker only makes sense for a subscribed package, so it is
			// hidden here.
			findViewById(R.id.package_selected).setVisibility(View.GONE);
		}else{
			
			activate.setText(getString(R.string.button_ok));
			close.setText(getString(R.string.unsubscribe));
			if(auto_renew_status == 2){
				close.setVisibility(View.VISIBLE);
				close.setText(R.string.start_auto_renew);
			}else if(auto_renew_status == 1){
				close.setVisibility(View.VISIBLE);
				close.setText(R.string.stop_auto_renew);
			}else{
				close.setVisibility(View.GONE);
			}
		}
		activate.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if(isSubscribed == 1){
					// While subscribed, this button only acknowledges, so the caller gets
					// RESULT_CANCELED and no intent.
					setResult(RESULT_CANCELED, null);
					finish();	
				}else{
					Intent intent = new Intent();
					// These three extras are what the caller reads from the RESULT_OK intent to
					// start an activation.
					intent.putExtra("package_id_to_activate",packageId);
					intent.putExtra("package_name_to_activate", packageName);
					intent.putExtra("package_value_to_activate", packagePrice);
					setResult(RESULT_OK,intent);
					finish();
				}	
			}

		});
			
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if(isSubscribed == 1){
					Intent intent = new Intent();
					intent.putExtra("package_id_to_unsubscribe",packageId);
					setResult(RESULT_OK,intent);
					finish();
				}else{
					setResult(RESULT_CANCELED, null);
					finish();
				}
			}
		});
		// -1 keeps the layout's own background. 0 to 9 each pick one named colour, so 3 gives
		// cyan, and any other value, such as 12, falls through to azure.
		if(randomColor != -1){
			if(randomColor == 0){
				mainWindow.setBackgroundColor(getResources().getColor(R.color.background_default));
			}else if(randomColor == 1){
				mainWindow.setBackgroundColor(getResources().getColor(R.color.background_spring_green)); 
			}else if(randomColor == 2){
				mainWindow.setBackgroundColor(getResources().getColor(R.color.background_bright_pink));
			}else if(randomColor == 3){
				mainWindow.setBackgroundColor(getResources().getColor(R.color.background_cyan));
			}else if(randomColor == 4){
				mainWindow.setBackgroundColor(getResources().getColor(R.color.background_magenta));
			}else if(randomColor == 5){
				mainWindow.setBackgroundColor(getResources().getColor(R.color.background_orange));
			}else if(randomColor == 6){
				mainWindow.setBackgroundColor(getResources().getColor(R.color.background_red));
			}else if(randomColor == 7){
				mainWindow.setBackgroundColor(getResources().getColor(R.color.background_blue));
			}else if(randomColor == 8){
				mainWindow.setBackgroundColor(getResources().getColor(R.color.background_violet));
			}else if(randomColor == 9){
				mainWindow.setBackgroundColor(getResources().getColor(R.color.background_yellow));
			}else{
				mainWindow.setBackgroundColor(getResources().getColor(R.color.background_azure));
			}
		}
	}
}
