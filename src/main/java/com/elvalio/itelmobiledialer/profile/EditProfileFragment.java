/*
 * Lets the user edit a profile (full name, date of birth, email, nationality and picture), seeded
 * from SharedPreferences and then from data fetched over ProfilePictureManager. On creation the
 * fields are filled from preferences with a one-entry placeholder nationality list. A country list
 * is then loaded, and only after it arrives is the server profile fetched and matched against it.
 * Saving validates the fields and compares them with the stored values to choose between uploading
 * info, the picture or both. A local broadcast then either writes the edited values back to
 * preferences as the new baseline or restores the fields from them. Picture selection runs a
 * chooser (request 100), then an optional crop (request 1), sharing imageUri, imagePath, tempFile
 * and imageChanged across these callbacks.
 */
package com.elvalio.itelmobiledialer.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.fileutility.FileFilters;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.util.EmailValidator;
import com.elvalio.itelmobiledialer.util.VersionUtils;
import app.logging.AppLogger;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class EditProfileFragment extends Fragment {
    /**
     * Holds the shared instance handed out by getInstance; onDestroy clears it only when it still
     * points at the fragment being destroyed.
     */
    private static Fragment instance = null;

    private ImageView profileImage;

    private EditText fullNameField;
    private EditText dateOfBirthField;
    private EditText emailField;
    private Spinner nationalitySpinner;
    private Button saveButton;
    Dialog dateOfBirthDialog;
    private DatePicker datePicker;

    private SharedPreferences preferences;

    private String userKey;
    private String userToken;

    /**
     * File path of the most recently chosen or cropped picture, passed to the upload calls in
     * saveProfile.
     */
    private String imagePath;
    /**
     * Output location handed to camera apps in pickImage; it is deleted again when the gallery is
     * used or the pick is cancelled.
     */
    private Uri imageUri;
    /**
     * Output file of the crop step, created in startCrop, read as a fallback when the crop result
     * has no URI, and deleted in onDestroy.
     */
    private File tempFile;

    /**
     * Set only when a picked picture decodes and is shown, and reset at the end of a save that
     * passes validation; it decides whether saveProfile uploads a picture.
     */
    private boolean imageChanged;

    /**
     * One fragment instance is kept in a static field and shared, so every caller after the first
     * gets the same object and the same field state until it is destroyed.
     */
    public static Fragment getInstance() {
        // Returns the shared instance, creating it on first use
        if (instance == null) {
            instance = new EditProfileFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);

        // The same preferences file is read by loadProfileFromPrefs and hasInfoChanged and written
        // by the update receiver, so all three share one baseline.
        preferences = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        userKey = UserSession.getUserKey();
        userToken = UserSession.getUserToken();

        profileImage = rootView.findViewById(R.id.profile_image);
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });

        fullNameField = rootView.findViewById(R.id.profile_full_name);
        dateOfBirthField = rootView.findViewById(R.id.profile_date_of_birth);
        dateOfBirthField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateOfBirthPicker();
            }
        });
        emailField = rootView.findViewById(R.id.profile_email_address);
        nationalitySpinner = rootView.findViewById(R.id.profile_nationality);
        // The list must exist before loadProfileFromPrefs runs, because that method clears it and
        // adds the stored nationality as a placeholder entry.
        nationalityNames = new ArrayList<String>();
        loadProfileFromPrefs();
        // The first adapter wraps the placeholder list, so the spinner shows the stored
        // nationality (or the loading text) until countries arrive.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, nationalityNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nationalitySpinner.setAdapter(adapter);
        nationalitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Until the country list is loaded nationalityIds is null, so picking the
                // placeholder entry leaves nationality and nationalityId as read from preferences.
                // Names and ids are parallel lists, so one position selects both.
                if (nationalityIds != null && nationalityNames.size() > 0 && nationalityIds.size() > 0) {
                    nationality = nationalityNames.get(pos);
                    nationalityId = nationalityIds.get(pos);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no need to do anything here for selecting nothing
            }
        });
        saveButton = rootView.findViewById(R.id.save_profile);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        final ProfilePictureManager profilePictureManager = new ProfilePictureManager(getActivity());
        // The callback's countries argument is expected to hold names at index 0 and matching ids
        // at index 1; any exception while handling it is only logged.
        profilePictureManager.fetchCountries(ProfilePictureManager.signupPinCountryUrl, new ProfilePictureManager.OnCountryListListener() {
            @Override
            public void onCountryList(ArrayList<ArrayList<String>> countries) {
                try {
                    // These assignments replace the list references, so the adapter made earlier
                    // still wraps the old placeholder list; a new adapter is therefore built
                    // below.
                    nationalityNames = countries.get(0);
                    nationalityIds = countries.get(1);

                    // With a missing or empty list the placeholder adapter stays, and the server
                    // profile is not fetched at all, since that request is started only further
                    // down.
                    if (nationalityNames == null || nationalityIds == null || nationalityNames.size() <= 0 || nationalityIds.size() <= 0) {
                        return;
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, nationalityNames);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    nationalitySpinner.setAdapter(adapter);

                    // The placeholder loading text is never looked up, since it is not a country
                    // name; an empty nationality is skipped as well.
                    if (nationality.length() > 0 && !nationality.equals(getString(R.string.country_loading))) {
                        for (int i = 0; i < nationalityNames.size(); i++) {
                            if (nationalityNames.get(i).equals(nationality)) {
                                nationalitySpinner.setSelection(i);
                                break;
                            }
                        }
                    }

                    // The profile is fetched only after the country list is in place, so the
                    // returned nationality name can be matched to a spinner position and its id.
                    profilePictureManager.fetchProfileInfo(ProfilePictureManager.profilePictureUrl, userKey, userToken, new ProfilePictureManager.OnProfileInfoListener() {
                        @Override
                        public void onProfileInfo(ProfilePictureManager.ProfileInfo profileInfo) {
                            AppLogger.debug("Received Profile info Name :" + profileInfo.name + "\nDOB :" + profileInfo.dateOfBirth + "\nEmail :" + profileInfo.email + "\nCountryID :" + profileInfo.nationality);
                            // The match is by country name; when none matches, the spinner and the
                            // nationality fields keep their earlier values.
                            if (profileInfo.nationality.length() > 0) {
                                for (int i = 0; i < nationalityNames.size(); i++) {
                                    if (nationalityNames.get(i).equals(profileInfo.nationality)) {
                                        nationalitySpinner.setSelection(i);

                                        if (nationalityIds != null) {
                                            nationality = nationalityNames.get(i);
                                            nationalityId = nationalityIds.get(i);
                                        }
                                        break;
                                    }
                                }
                            }
                            fullNameField.setText(profileInfo.name);
                            // Puts the cursor after the last character of the loaded name.
                            fullNameField.setSelection(fullNameField.getText().length());
                            // The server date is converted for display, for example "19900315"
                            // becomes "15 March 1990"; an unparsable date leaves the field empty.
                            dateOfBirthField.setText(formatDate(profileInfo.dateOfBirth, "yyyyMMdd", "dd MMMM yyyy"));
                            emailField.setText(profileInfo.email);
                        }
                    });
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
            }
        });

        // Posting defers the thumbnail load until after layout, when the ImageView has a measured
        // width and height to size the bitmap with.
        profileImage.post(new Runnable() {
            @Override
            public void run() {
                showProfileImage();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        // Registration in onResume is matched by unregistration in onPause, so the receiver is
        // active only while the fragment is visible and is never registered twice.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(infoUpdateReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        super.onResume();
    }

    @Override
    public void onPause() {
        if (infoUpdateReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(infoUpdateReceiver);
        super.onPause();
    }

    private BroadcastReceiver infoUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastMessage = intent.getStringExtra("com.elvalio.itelmobiledialer.message.update_info_status");

            // Broadcasts are ignored until the views exist and when the message extra is absent.
            if (fullNameField == null || emailField == null || dateOfBirthField == null || nationality == null || nationalityId == null || broadcastMessage == null)
                return;

            AppLogger.debug("Info updated broadcast received");
            // On success the edited values become the stored ones, so a later hasInfoChanged
            // compares against what the server now holds.
            if (broadcastMessage.equals("info_update_success")) {
                String fullName = "";
                String email = "";
                String dateOfBirth = "";

                if (fullNameField.getText().toString().length() > 0)
                    fullName = fullNameField.getText().toString();
                if (emailField.getText().toString().length() > 0)
                    email = emailField.getText().toString();
                if (dateOfBirthField.getText().toString().length() > 0)
                    dateOfBirth = formatDate(dateOfBirthField.getText().toString(), "dd MMMM yyyy", "yyyyMMdd");
                // commit writes synchronously, so the new values can be read back at once.
                preferences.edit()
                        .putString("fullname", fullName)
                        .putString("emailaddress", email)
                        .putString("dateofbirth", dateOfBirth)
                        .putString("nationality", nationality)
                        .putString("nationalityid", nationalityId)
                        .commit();

            } else if (broadcastMessage.equals("info_update_failed")) {
                // On failure the fields and picture revert to the last stored values.
                loadProfileFromPrefs();
                showProfileImage();
            }
        }
    };

    @Override
    public void onDestroy() {
        // Removes the crop output file so it does not outlive the fragment.
        if (tempFile != null)
            tempFile.delete();
        // Clearing the static reference makes the next getInstance build a fresh fragment with
        // fresh fields.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    /**
     * Shows a dialog with a DatePicker that starts at the current field date when it can be
     * parsed, and otherwise at 1 January eighteen years before the current year.
     */
    private void showDateOfBirthPicker() {
        dateOfBirthDialog = new Dialog(getActivity());
        dateOfBirthDialog.setTitle(R.string.date_of_birth);
        dateOfBirthDialog.setContentView(R.layout.date_of_birth_picker);
        dateOfBirthDialog.show();

        datePicker = dateOfBirthDialog.findViewById(R.id.date_of_birth);
        Button dateOfBirthSave = dateOfBirthDialog.findViewById(R.id.date_of_birth_save);
        Date currentDate = new Date();

        if (dateOfBirthField.getText().equals("")){
            // Calendar months are zero-based, so month 0 is January; in year Y the picker opens at
            // 1 January of Y minus 18.
            int year = new GregorianCalendar().get(Calendar.YEAR) - 18;
            datePicker.updateDate(year, 0, 1);
        } else {
            try {
                // The field is parsed in the same English "dd MMMM yyyy" form that the save button
                // writes.
                Date defaultDate = new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH).parse(dateOfBirthField.getText().toString());
                GregorianCalendar gregorianCalendar = new GregorianCalendar();
                gregorianCalendar.setTime(defaultDate);
                int year = gregorianCalendar.get(Calendar.YEAR);
                int month = gregorianCalendar.get(Calendar.MONTH);
                int day = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
                datePicker.updateDate(year, month, day);
            } catch (Exception e){
                // An unparsable field text falls back to the same default as an empty one.
                int year = new GregorianCalendar().get(Calendar.YEAR) - 18;
                datePicker.updateDate(year, 0, 1);
            }
        }

        // A maximum date of now keeps future birth dates out of the picker when the platform
        // supports it.
        if (VersionUtils.supportsMaxDate()) {
            datePicker.setMaxDate(currentDate.getTime());
        }

        dateOfBirthSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The month index selects an English month name, so day 5, month 2, year 1990
                // gives "5 March 1990", which formatDate can parse with "dd MMMM yyyy".
                String date = Integer.toString(datePicker.getDayOfMonth())
                        + " " + (new DateFormatSymbols(Locale.ENGLISH).getMonths())[datePicker.getMonth()]
                        + " " + Integer.toString(datePicker.getYear());

                dateOfBirthField.setText(date);
                dateOfBirthDialog.dismiss();
                // Moves focus on to the email field once a date is chosen.
                emailField.requestFocus();
            }
        });
    }

    /**
     * Reads the fields, converts the date to "yyyyMMdd", validates, and then uploads only what
     * differs from the stored baseline.
     */
    private void saveProfile() {
        final ProfilePictureManager profilePictureManager = new ProfilePictureManager(getActivity());

        String name = "";
        String email = "";
        String dateOfBirth = "";

        if (fullNameField.getText().toString().length() > 0)
            name = fullNameField.getText().toString();
        if (emailField.getText().toString().length() > 0)
            email = emailField.getText().toString();
        if (dateOfBirthField.getText().toString().length() > 0)
            dateOfBirth = formatDate(dateOfBirthField.getText().toString(), "dd MMMM yyyy", "yyyyMMdd");

        // Email is checked before the name, so when both are wrong only the email alert appears.
        if (!EmailValidator.isValidEmail(email)) {
            showAlert(getString(R.string.error_invalid_email));
            return;
        }

        // Names shorter than three characters are rejected, for example "Al".
        if (name.length() < 3) {
            showAlert(getString(R.string.please_enter_your_full_name));
            return;
        }

        AppLogger.debug("Image file changed " + imageChanged);
        // A changed picture with changed info: the info is updated, then the picture uploaded. A
        // changed picture alone is uploaded by displayImage, which shows it once the server takes
        // it. Changed info alone is uploaded without the picture.
        if (imageChanged) {
            if (hasInfoChanged()) {
                profilePictureManager.loadImageFromServer(profileImage, imagePath, name, email, nationalityId, dateOfBirth);
            } else {
                ProfilePictureManager.displayImage(profileImage, imagePath);
            }
        } else if (hasInfoChanged()){
            profilePictureManager.uploadProfileInfo(ProfilePictureManager.profilePictureUrl, userKey, userToken, name, email, nationalityId, dateOfBirth);
        } else {
            showAlert(getString(R.string.no_info_change));
        }

        // This runs only when validation passes; an early return above leaves imageChanged set, so
        // the picked picture is still pending on the next save.
        imageChanged = false;
    }

    /**
     * Shows a one-button message dialog; nothing is shown once the fragment is detached from its
     * activity.
     */
    private void showAlert(String message) {
        if (getActivity() != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(message);
            dialog.setNeutralButton(android.R.string.ok, null);
            AppLogger.debug("Showing alert dialog: " + message);
            dialog.create().show();
        }
    }

    /**
     * Builds a chooser whose main entry is a gallery GET_CONTENT intent, with one explicit intent
     * per installed camera app added as extra choices; the result returns under request code 100.
     */
    private void pickImage() {
        try {
            // This file is the camera's output target; if creating it fails, imageUri keeps
            // whatever value it had before.
            File f = NumberFormatter.createImageFile();
            imageUri = Uri.fromFile(f);
        } catch (IOException e) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Exception creating Image File ");
            sb.append(e);
            AppLogger.error(sb.toString());
            AppLogger.logException(e);
        }

        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<Intent> cameraIntents = new ArrayList<>();
        List<ResolveInfo> listCam = getActivity().getPackageManager().queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            // Each camera intent is bound to one resolved activity and carries the same output
            // URI, so whichever camera is chosen writes to imageUri.
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            cameraIntents.add(intent);
        }

        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
        // EXTRA_INITIAL_INTENTS places the camera intents alongside the gallery choice in the
        // chooser.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        try {
            startActivityForResult(chooserIntent, 100);
        } catch (Exception e) {
            AppLogger.logException(e);
        }
    }

    /**
     * Request 100 handles the chooser result and request 1 handles the crop result; each switch
     * has one case, so at most one block runs per call.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {
            case 100:
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        AppLogger.debug("On activity result");
                        String action;
                        // Camera apps may return no data, so a missing data URI is treated as a
                        // camera result; a URI with no action counts as a gallery pick.
                        boolean isCamera = true;
                        if (data != null && data.getData() != null) {
                            action = data.getAction();
                            if (action == null) {
                                isCamera = false;
                            } else {
                                isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                            }
                        }
                        Uri selectedImageUri;
                        if (isCamera) {
                            selectedImageUri = imageUri;
                        } else {
                            // For a gallery pick the camera output file is unused, so it is
                            // deleted.
                            selectedImageUri = data.getData();
                            if (imageUri != null)
                                deleteFile(FileFilters.getPath(getActivity(), imageUri));
                        }
                        AppLogger.debug("Image uri " + selectedImageUri);
                        if (selectedImageUri != null) {
                            imagePath = FileFilters.getPath(getActivity(), selectedImageUri);
                            // A path that cannot be resolved, or that points to no existing file,
                            // ends in an alert instead of a crop.
                            File file = imagePath != null ? new File(imagePath) : null;
                            if (imagePath != null && file.exists()) {
                                Uri u = Uri.fromFile(file);
                                // startCrop returns false only when no crop activity exists; the
                                // uncropped picture is then shown directly.
                                boolean isCropped = startCrop(u);
                                if (isCropped) {
                                    AppLogger.debug("Crop supported");
                                } else {
                                    showImage(imagePath);
                                }
                            } else {
                                showAlert(getString(R.string.error_file_path_not_resolved));
                            }
                        } else {
                            Toast.makeText(getActivity(), getString(R.string.error_no_image_selected), Toast.LENGTH_SHORT).show();
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        Toast.makeText(getActivity(), getString(R.string.error_no_image_selected), Toast.LENGTH_SHORT).show();
                        // A cancelled pick also discards the prepared camera file.
                        deleteFile(FileFilters.getPath(getActivity(), imageUri));
                    }
                } catch (Exception e) {
                    AppLogger.logException(e);
                }
                break;
        }

        switch (requestCode) {
            case 1:
                try {
                    if (resultCode == Activity.RESULT_OK) {
                        // Some crop apps return a URI; others write only to the EXTRA_OUTPUT file,
                        // which is used when it is non-empty.
                        Uri selectedImage = data != null ? data.getData() : null;
                        if (selectedImage != null) {
                            imagePath = FileFilters.getPath(getActivity(), selectedImage);
                            showImage(imagePath);
                            AppLogger.debug("Cropped uri not null " + selectedImage);
                        } else if (tempFile != null && tempFile.length() > 0) {
                            imagePath = tempFile.getAbsolutePath();
                            showImage(imagePath);
                        } else {
                            showAlert(getString(R.string.error_image_cropping_failed));
                            AppLogger.debug("Cropped uri  null ");
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        AppLogger.debug("Cropping was canceled ");
                        Toast.makeText(getActivity(), R.string.error_no_image_selected, Toast.LENGTH_SHORT).show();
                        // The camera file is removed after a cancelled crop as well.
                        deleteFile(FileFilters.getPath(getActivity(), imageUri));
                    }

                } catch (Exception e) {
                    AppLogger.logException(e);
                }
                break;
        }
    }

    /**
     * Starts a square crop at 500 by 500 pixels that writes into a new tempFile, and returns true
     * once the crop activity has been started.
     */
    private boolean startCrop(final Uri imageUri) {
        boolean cropSupported = false;
        try {
            Uri tempUri = null;
            try {
                File f = NumberFormatter.createImageFile();
                tempUri = Uri.fromFile(f);
                // tempFile is replaced here, and onActivityResult reads it back when the crop
                // result carries no URI.
                tempFile = f;
            } catch (IOException e) {
                final StringBuilder sb = new StringBuilder();
                sb.append("Exception creating Image File in performCrop - ");
                sb.append(e);
                AppLogger.error(sb.toString());
                AppLogger.logException(e);
            }
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(imageUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 500);
            cropIntent.putExtra("outputY", 500);
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
            startActivityForResult(cropIntent, 1);
            cropSupported = true;
        } catch (final ActivityNotFoundException anfe) {
            AppLogger.logException(anfe);
            showAlert(getString(R.string.error_image_cropping_not_supported));
        }
        return cropSupported;
    }

    /**
     * A null path makes the File constructor throw NullPointerException; the callers run inside
     * try blocks that log it.
     */
    private static boolean deleteFile(final String path) {
        final File fdelete = new File(path);
        return fdelete.delete();
    }

    /**
     * Loads the stored own thumbnail sized to the measured ImageView, falling back to the default
     * no-image drawable.
     */
    private void showProfileImage() {
        if (getActivity() != null) {
            AppLogger.debug("Profile ImageView Width " + profileImage.getWidth() + " Height " + profileImage.getHeight());
            Bitmap bitmap = ProfilePictureManager.getOwnThumbnail(getActivity(), profileImage.getWidth(), profileImage.getHeight());
            if (bitmap != null) {
                profileImage.setImageBitmap(bitmap);
            } else {
                profileImage.setImageResource(R.drawable.pic_phonebook_no_image);
            }
        } else {
            AppLogger.debug("getActivity null showImage EditProfile Frag");
        }
    }

    /**
     * imageChanged is set only when decoding succeeds, so a picture that cannot be read never
     * triggers an upload.
     */
    private void showImage(String filePath) {
        Bitmap bitmap = ProfilePictureManager.decodeSampledFile(filePath, profileImage.getHeight(), profileImage.getWidth());
        if (bitmap != null) {
            profileImage.setImageBitmap(bitmap);
            imageChanged = true;
        }
        AppLogger.debug("Image file changed " + imageChanged);
    }

    /**
     * Converts dateString from one English SimpleDateFormat pattern to another; a null input or a
     * parse failure yields an empty string, and the failure is logged.
     */
    private static String formatDate(String dateString, String actualFormat, String desiredFormat) {
        String formattedDate = "";
        if (dateString == null) {
            return "";
        }
        try {
            DateFormat actual = new SimpleDateFormat(actualFormat, Locale.ENGLISH);
            formattedDate = new SimpleDateFormat(desiredFormat, Locale.ENGLISH)
                    .format(actual.parse(dateString));
            AppLogger.debug("Formatted Date " + formattedDate);
        } catch (ParseException e) {
            AppLogger.logException(e);
        }
        return formattedDate;
    }

    /**
     * Fills the fields from preferences, converting the stored "yyyyMMdd" date for display. With
     * no stored nationality it uses the loading text as a placeholder.
     */
    private void loadProfileFromPrefs() {
        String fullName = preferences.getString("fullname", "");
        String dateOfBirth = preferences.getString("dateofbirth", "");
        String email = preferences.getString("emailaddress", "");
        nationality = preferences.getString("nationality", getString(R.string.country_loading));
        nationalityId = preferences.getString("nationalityid", "");
        if (dateOfBirth.length() > 0)
            dateOfBirth = formatDate(dateOfBirth, "yyyyMMdd", "dd MMMM yyyy");

        fullNameField.setText(fullName);
        fullNameField.setSelection(fullNameField.getText().length());
        dateOfBirthField.setText(dateOfBirth);
        emailField.setText(email);

        // Before the country list loads, nationalityIds is null, so the list is reduced to the
        // single stored nationality for the spinner to show.
        if (nationalityIds == null || nationalityNames.isEmpty()) {
            nationalityNames.clear();
            nationalityNames.add(nationality);
        } else {
            // With a loaded list, the stored nationality is selected when present; an unknown name
            // leaves the selection unchanged.
            int index = nationalityNames.indexOf(nationality);
            if (index >= 0)
                nationalitySpinner.setSelection(index);
        }
    }

    /**
     * nationalityNames and nationalityIds are parallel lists, where index i of each describes the
     * same country.
     */
    private ArrayList<String> nationalityNames;
    /**
     * Selected nationality name and id; they start from preferences and change when the spinner
     * selects an entry of a loaded list.
     */
    private String nationality = "";
    private ArrayList<String> nationalityIds;
    private String nationalityId = "";

    /**
     * Compares the current fields and nationality with the stored values, converting the displayed
     * date first. For example, stored "19900315" and field "15 March 1990" count as unchanged.
     */
    private boolean hasInfoChanged() {
        String currentName = preferences.getString("fullname", "");
        String currentDateOfBirth = preferences.getString("dateofbirth", "");
        String currentEmail = preferences.getString("emailaddress", "");
        String currentNationality = preferences.getString("nationality", getString(R.string.country_loading));
        String currentNationalityId = preferences.getString("nationalityid", "");
        String name = "";
        String dateOfBirth = "";
        String email = "";

        if (fullNameField.getText().toString().length() > 0)
            name = fullNameField.getText().toString();

        if (dateOfBirthField.getText().toString().length() > 0)
            dateOfBirth = dateOfBirthField.getText().toString();

        if (emailField.getText().toString().length() > 0)
            email = emailField.getText().toString();

        if (dateOfBirth.length() > 0) {
            dateOfBirth = formatDate(dateOfBirth, "dd MMMM yyyy", "yyyyMMdd");
        } else {
            dateOfBirth = "";
        }

        boolean hasChanged = false;

        // A difference in any one of the five values is enough to count as a change.
        if (!currentName.equals(name) || !currentDateOfBirth.equals(dateOfBirth) ||
                !currentEmail.equals(email) || !currentNationality.equals(nationality) || !currentNationalityId.equals(nationalityId)) {
            hasChanged = true;
        }

        return hasChanged;
    }
}
