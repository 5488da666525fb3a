/*
 * Hosts one chat-related fragment in R.id.container and picks it from the intent extras, both in
 * onCreate and on each new intent. A lone phone number gives ImsSettings, a group id gives
 * CsSettings for that group, and a group name with a non-empty number list gives CsSettings for
 * those numbers; anything else gives NewChatFragment. Import results, including a Google Drive
 * file copied to external storage, arrive through the ImportResultListener methods and go on to
 * the current fragment when it is one of the two settings types. A local broadcast carrying an
 * "exit" extra closes the activity, which then sends its own exit broadcast on another action.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.elvalio.itelmobiledialer.ims.fileimport.DriveImportConstants;
import com.elvalio.itelmobiledialer.util.BaseActivity;

import app.logging.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MessageActivity extends BaseActivity implements ImportResultListener
{
	/**
	 * Fragment last placed in, or restored to, R.id.container. forwardResult, forwardContacts and
	 * onBackPressed all act on its runtime type, so it must be updated each time the container is
	 * replaced.
	 */
	private Fragment currentFragment;
	/**
	 * Created at the end of onCreate and reused for each Drive download. It is shown before the
	 * file is opened and dismissed in the finally block of the contents callback.
	 */
	private ProgressDialog progressDialog;
	private Handler handler;
	/**
	 * Static, so every instance shares it. While true, the next onNewIntent is consumed without
	 * changing the fragment, and onResume clears it so a stale flag cannot swallow a later intent.
	 */
	public static boolean skipNextIntent = false;
	/**
	 * Registered in onCreate on the dashboard action and unregistered in onDestroy. Any broadcast
	 * whose extras contain the key "exit" triggers closeAll, whatever the value.
	 */
	BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				if (extras.containsKey("exit"))
				{
					closeAll();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		handler = new Handler();

		handler.post(new Runnable()
		{@Override public void run() {}});

		// Register to receive messages.
		// We register for the "com.elvalio.itelmobiledialer.dashboardintent" Intent
		LocalBroadcastManager.getInstance(this).registerReceiver(exitReceiver,
				new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent"));

		// The fragment is built only on a fresh start. After a restore, currentFragment is the
		// fragment the system restored into R.id.container.
		if (savedInstanceState == null)
		{
			// The multi-recipient case here reads "GROUP_NAME" and "SELECTED_NUMBERS", while
			// onNewIntent reads "groupname" and "selectednumbers", so callers must use the key
			// pair that matches the entry path.
			String phoneNumber = getIntent().getStringExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber");
			String groupId = getIntent().getStringExtra("group_id");
            String receipientNumber = getIntent().getStringExtra("GROUP_NAME");
            boolean isSMS = getIntent().getBooleanExtra("KEY_SMS_SIGNAL", false);
			ArrayList<String>  receipientNumebers = getIntent().getStringArrayListExtra("SELECTED_NUMBERS");

			// A group id takes priority over a phone number: an intent with both PhoneNumber and
			// group_id opens CsSettings for the group, not ImsSettings.
			if(phoneNumber != null && groupId == null) {
				currentFragment = ImsSettings.newInstance(phoneNumber, isSMS);
			}
			else if(groupId != null) {
				currentFragment = CsSettings.newInstance(groupId);
			}
			else if(receipientNumber != null && receipientNumebers.size() > 0) {
				currentFragment = CsSettings.newInstance(receipientNumber, receipientNumebers);
			}
			else {
				currentFragment = new NewChatFragment();
			}
			// The fragment is replaced rather than added, so the container holds at most one
			// fragment.
			getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
		}
		else
		{
			currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
		}

		try
		{
			// A failure while setting up the action bar is logged and does not stop onCreate, so
			// the progress dialog below is still created.
			ActionBar actionBar = getSupportActionBar();
			if(actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}

		catch (Exception e) {
			AppLogger.logException(e);
		}

		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if(skipNextIntent) {
			skipNextIntent = false;
			return;
		}
		String phoneNumber = intent.getStringExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber");
		String groupId = intent.getStringExtra("group_id");
		String receiverMultiNumber = intent.getStringExtra("groupname");
		ArrayList<String> receiverMultiNumberlist = intent.getStringArrayListExtra("selectednumbers");
		boolean isSMS = intent.getBooleanExtra("KEY_SMS_SIGNAL", false);

		if(phoneNumber != null && groupId == null) {
			currentFragment = ImsSettings.newInstance(phoneNumber, isSMS);
		}
		else if(groupId != null) {
			currentFragment = CsSettings.newInstance(groupId);
		}
		else if(receiverMultiNumber != null && receiverMultiNumberlist.size() > 0) {
			currentFragment = CsSettings.newInstance(receiverMultiNumber, receiverMultiNumberlist);
		}
		else {
			currentFragment = new NewChatFragment();
		}
		// The old fragment is removed without being added to the back stack, even when the new
		// intent targets the same conversation.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFragment).commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		skipNextIntent = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 10223 carries the Drive picker result. super is still called for every
		// code, this one included.
		if(requestCode == 10223) {
			handleDriveResult(resultCode, intent);
			AppLogger.debug("GOOGLE_DRIVE_PICKER");
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public final void forwardResult(int type, String value) {
		// Results are dropped without notice when the current fragment is null or a
		// NewChatFragment. The Drive download sends type 8 with the saved file's absolute path.
		if(currentFragment !=null && (currentFragment instanceof ImsSettings || currentFragment instanceof CsSettings)) {
			if(currentFragment instanceof ImsSettings) {
				((ImsSettings)currentFragment).forwardResult(type, value);
			}
			else if( currentFragment instanceof CsSettings) {
				((CsSettings)currentFragment).forwardResult(type, value);
			}
		}
	}

	@Override
	public final void forwardContacts(ArrayList<String> contactNumbers) {
		if(currentFragment !=null && (currentFragment instanceof ImsSettings || currentFragment instanceof CsSettings)) {
			if(currentFragment instanceof ImsSettings) {
				((ImsSettings)currentFragment).forwardContacts(contactNumbers);
			}
			else {
				((CsSettings)currentFragment).forwardContacts(contactNumbers);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back is swallowed only when the fragment is ImsSettings or CsSettings and its handleBack
		// returns false. handleBack runs on every back press for those types, and any exception
		// from either path is logged rather than thrown.
		try
		{
			// A chat fragment that does not allow going back keeps the activity open
			if(currentFragment != null
					&& !(currentFragment instanceof ImsSettings && ((ImsSettings)currentFragment).handleBack())
					&& !(currentFragment instanceof CsSettings && ((CsSettings) currentFragment).handleBack())
					&& (currentFragment instanceof ImsSettings || currentFragment instanceof CsSettings)) {
				return;
			}
			super.onBackPressed();
		}
		catch (Exception e)
		{
			AppLogger.logException(e);
		}
	}

	private void handleDriveResult(int resultCode, Intent intent)
	{
		// Only successful results that carry "response_drive_id" go on. The id string is decoded
		// back into a DriveId, and because the metadata fetch is asynchronous, the download starts
		// from its callback.
		if (intent != null && intent.hasExtra("response_drive_id") && resultCode == Activity.RESULT_OK)
		{
			final DriveFile driveResource = DriveId.decodeFromString(intent.getExtras().get("response_drive_id").toString()).asDriveFile();

			driveResource.getMetadata(DriveImportConstants.DRIVE_SCOPE).setResultCallback(new ResultCallback<DriveResource.MetadataResult>()
			{
				@Override
				public void onResult(DriveResource.MetadataResult metadataResult)
				{
					MessageActivity.this.downloadDriveFile(driveResource, metadataResult);

					AppLogger.debug("Metadata-: " + metadataResult.getMetadata().getMimeType() + " " + metadataResult.getMetadata().getCreatedDate() + " "
							+ metadataResult.getMetadata().getModifiedDate() + " Name: " + metadataResult.getMetadata().getOriginalFilename() + " Title: " + metadataResult.getMetadata().getTitle()
							+ " Ext: " + metadataResult.getMetadata().getFileExtension() + " Availability: " + metadataResult.getMetadata().isPinned());
				}
			});
		}
	}

	private void downloadDriveFile(final DriveFile driveResource,
								   final DriveResource.MetadataResult metadataResult)
	{
		Toast.makeText(this.getApplicationContext(), "sendGoogleDriveFile", Toast.LENGTH_SHORT).show();
		// The checks run in order (name, mount state, free space); each failure shows a toast and
		// returns before the progress dialog appears.
		if (metadataResult.getMetadata().getOriginalFilename() == null)
		{
			Toast.makeText(this.getApplicationContext(), "This file cannot be sent.", Toast.LENGTH_SHORT).show();
			return;
		}

		if(!isExternalStorageMounted())
		{
			Toast.makeText(this.getApplicationContext(), "External storage is not available.", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!hasFreeSpace(metadataResult.getMetadata().getFileSize()))
		{
			Toast.makeText(this.getApplicationContext(), "External storage has not enough space.", Toast.LENGTH_SHORT).show();
			return;
		}

		progressDialog.setMessage("Preparing Google Drive File...");
		progressDialog.show();

		driveResource.open(DriveImportConstants.DRIVE_SCOPE, DriveFile.MODE_READ_ONLY, new DriveFile.DownloadProgressListener() {

			int progress = 0;
			@Override
			public void onProgress(long bytesDownloaded, long bytesExpected) {
				// A total of -1 leaves the message unchanged. Otherwise 512 of 2048 bytes shows
				// 25%, and multiplying before dividing keeps integer precision.
				if(bytesExpected != -1) {
					progress = (int)((bytesDownloaded * 100) / bytesExpected);
					progressDialog.setMessage("Fetching Google Drive File...(" + progress + "%)");
				}
			}
		}).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>()
		{
			@Override
			public void onResult(DriveApi.DriveContentsResult contentsResult)
			{
				try
				{
					String root = Environment.getExternalStorageDirectory().toString();
					File myDir = new File(root + "/google_drive_files");
					myDir.mkdirs();
					File file = new File(myDir, metadataResult.getMetadata().getOriginalFilename());

					// The original filename comes from Drive and may hold path parts such as
					// "../". A name that resolves outside google_drive_files is rejected, and the
					// finally below still dismisses the dialog.
					if (!isInsideDirectory(myDir, file))
					{
						AppLogger.log("invalid file name: " + metadataResult.getMetadata().getOriginalFilename());
						return;
					}

					// If a file with the same name already exists, it is reused without
					// downloading and its path is forwarded just like a fresh copy.
					if (!file.exists())
					{
						InputStream in = contentsResult.getDriveContents().getInputStream();
						OutputStream out = null;
						// copied is set to true only after a full write and close. Otherwise the
						// finally block closes the stream and deletes the partial file, so a later
						// attempt does not mistake it for an existing file.
						boolean copied = false;
						try
						{
							out = new FileOutputStream(file);

							byte[] buf = new byte[1024];
							int len;
							while ((len = in.read(buf)) != -1) {
								out.write(buf, 0, len);
							}

							out.flush();
							out.close();
							copied = true;
						}
						finally
						{
							if (!copied)
							{
								if (out != null)
								{
									try { out.close(); } catch (IOException ignored) { }
								}
								file.delete();
							}
							in.close();
						}

						AppLogger.log("new: " + file.getAbsolutePath());

						// Reached only after the copy finishes; an exception skips this line and
						// is logged by the outer catch.
						forwardResult(8, file.getAbsolutePath());
					}
					else
					{
						AppLogger.log("already exists: " + file.getAbsolutePath());
						forwardResult(8, file.getAbsolutePath());
					}
				}

				catch (Exception exception) {
					AppLogger.log(exception.getMessage());
					AppLogger.logException(exception);
				}
				finally
				{
					progressDialog.dismiss();
				}
			}
		});
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		// Appending the separator keeps a sibling such as google_drive_files2 from matching the
		// google_drive_files prefix.
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static boolean hasFreeSpace(long size)
	{
		// More than 1 MiB must remain after the file. With 5 MiB free and a 4.5 MiB file, only 0.5
		// MiB would remain, so the download is refused.
		return (Environment.getExternalStorageDirectory().getFreeSpace() - size) > 1024 * 1024;
	}

	/**
	 * Broadcasts "exit" on the dialer GUI action, not on the action exitReceiver listens to, so
	 * this activity does not receive its own broadcast.
	 */
	public final void closeAll() {
		// Send Message to other classes that we are leaving
		Intent intentKillMySelf = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intentKillMySelf.putExtra("exit", "exit");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentKillMySelf);

		finish();
	}

	@Override
	protected void onDestroy() {

		// unregister BroadcastReceiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(exitReceiver);
		super.onDestroy();
	}

}
