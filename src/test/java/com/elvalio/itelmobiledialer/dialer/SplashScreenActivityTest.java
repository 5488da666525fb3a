/*
 * Follows the splash screen's start-up path with the clock advanced by hand. With a stored user,
 * the splash first opens the permissions screen. Once permissions are granted, its result, OK or
 * cancelled, leads to the contact and dialer services starting, the dashboard opening and the
 * splash finishing. Without a user it starts nothing and shows the get-started block. A
 * native-graphics test checks that the app name's text colour stands apart from every pixel drawn
 * beneath it.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.widget.TextView;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;
import com.elvalio.itelmobiledialer.service.ContactManagerService;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The service helper binds the dialer service; the host hands it the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DialerService.class),
                Robolectric.buildService(DialerService.class).get().onBind(null));
    }

    private static void idle(long seconds) {
        // Advances the main looper's clock, so timed splash delays run without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void asksForPermissionsThenStartsTheServicesAndTheStoredUsersDashboard() {
        UserSession.setUsername("8801711000001");
        UserSession.setPassword("1234");
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idle(2);
        Intent permissions = shadowOf(app).getNextStartedActivity();
        assertEquals(StartupPermissionsActivity.class.getName(), permissions.getComponent().getClassName());

        // Grants exactly what the splash still lacks, so the result that follows finds nothing
        // missing.
        shadowOf(app).grantPermissions(PermissionHelper.getUngrantedStartupPermissions(splash));
        shadowOf(splash).receiveResult(permissions, Activity.RESULT_OK, null);
        idle(4);
        Set<String> services = new HashSet<>();
        // Started services are drained into a set because only their presence is checked, not
        // their order.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(service.getComponent().getClassName());
        }
        assertTrue(services.contains(ContactManagerService.class.getName()));
        assertTrue(services.contains(DialerService.class.getName()));
        assertEquals(DashboardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void leavingThePermissionScreenByBackAfterGrantingStillOpensTheDashboard() {
        UserSession.setUsername("8801711000001");
        UserSession.setPassword("1234");
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idle(2);
        Intent permissions = shadowOf(app).getNextStartedActivity();
        shadowOf(app).grantPermissions(PermissionHelper.getUngrantedStartupPermissions(splash));
        // A cancelled result with the permissions already granted must lead to the same dashboard.
        shadowOf(splash).receiveResult(permissions, Activity.RESULT_CANCELED, null);
        idle(4);
        assertEquals(DashboardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAStoredUserTheSplashStaysOnGetStarted() {
        // Granting up front rules out the permissions screen, so the only thing missing is a
        // stored user.
        shadowOf(app).grantPermissions(PermissionHelper.getUngrantedStartupPermissions(app));
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idle(5);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.getStartedHolder).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theAppsNameStandsOnScreenInAColourApartFromWhatIsDrawnUnderIt() {
        shadowOf(app).grantPermissions(PermissionHelper.getUngrantedStartupPermissions(app));
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idle(5);
        TextView name = splash.findViewById(R.id.tvThereIsNo);
        assertEquals(splash.getString(R.string.app_name), name.getText().toString());
        View root = splash.getWindow().getDecorView();
        Bitmap under = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Hiding the name before drawing captures only what lies under it.
        name.setVisibility(View.INVISIBLE);
        root.draw(new Canvas(under));
        int[] at = new int[2];
        name.getLocationInWindow(at);
        Layout text = name.getLayout();
        // Text bounds in window coordinates: the view's position, plus its total padding, plus the
        // line's offset within the layout.
        int left = at[0] + name.getTotalPaddingLeft() + (int) text.getLineLeft(0);
        int right = at[0] + name.getTotalPaddingLeft() + (int) text.getLineRight(0);
        int top = at[1] + name.getTotalPaddingTop();
        assertTrue(left >= 0 && right <= root.getWidth());
        int colour = name.getCurrentTextColor();
        for (int x = left; x < right; x++) {
            for (int y = top; y < top + text.getHeight(); y++) {
                int pixel = under.getPixel(x, y);
                // The summed per-channel distance must exceed 128 at every pixel. White text over
                // grey 200 gives 3 × 55 = 165 and passes; over grey 220 it gives 105 and fails.
                assertTrue(Math.abs(Color.red(pixel) - Color.red(colour)) + Math.abs(Color.green(pixel) - Color.green(colour))
                        + Math.abs(Color.blue(pixel) - Color.blue(colour)) > 128);
            }
        }
    }
}
