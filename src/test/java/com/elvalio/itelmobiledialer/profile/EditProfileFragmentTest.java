/*
 * Opens the profile editor, whose country spinner and saved profile come from the stub server, and
 * exercises saving. The fill helper types a name and an email and presses save, and invalid input
 * is expected to raise a dialog without saving. After a valid save, which is observed through the
 * "fullname" preference, a fresh editor must fetch the same name, nationality and birth date back.
 */
package com.elvalio.itelmobiledialer.profile;

import static com.elvalio.itelmobiledialer.profile.MyProfileActivityTest.await;
import static com.elvalio.itelmobiledialer.profile.MyProfileActivityTest.dialogText;
import static com.elvalio.itelmobiledialer.profile.MyProfileActivityTest.signIn;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.airtel.airteltalk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// Editing the profile: the country list and the profile come from the server and go back to it.
@RunWith(RobolectricTestRunner.class)
public class EditProfileFragmentTest {

    private static EditProfileFragment open() throws Exception {
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        EditProfileFragment fragment = new EditProfileFragment();
        // commitNow attaches the fragment at once so its spinner can be looked up.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        Spinner countries = fragment.getView().findViewById(R.id.profile_nationality);
        // The editor counts as ready only when the server's five countries fill the spinner.
        await(() -> countries.getAdapter().getCount() == 5);
        return fragment;
    }

    private static void fill(EditProfileFragment fragment, String name, String email) {
        ((EditText) fragment.getView().findViewById(R.id.profile_full_name)).setText(name);
        ((EditText) fragment.getView().findViewById(R.id.profile_email_address)).setText(email);
        fragment.getView().findViewById(R.id.save_profile).performClick();
    }

    @Test
    public void aValidProfileIsSavedAndFetchedBackWhileABadEmailOrAShortNameIsRefused() throws Exception {
        signIn("88017", 0);
        EditProfileFragment fragment = open();
        // "alice@example" has no domain suffix and must be refused with the email error.
        fill(fragment, "Alice Example", "alice@example");
        assertEquals(fragment.getString(R.string.error_invalid_email), dialogText(ShadowDialog.getLatestDialog()));
        // A two-letter name is refused even when the email is valid.
        fill(fragment, "Al", "alice@example.com");
        assertEquals(fragment.getString(R.string.please_enter_your_full_name), dialogText(ShadowDialog.getLatestDialog()));

        ((Spinner) fragment.getView().findViewById(R.id.profile_nationality)).setSelection(2);
        ((EditText) fragment.getView().findViewById(R.id.profile_date_of_birth)).setText("15 March 1990");
        fill(fragment, "Alice Example", "alice@example.com");
        // The save is taken as done when the name reaches the "MobileDialer" preferences.
        await(() -> "Alice Example".equals(fragment.getActivity().getSharedPreferences("MobileDialer", 0).getString("fullname", "")));

        EditProfileFragment again = open();
        EditText name = again.getView().findViewById(R.id.profile_full_name);
        await(() -> name.getText().toString().equals("Alice Example"));
        // Index 2 chosen before the save comes back as "Singapore".
        assertEquals("Singapore", ((Spinner) again.getView().findViewById(R.id.profile_nationality)).getSelectedItem());
        assertEquals("15 March 1990", ((EditText) again.getView().findViewById(R.id.profile_date_of_birth)).getText().toString());
    }
}
