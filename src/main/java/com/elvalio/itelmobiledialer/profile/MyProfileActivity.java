/*
 * Runs the user's account screen. A header shows the balance, a registration bulb and the profile
 * picture, and four pages (purchased packages, purchase, share credit, history) sit in a ViewPager
 * kept in step with a TabLayout. onCreate wires views, tabs and pager in that order, opens the tab
 * passed as go_to_tab, and starts a carrier check whose result codes are saved to the
 * "MobileDialer" preferences. While the activity lives, a local broadcast receiver updates the
 * balance and bulb. A picture goes from camera or gallery through runtime permission requests and
 * an optional square crop, then to ProfilePictureManager, and redeem codes of exactly 12
 * characters are sent through CardRecharger.
 */
package com.elvalio.itelmobiledialer.profile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.logging.AppLogger;

import com.airtel.airteltalk.R;
import com.google.android.material.tabs.TabLayout;
import com.elvalio.itelmobiledialer.fragments.FragmentAdapter;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.dialogues.RedeemDialog;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.profile.Purchase.PurchaseFragment;
import com.elvalio.itelmobiledialer.profile.ShareCredit.ShareCreditFragment;
import com.elvalio.itelmobiledialer.profile.account.PurchasedPackagesFragment;
import com.elvalio.itelmobiledialer.profile.singtel.SingtelCallback;
import com.elvalio.itelmobiledialer.profile.singtel.SingtelClient;
import com.elvalio.itelmobiledialer.profile.data.HistoryFragment;
import com.elvalio.itelmobiledialer.profile.subscription.ApiEndpoints;
import com.elvalio.itelmobiledialer.profile.subscription.CardRecharger;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.common.ActivityTracker;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CameraUtils;
import com.elvalio.itelmobiledialer.util.DebugLog;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MyProfileActivity extends BaseActivity implements ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener, SingtelCallback {
    /**
     * Static, so it outlives the instance. It holds the last code accepted by either redeem dialog
     * and is set just before the request is sent.
     */
    public static String redeemCode;
    /**
     * Static index of the last selected page, written by both the page listener and the tab
     * listener.
     */
    public static int selectedTab;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    FragmentAdapter pagerAdapter;
    ImageView profilePicture;
    ImageView homeUp;
    ImageView bulbImage;
    Button redeemButton;
    public TextView accountBalance;
    public TextView accountBalanceTv;
    public String userName;
    public String userPassword;
    SharedPreferences preferences;
    /**
     * Latest dialog built by showErrorDialog. Its button listener dismisses through this field,
     * and each call replaces it.
     */
    Dialog dialog;
    /**
     * URI of the image being worked on: the camera output, the gallery pick or the crop result,
     * depending on the step reached in onActivityResult.
     */
    private Uri imageUri;

    /**
     * File the camera writes into. It is kept until the crop result arrives so the capture can
     * then be deleted, and is reset to null after that.
     */
    private Uri cameraImageUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_profile_activity_layout);
        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        userName = UserSession.getUserName();
        userPassword = UserSession.getPassword();

        // Tab to open; 0 (my account) when the extra is missing. The switch only calls tracker
        // checks, and the value is passed on unchanged to setCurrentItem, which ViewPager clamps
        // to 0..3.
        int goToTabKey = getIntent().getIntExtra("go_to_tab", 0);

        switch (goToTabKey) {
            case 0:
                break;
            case 1:
                ActivityTracker.isPurchaseEnabled();
                break;
            case 2:
                ActivityTracker.isShareCreditEnabled();
                break;
        }

        // The matching unregister is in onDestroy.
        registerUpdateReceiver();
        setupViews();

        // Tabs are added before the pager exists because onPageSelected looks tabs up by position;
        // both use the same order 0..3.
        setupTabs();

        setupViewPager();

        setupRedeemButton();

        // Removes any listener already attached so this activity is the only tab listener. It is
        // attached after the tabs exist, so the automatic selection of the first added tab does
        // not reach onTabSelected.
        tabLayout.clearOnTabSelectedListeners();

        tabLayout.addOnTabSelectedListener(this);

        // When this changes the page, onPageSelected selects the matching tab, which then runs
        // onTabSelected for the button visibility and analytics.
        viewPager.setCurrentItem(goToTabKey, true);

        // Starts the carrier check last; its answer arrives later through onStatus and needs the
        // preferences loaded above.
        loadProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLogger.info("onResume: tabLayout.getSelectedTabPosition(): " + tabLayout.getSelectedTabPosition());
        // Re-applies the send button visibility whenever the screen returns. It depends only on
        // the selected tab and is shown for index 2.
        setPurchaseSendVisibility(tabLayout.getSelectedTabPosition());
    }

    private void loadProfile() {
        // The activity is the callback, so results arrive in onStatus and onStatusMessage. The new
        // Handler binds to the looper of the thread running onCreate, the main thread.
        SingtelClient carrierCheckClient = new SingtelClient(this, new Handler(), userName, userPassword, this);

        carrierCheckClient.checkSingtel();
    }

    private void setupRedeemButton() {
        redeemButton = findViewById(R.id.btn_redeem);
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRedeemDialog();

            }
        });
    }

    private void requestRedeem(String code) {
        // With no connectivity an error dialog is shown and nothing is sent.
        if (!NumberFormatter.isNetworkAvailable(MyProfileActivity.this)) {
            showErrorDialog(getString(R.string.limited_connectivity_title), getString(R.string.error_title_no_internet));
            return;
        }

        // The transaction id joins the nanosecond clock and a value from
        // NumberFormatter.nextRandom as text; e.g. 123456789 and 42 give "12345678942".
        long id = System.nanoTime();
        String transactionId = "" + id + NumberFormatter.nextRandom();
        CardRecharger cardRecharger = new CardRecharger(MyProfileActivity.this, ApiEndpoints.addFundUrl,
                userName, userPassword, code, transactionId);

        // The activity is passed in, and the recharge runs from here; its outcome is not returned
        // to this method.
        cardRecharger.startRecharge();
    }

    private void showErrorDialog(String title, String msg) {
        DialogProvider.DialogBuilder alertBuilder = DialogProvider.createBuilder(this);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(msg);
        alertBuilder.setType(DialogProvider.DialogType.ERROR);
        alertBuilder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses through the field, which by click time holds the dialog built below.
                dialog.dismiss();
            }
        });
        dialog = alertBuilder.build();
        // build() may yield null; then nothing is shown and the field stays null.
        if (dialog != null) {
            dialog.show();
        }
    }

    private void setupViewPager() {
        viewPager = findViewById(R.id.viewPager);
        pagerAdapter = new FragmentAdapter(getSupportFragmentManager());
        // Page order must match setupTabs and the fixed indices used across this class: 0
        // packages, 1 purchase, 2 share credit, 3 history. Casts such as (ShareCreditFragment)
        // getItem(2) rely on it.
        pagerAdapter.addFragment(new PurchasedPackagesFragment());
        ActivityTracker.isPurchaseEnabled();
        pagerAdapter.addFragment(new PurchaseFragment());
        ActivityTracker.isShareCreditEnabled();
        pagerAdapter.addFragment(new ShareCreditFragment());
        pagerAdapter.addFragment(new HistoryFragment());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // The limit is count minus one (3 for four pages), so every page stays loaded and keeps
        // its state while another tab is shown.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
    }

    private void setupTabs() {
        tabLayout = findViewById(R.id.tabLayout);
        // Same order as the pages in setupViewPager, so a tab position is also a page index.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.my_account));
        ActivityTracker.isPurchaseEnabled();
        tabLayout.addTab(tabLayout.newTab().setText(R.string.purchase));
        ActivityTracker.isShareCreditEnabled();
        tabLayout.addTab(tabLayout.newTab().setText(R.string.share_credits));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.history_title));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    // page changed: select the matching tab
    @Override
    public void onPageSelected(int position) {
        // getTabAt gives null for a position with no tab; then neither selectedTab nor the tab
        // selection changes.
        if (tabLayout.getTabAt(position) != null) {
            selectedTab = position;
            // Selecting the tab runs onTabSelected, which calls setCurrentItem with this same
            // position.
            tabLayout.getTabAt(position).select();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    // tab selected: show the matching page and controls
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Set here as well as in onPageSelected, because a tap on a tab reaches only this listener
        // first.
        selectedTab = tab.getPosition();

        // Moves the pager when the user taps a tab.
        viewPager.setCurrentItem(tab.getPosition());

        setPurchaseSendVisibility(tab.getPosition());
        // The redeem button is shown only on tab 0.
        setRedeemVisibility(tab.getPosition());

        sendTabAnalytics(tab.getPosition());

        ActivityTracker.isShareCreditEnabled();
        ActivityTracker.isPurchaseEnabled();

        // Tab 2 recomputes the share-credit views so they match the current balance each time it
        // is shown.
        if (tab.getPosition() == 2) {
            ((ShareCreditFragment) pagerAdapter.getItem(2)).updateViewsForBalance();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Logs one named event for each tab index 0..3 unless tracking is disabled in the session; any
     * other index logs nothing.
     */
    private void sendTabAnalytics(int tabNumber) {
        switch (tabNumber) {
            case 0:
                if (!UserSession.isTrackingDisabled())
                    NumberFormatter.trackEvent(this, getString(R.string.apsalar_event_my_account));
                break;
            case 1:
                if (!UserSession.isTrackingDisabled())
                    NumberFormatter.trackEvent(this, getString(R.string.apsalar_event_purchase));
                break;
            case 2:
                if (!UserSession.isTrackingDisabled())
                    NumberFormatter.trackEvent(this, getString(R.string.apsalar_event_share_credit));
                break;
            case 3:
                if (!UserSession.isTrackingDisabled())
                    NumberFormatter.trackEvent(this, getString(R.string.apsalar_event_history));
                break;
        }
    }

    public void onRequestStarted() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops updateReceiver from touching this activity's views once it is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    private void setRedeemVisibility(int position) {
        // Uses GONE rather than INVISIBLE, so the button takes no space on tabs 1..3.
        if (position == 0)
            redeemButton.setVisibility(View.VISIBLE);
        else
            redeemButton.setVisibility(View.GONE);
    }

    private void setupViews() {
        homeUp = (ImageView) findViewById(R.id.ivHomeUp);
        profilePicture = (ImageView) findViewById(R.id.ivProfilePicture);
        bulbImage = (ImageView) findViewById(R.id.ivBulb);
        accountBalance = (TextView) findViewById(R.id.tvAccountBalance);
        accountBalanceTv = findViewById(R.id.tvAccountBalanceTV);

        ActivityTracker.isBalanceEnabled();

        // Both balance views start visible; setAccountBalance below hides the amount again when no
        // balance is known.
        accountBalance.setVisibility(View.VISIBLE);
        accountBalanceTv.setVisibility(View.VISIBLE);

        homeUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePicker();
            }
        });


        // Seeds the header from the values SIPProvider holds at this moment; later changes arrive
        // through updateReceiver.
        setAccountBalance(SIPProvider.balance);
        setRegistrationImage(SIPProvider.registered);
        loadProfilePicture();
    }  //setupViews


    private void setAccountBalance(String balance) {
        // Null or empty hides the amount; otherwise it gets a dollar prefix, e.g. "12.50" is shown
        // as "$12.50".
        if (balance != null && balance.length() > 0) {
            ActivityTracker.isBalanceEnabled();
            accountBalance.setVisibility(View.VISIBLE);
            accountBalance.setText(String.format("$%s", balance));
        } else {
            accountBalance.setVisibility(View.GONE);
        }
    }
    private void setRegistrationImage(boolean registered) {
        // If the layout has no bulb view, nothing is changed.
        if (bulbImage != null) {
            if (registered) {
                bulbImage.setImageResource(R.drawable.active);
            } else {
                bulbImage.setImageResource(R.drawable.deactive);
            }
        }
    }

    private void showImagePicker() {
        androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertBuilder.setTitle("Choose method");
        ArrayList<String> items = new ArrayList<String>();
        items.add("Take new photo");
        items.add("Select from gallery");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
        alertBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Positions follow the list above: 0 for the camera, 1 for the gallery. Each first
                // makes sure its permissions are granted.
                switch (which) {
                    case 0:
                        requestCameraPermission();
                        break;
                    case 1:
                        requestGalleryPermission();
                        break;
                }
            }
        });

        alertBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closes the chooser without starting either path.
                dialog.dismiss();
            }
        });

        androidx.appcompat.app.AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    private void loadProfilePicture() {
        File imageFile = ProfilePictureManager.getProfilePictureFile(this, null);

        // Decodes the saved picture scaled to the ImageView's current size. On a null bitmap the
        // view keeps its current image.
        Bitmap directBitmap = ProfilePictureManager.decodeSampledFile(imageFile.getAbsolutePath(), profilePicture.getWidth(), profilePicture.getHeight());

        if (directBitmap != null) {
            profilePicture.setImageBitmap(directBitmap);
        }
    }

    private void requestCameraPermission() {
        // Runtime permissions exist from API 23 (M). Below that, or when nothing is missing, the
        // camera opens at once. Request code 4 routes the answer to onRequestPermissionsResult,
        // which opens the camera when everything was granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionHelper.getUngrantedCameraStoragePermissions(this).length > 0) {
            AppLogger.info("Required permissions not granted. Requesting permissions.");
            ActivityCompat.requestPermissions(this, PermissionHelper.getUngrantedCameraStoragePermissions(this), 4);
        } else {
            launchCamera();
        }
    }

    private void launchCamera() {
        // Stored in a field because onActivityResult (code 50) reads the capture from this URI
        // rather than from the returned intent.
        cameraImageUri = CameraUtils.getMediaUri(CameraUtils.MediaFileType.IMAGE, this);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With no app able to capture an image, only a log line is written and no result will
        // arrive.
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            startActivityForResult(cameraIntent, 50);
        } else {
            DebugLog.log("No default camera found");
        }
    }

    private void requestGalleryPermission() {
        // Same pattern as the camera path, with storage permissions only and request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionHelper.getUngrantedStoragePermissions(this).length > 0) {
            AppLogger.info("Required permissions not granted. Requesting permissions.");
            ActivityCompat.requestPermissions(this, PermissionHelper.getUngrantedStoragePermissions(this), 1);
        } else {
            openGallery();
        }
    }

    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 52);
    }

    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // The registration key is checked first; the balance key is read only when the
            // registration key is absent, so an intent carrying both updates only the bulb.
            if (extras != null && extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                boolean registered = extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
                setRegistrationImage(registered);
            } else if (extras != null && extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                String balance = extras.getString("com.elvalio.itelmobiledialer.message.update_balance");
                // An empty or missing balance is ignored rather than hiding the amount, and only a
                // real balance refreshes the share-credit page.
                if (!TextUtils.isEmpty(balance)) {
                    setAccountBalance(balance);
                    refreshShareCreditTab();
                }
            }
        }
    };

    private void registerUpdateReceiver() {
        // Listens on two actions. The receiver reads only the extras, so either action can carry
        // either update.
        IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
        filter.addAction("com.elvalio.dialer.dialpad_intent_filter");

        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
    }

    /**
     * Returns true once the crop activity has been started; its result comes back under
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE. False means starting failed and an alert was
     * shown, so callers display the uncropped image directly.
     */
    private boolean cropImage(Uri uriCrop) {
        boolean cropStatus = false;
        try {

            Uri outputFileUri;
            try {
                outputFileUri = Uri.fromFile(NumberFormatter.createImageFile());
            } catch (IOException ex) {
                AppLogger.error("Exception creating Image File in performCrop - " + ex);
                AppLogger.logException(ex);
                // A failed file creation does not stop the crop; the output URI is simply set to
                // null.
                outputFileUri = null;
            }

            // Square output: the 1:1 ratio is fixed and the result is saved as JPEG.
            CropImage.activity(uriCrop)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setOutputUri(outputFileUri)
                    .setFixAspectRatio(true)
                    .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setAspectRatio(1, 1)
                    .start(this);

            cropStatus = true;
        }

        catch (Exception ex) {
            AppLogger.logException(ex);

            showAlertDialog(getString(R.string.error_image_cropping_not_supported));
        }
        return cropStatus; //true crop ok
    }

    private void setCroppedImage(Uri uri) {
        try {
            UserSession.getUserName();
            UserSession.getPassword();

            // Final so the nested listeners can reach it after displayImageFromUri finishes.
            final ProfilePictureManager manager = new ProfilePictureManager(this);
            // Order inside the chain: the image is displayed, then the change is broadcast, then
            // the picture is fetched and reloaded from the saved file.
            ProfilePictureManager.displayImageFromUri(profilePicture, uri, new ProfilePictureManager.OnDoneListener() {
                @Override
                public void onDone() {
                    // Runs after the image has been displayed. It announces the change, fetches the
                    // new picture into the saved file and reloads it from there.
                    broadcastProfilePictureChanged();
                    manager.fetchProfilePicture(null, new ProfilePictureManager.OnCompleteListener() {
                        @Override
                        public void onComplete() {
                            loadProfilePicture();
                        }
                    });
                }
            });
        } catch (Exception ex) {
            // Any failure in the chain setup is only logged, and the picture shown stays as it
            // was.
            AppLogger.logException(ex);
        }
    }

    private void broadcastProfilePictureChanged() {
        // Sent on the dashboard action that updateReceiver also hears. It ignores this intent
        // because it carries neither the registration key nor the balance key.
        Intent i = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        i.putExtra("TYPE_SOMEONE_HAS_CHANGED_PROFILE_PICTURE", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.debug("Request Code: " + requestCode + " Result Code: " + resultCode);

        // Code 50 is the capture started by launchCamera.
        if (requestCode == 50) {
            if (resultCode == RESULT_OK) {

                if (cameraImageUri != null) {
                    imageUri = cameraImageUri;

                    // When cropping starts, the crop result handles display and cleanup later.
                    // Otherwise the uncropped photo is shown now and the capture is deleted
                    // through the content resolver.
                    if (cropImage(imageUri))
                        AppLogger.debug("Crop supported");
                    else {
                        setCroppedImage(imageUri);

                        deleteUri(this, cameraImageUri);
                    }

                } else {
                    DebugLog.log(getString(R.string.error_no_image_selected));
                }

            }
        } else if (requestCode == 52) {
            // Code 52 is the gallery pick; the chosen image's URI is data.getData().
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {

                Uri uri = data.getData();

                if (uri != null) {
                    imageUri = uri;

                    // Unlike the camera path, a failed crop start here shows the pick without
                    // deleting anything.
                    if (cropImage(imageUri))
                        AppLogger.debug("Crop supported");
                    else {
                        setCroppedImage(imageUri);
                    }

                } else {
                    DebugLog.log(getString(R.string.error_no_image_selected));
                }

            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // result of the crop activity
            try {
                // Reads the crop library's result from the returned intent; exceptions anywhere in
                // this branch are logged and skipped.
                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                if (resultCode == RESULT_OK) {

                    // On success the cropped file's URI replaces imageUri and is displayed.
                    imageUri = result.getUri();

                    if (imageUri != null) {
                        setCroppedImage(imageUri);

                    }

                    else {
                        showAlertDialog(getString(R.string.error_image_cropping_failed));

                        AppLogger.debug("Cropped uri  null ");
                    }

                } else if (resultCode == RESULT_CANCELED) {
                    //cancel
                    AppLogger.debug("Cropping was canceled ");
                    Toast.makeText(this, R.string.error_no_image_selected, Toast.LENGTH_SHORT).show();
                }
                // After a successful crop the cropped output is deleted through the content
                // resolver. Any pending camera capture is deleted and cleared whatever the result
                // was.
                if (resultCode == RESULT_OK)
                    deleteUri(this, imageUri);
                if (cameraImageUri != null) {
                    deleteUri(this, cameraImageUri);
                    cameraImageUri = null;
                }

            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
        }

        else if (requestCode == 1) {
            // Results with code 1 are handed to the purchase page (index 1), which handles its own
            // payment result.
            PurchaseFragment i = (PurchaseFragment) pagerAdapter.getItem(1);
            i.onPaymentResult(requestCode, resultCode, data);
            return;
        }

        else {
            // Any other request code is left to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStatusMessage(int type, String msg) {
    }

    @Override
    public void onStatus(int status) {
        // Status from the carrier check: 4 and 5 are only logged, 61 saves true and 71 saves false
        // in the preferences, and any other status is ignored.
        switch (status) {
            case 4:
                AppLogger.debug("Socket Timed Out");
                break;
            case 5:
                AppLogger.debug("Second Request Failed");
                break;
            case 61:
                AppLogger.debug("user: A Northwind User");
                saveCarrierUser(true);
                break;
            case 71:
                AppLogger.debug("user: Not a Northwind User");
                saveCarrierUser(false);

                break;
        }
    }

    private void saveCarrierUser(boolean result) {
        // commit() writes the flag synchronously on the calling thread instead of in the
        // background.
        preferences.edit().putBoolean("is_singtel_user", result).commit();
    }

    private static boolean deleteUri(Context context, Uri uri) {
        int rows = 0;

        ContentResolver contentResolver = null;

        try {
            contentResolver = context.getContentResolver();
            // Deletes with no selection. Any exception is logged and counts as 0 rows, so the
            // result is true only when at least one row was removed.
            rows = contentResolver.delete(uri, null, null);

        }

        catch (Exception ex) {
            AppLogger.logException(ex);
        }

        if (rows > 0)
            return true;
        else
            return false;
    }

    /**
     * Runs on each non-empty balance broadcast so the share-credit page (index 2) recomputes its
     * views against the new balance.
     */
    private void refreshShareCreditTab() {
        ActivityTracker.isShareCreditEnabled();
        ActivityTracker.isPurchaseEnabled();

        ((ShareCreditFragment) pagerAdapter.getItem(2)).updateViewsForBalance();
    }

    private void showAlertDialog(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setMessage(message);

        // A null listener still closes the dialog when OK is pressed.
        alertDialog.setNeutralButton(android.R.string.ok, null);

        AppLogger.debug("Showing alert dialog: " + message);

        alertDialog.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 4 answers the camera request and code 1 the gallery request. When every permission
        // is granted, the action the user chose is started; otherwise a dialog points to app
        // settings.
        if (requestCode == 4) {
            AppLogger.info("Received response for required permissions request.");
            if (PermissionHelper.allGranted(grantResults)) {
                AppLogger.info("All required permissions have been granted, starting DialerService.");
                launchCamera();
            } else {
                AppLogger.info("Permissions were NOT granted. Showing exit dialog");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    showPermissionDeniedDialog();
            }
        }

        else if (requestCode == 1) {
            AppLogger.info("Received response for required permissions request.");
            if (PermissionHelper.allGranted(grantResults)) {
                AppLogger.info("All required permissions have been granted, starting DialerService.");
                openGallery();
            } else {
                AppLogger.info("Permissions were NOT granted. Showing exit dialog");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    showPermissionDeniedDialog();
            }
        }

        else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void showPermissionDeniedDialog() {
        try {
            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setMessage("You did not grant required permissions. You can grant them from application settings.");
            builder.setNegativeButton("Cancel", null);
            builder.setPositiveButton("App settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                    // NEW_TASK opens the system's details page for this package in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            // Not cancelable, so the user must pick Cancel or App settings.
            builder.setCancelable(false);
            builder.create().show();
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }

    }

    /**
     * The public reload hooks below each refresh fixed page indices, so they rely on the page
     * order set in setupViewPager.
     */
    public final void reloadPurchaseTab() {
        ActivityTracker.isPurchaseEnabled();
        ((PurchaseFragment) pagerAdapter.getItem(1)).refreshList();
    }

    /**
     * Reloads the packages page (0) and switches the history page (3) to its payment list.
     */
    public final void reloadPurchasedAndRecharge() {
        AppLogger.warn("reloadPurchasedPackagesAndRechargeHistory");
        ((PurchasedPackagesFragment) pagerAdapter.getItem(0)).reload();
        ActivityTracker.isShareCreditEnabled();
        ActivityTracker.isPurchaseEnabled();

        ((HistoryFragment) pagerAdapter.getItem(3)).selectPaymentTab();
    }

    /**
     * Reloads the packages page (0) and switches the history page (3) to its share list.
     */
    public final void reloadPurchasedAndShare() {
        AppLogger.warn("reloadPurchasedPackagesAndShareHistory");
        ((PurchasedPackagesFragment) pagerAdapter.getItem(0)).reload();
        ActivityTracker.isShareCreditEnabled();
        ActivityTracker.isPurchaseEnabled();

        ((HistoryFragment) pagerAdapter.getItem(3)).selectShareTab();
    }

    /**
     * Clears the share-credit form on page 2.
     */
    public final void reloadShareCredit() {
        ActivityTracker.isShareCreditEnabled();
        ActivityTracker.isPurchaseEnabled();
        ((ShareCreditFragment) pagerAdapter.getItem(2)).resetForm();
    }

    /**
     * The send button belongs to the activity layout, not to a page. It is shown only while the
     * share-credit tab (index 2) is selected.
     */
    private void setPurchaseSendVisibility(int position) {
        ActivityTracker.isShareCreditEnabled();
        ActivityTracker.isPurchaseEnabled();

        if (position == 2)
            findViewById(R.id.buttonPurchaseSend).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.buttonPurchaseSend).setVisibility(View.GONE);
    }

    /**
     * Accepts exactly 12 characters. A shorter code shows a toast and a longer one an error
     * dialog, and in both cases the dialog stays open. A 12-character code is stored in
     * redeemCode, sent through requestRedeem, and the dialog closes.
     */
    public void showRedeemDialog() {
        RedeemDialog redeemDialog = new RedeemDialog(this);
        redeemDialog.reset();
        redeemDialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (redeemDialog.codeField.getText().length()< 12 ){
                    Toast.makeText(MyProfileActivity.this, getString(R.string.redeem_code_invalid_please_enter_twelve_digit), Toast.LENGTH_LONG).show();
                }
                else if (redeemDialog.codeField.getText().length()> 12){
                    showErrorDialog(getString(R.string.error), getString(R.string.redeem_code_invalid_please_enter_twelve_digit));
                }
                else {
                    redeemCode = redeemDialog.codeField.getText().toString();
                    requestRedeem(redeemDialog.codeField.getText().toString());
                    redeemDialog.dismiss();
                }

            }
        });
        redeemDialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redeemDialog.dismiss();
            }
        });
        redeemDialog.show();
    }

    /**
     * Same as showRedeemDialog with a message shown in the dialog. Here a code shorter than 12
     * characters gets no feedback, and the dialog simply stays open.
     */
    public void showRedeemDialogWithMessage(String message) {

        RedeemDialog redeemDialog = new RedeemDialog(this);
        redeemDialog.reset();
        redeemDialog.setMessage(message);
        redeemDialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (redeemDialog.codeField.getText().length()< 12 ){

                }
                else if (redeemDialog.codeField.getText().length()> 12){
                    showErrorDialog(getString(R.string.error), getString(R.string.redeem_code_invalid_please_enter_twelve_digit));
                }
                else {
                    redeemCode = redeemDialog.codeField.getText().toString();
                    requestRedeem(redeemDialog.codeField.getText().toString());
                    redeemDialog.dismiss();
                }

            }
        });
        redeemDialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                redeemDialog.dismiss();
            }
        });
        redeemDialog.show();

    }

}
