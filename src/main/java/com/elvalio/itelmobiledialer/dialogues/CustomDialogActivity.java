/*
 * Shows a notification-style dialog with a title and a server message taken from intent extras,
 * and both of its buttons just close it. An optional "additionalData" JSON string can replace the
 * default "Notification" title and supply a launchURL. When a launchURL is given, a sentence
 * inviting a visit is appended and its final word "link" becomes a tappable link to that URL.
 * Unparsable JSON shows "JSON Error".
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.airtel.airteltalk.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomDialogActivity extends Activity{
	private String title = "Notification";
	private String message;
	private Button cancelButton;
	private Button okButton;
	private TextView titleView;
	private TextView contentView;
	private JSONObject additionalData = null;
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_dialog);
		
		cancelButton = (Button) findViewById(R.id.cancel_button);
		okButton = (Button) findViewById(R.id.ok_button);
		cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				finish();
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				finish();
			}
		});
		
		titleView = (TextView) findViewById(R.id.dialog_title);
		contentView = (TextView) findViewById(R.id.dialog_content);

		try{
			if(getIntent().hasExtra("additionalData")){
				additionalData = new JSONObject(getIntent().getStringExtra("additionalData"));
			}
			String serverMessage = getIntent().getStringExtra("message").toString();
			getIntent().getBooleanExtra("isActive", false);
			showContent(serverMessage, additionalData);
		}catch(JSONException e){
			titleView.setText(title);
			contentView.setText("JSON Error");
		}
	}
	
	private void showContent(String serverMessage, JSONObject additionalData){
		message = serverMessage;
		String link = null;
		if(additionalData != null){
			try{
				if(additionalData.has("title")){
					title = additionalData.getString("title");
				}
				if(additionalData.has("launchURL")){
					link = additionalData.getString("launchURL");
					// The added sentence is joined according to the message's last character.
					// "Offer ends soon" becomes "Offer ends soon. Please visit this link.",
					// "Done." only gains a space, and an empty message starts with a space.
					if(message.length() == 0 || message.charAt(message.length()-1) == '.'){
						message = serverMessage + " Please visit this link.";
					}else{
						message = serverMessage + ". Please visit this link.";
					}
				}
			}catch(JSONException e){
				message = "JSON Error";
			}
		}			
		contentView.setText(message);
		titleView.setText(title);
		if(link != null){
			// The negative lookahead matches only the last "link" in the text, which always falls
			// in the appended sentence. Any earlier "link" in the server message stays plain text.
			CustomDialogActivity.addLink(contentView, "link(?!.*link)", link);
		}
	}
	
	/**
	 * The transform filter ignores the matched text and returns url, so every match opens the same
	 * given URL whatever words it covers.
	 */
	private static final void addLink(TextView textview, String text, final String url) {
		Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
			@Override
			public final String transformUrl(final Matcher match, String matchedText) {
				return url;
			}
		};
		Linkify.addLinks(textview, Pattern.compile(text), null, null, transformFilter);
	}
}
