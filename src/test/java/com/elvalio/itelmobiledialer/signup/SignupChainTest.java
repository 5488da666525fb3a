/*
 * Walks the signup screens in order, building each activity from the exact intent the previous
 * screen started, then checks where the typed operator code, username and password were saved.
 */
package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.data.AppPreferences;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Get started, the terms (accepted), the operator code screen, then the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class SignupChainTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Removes the next started activity from Robolectric's queue, fails unless it is the expected
     * class, and returns the intent so the next screen can be built from it.
     */
    private Intent next(Class<?> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void getStartedAcceptTermsEnterOperatorAndUserOpensTheDashboard() {
        // Robolectric's bindService returns the binder registered here. Screens that bind
        // DialerService then get a binder from a service instance that was built but never
        // created.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DialerService.class),
                Robolectric.buildService(DialerService.class).get().onBind(null));
        // The null stands for the tapped view.
        Robolectric.buildActivity(SplashScreenActivity.class).setup().get().signup(null);
        TermsAndConditionsEulaPrivacyPolicyActivity terms = Robolectric.buildActivity(
                TermsAndConditionsEulaPrivacyPolicyActivity.class, next(TermsAndConditionsEulaPrivacyPolicyActivity.class)).setup().get();
        // The terms screen starts on the privacy policy; tvNext moves it to the terms of service,
        // and accepting starts OpenOPCodeActivity.
        assertEquals(TermsAndConditionsEulaPrivacyPolicyActivity.Type.PRIVACY_POLICY, terms.currentType);
        terms.findViewById(R.id.tvNext).performClick();
        assertEquals(TermsAndConditionsEulaPrivacyPolicyActivity.Type.TERMS_AND_SERVICE, terms.currentType);
        terms.findViewById(R.id.accept_button).performClick();

        OpenOPCodeActivity opCode = Robolectric.buildActivity(OpenOPCodeActivity.class, next(OpenOPCodeActivity.class)).setup().get();
        ((EditText) opCode.findViewById(R.id.opcode)).setText("7001");
        ((EditText) opCode.findViewById(R.id.username)).setText("8801711000002");
        ((EditText) opCode.findViewById(R.id.password)).setText("5678");
        // Submits the form the way the OK button would, with a null view.
        opCode.onOk(null);
        assertEquals("8801711000002", UserSession.getUsername());
        assertEquals("5678", UserSession.getPassword());
        // The empty default means a missing "op_code" or "phone" key fails the assertion instead
        // of throwing.
        assertEquals("7001", AppPreferences.getString("op_code", ""));
        assertEquals("8801711000002", AppPreferences.getString("phone", ""));
        next(DashboardActivity.class);
    }
}
