/*
 * Drives the dashboard screen under Robolectric, with the dialer service's binder handed to it
 * directly. The state it shows arrives through two paths. One is a database save followed by the
 * data-changed signal; the other is local broadcasts on the dashboard action carrying a balance,
 * the registration state or a tab rebuild. The tests also walk the drawer pages, the dialpad
 * button and key handling, and check that a recreated activity keeps a single recent-calls page. A
 * switch stub offers an update whose dialog must open the download link. Static signalling flags
 * changed by a test are put back at its end.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.airtel.airteltalk.R;
import com.elvalio.itelmobiledialer.data.AppPreferences;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.home.RecentCallsFragment;
import com.elvalio.itelmobiledialer.databaseentry.DialerDatabase;
import com.elvalio.itelmobiledialer.profile.subscription.ServicePackage;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import stubs.server.StubAccounts;
import stubs.server.SwitchStub;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Booleans go in as boolean extras and every other value is cast to a String, so any other
     * value type throws. The looper is drained so the receiver has run before the caller asserts.
     */
    private void broadcast(String key, Object value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        if (value instanceof Boolean) {
            intent.putExtra(key, (Boolean) value);
        } else {
            intent.putExtra(key, (String) value);
        }
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheServicesStateOpensTheDrawersPagesAndTheDialpad() throws Exception {
        // bindService on the app then connects straight to this binder, without a real service
        // start.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DialerService.class),
                Robolectric.buildService(DialerService.class).get().onBind(null));
        UserSession.setUsername("8801711000001");
        UserSession.setPassword("1234");
        // Starting with IM off gives three pages; turning it on later adds the app contacts tab,
        // for four.
        SIPProvider.getStunInfo().IM = false;
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = dashboard.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());

        // Packages saved after a fetch reach the bottom bar through the data-changed signal.
        ServicePackage pack = new ServicePackage();
        pack.setPackageName("Talk 100");
        pack.setPackageType("2");
        pack.setUnUsedMin("100 min");
        Thread.sleep(500);
        DialerDatabase.getInstance(app).saveSubscribedPackages(new ArrayList<>(Collections.singletonList(pack)));
        IntentUtil.sendDataChanged(app);
        TextView packageName = dashboard.findViewById(R.id.package_name_text_view);
        // The package reaches the bar asynchronously, so this polls for up to about three seconds
        // (300 × 10 ms).
        for (int i = 0; i < 300 && !"Talk 100".contentEquals(packageName.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The stored unused-minutes text "100 min" is shown as "100 mins left".
        assertEquals("100 mins left", ((TextView) dashboard.findViewById(R.id.package_min_text_view)).getText().toString());

        broadcast("com.elvalio.itelmobiledialer.message.update_balance", "12.50");
        // The raw "12.50" is shown with a dollar prefix.
        assertEquals("$12.50", ((TextView) dashboard.findViewById(R.id.balance_text_view)).getText().toString());
        broadcast("com.elvalio.itelmobiledialer.message.update_registration_image", true);
        assertEquals(dashboard.getString(R.string.online), ((TextView) dashboard.findViewById(R.id.tvOnlineStaus)).getText().toString());
        // Registration brings the app contacts tab: the rebuilt pages reach the pager.
        SIPProvider.getStunInfo().IM = true;
        broadcast("update_tabs", true);
        assertEquals(4, pager.getAdapter().getCount());

        // The drawer's fifth page row is About.
        ViewGroup pages = (ViewGroup) dashboard.findViewById(R.id.tvVersionInfo).getParent();
        // The page list is the sibling just before the version text inside their shared parent.
        pages = (ViewGroup) pages.getChildAt(pages.indexOfChild(dashboard.findViewById(R.id.tvVersionInfo)) - 1);
        pages.getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dashboard.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AboutFragment);
        assertEquals("Version 2.2.2", ((TextView) dashboard.findViewById(R.id.tvAboutVersion)).getText().toString());
        // Each of the drawer's other pages covers the home tab strip and the pager with an opaque background.
        int[] strip = new int[2];
        int[] top = new int[2];
        for (int page : new int[]{0, 2, 3, 4, 5, 6, 7, 8}) {
            dashboard.selectNavigationItem(page);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View view = dashboard.getSupportFragmentManager().findFragmentById(R.id.container).getView();
            // 255 is full alpha. The top of each page must also sit at or above the tab strip's
            // top, so the page covers the strip instead of starting below it.
            assertEquals(255, view.getBackground().getAlpha());
            view.getLocationInWindow(top);
            dashboard.findViewById(R.id.tabLayoutPhone).getLocationInWindow(strip);
            assertTrue(view.getHeight() > 0 && top[1] <= strip[1]);
        }
        dashboard.findViewById(R.id.rlNavPhone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The phone row clears the container, which returns the screen to the tabbed home.
        assertNull(dashboard.getSupportFragmentManager().findFragmentById(R.id.container));

        dashboard.findViewById(R.id.fab).performClick();
        assertEquals(DialpadActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Only the back key is the dashboard's; the volume keys keep their default handling.
        assertFalse(dashboard.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // The flag is shared static state, so it is put back for later tests.
        SIPProvider.getStunInfo().IM = false;
    }

    @Test
    public void aRecreatedDashboardFindsItsPagesAgain() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DialerService.class),
                Robolectric.buildService(DialerService.class).get().onBind(null));
        UserSession.setUsername("8801711000001");
        UserSession.setPassword("1234");
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // A recreate restores the saved fragments; exactly one recent-calls page shows that the
        // pager reuses it instead of adding a second.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(page -> page instanceof RecentCallsFragment).count());
    }

    @Test
    public void theSwitchsUpdateOfferShowsTheUpdateDialogWhichOpensTheDownload() throws Exception {
        SwitchStub stub = new SwitchStub();
        stub.offerUpdate("2.3.0", false, "Clearer calls", "http://127.0.0.1/dialer.apk");
        stub.start();
        // The stub listens on its own port, and the service reads that port from this preference
        // key.
        AppPreferences.putString("switch_port", String.valueOf(stub.port()));
        StubAccounts.register("8801711000001", "1234");
        UserSession.setUsername("8801711000001");
        UserSession.setPassword("1234");
        ServiceController<DialerService> service = Robolectric.buildService(DialerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DialerService.class), service.get().onBind(null));
        Robolectric.buildActivity(DashboardActivity.class).setup();
        service.create();
        // The offer travels from the switch through the service, so this waits up to eight seconds
        // (400 × 20 ms) for the dialog.
        for (int i = 0; i < 400 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clearer calls", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.update_button).performClick();
        assertEquals("http://127.0.0.1/dialer.apk", shadowOf(app).getNextStartedActivity().getDataString());
        service.destroy();
        stub.stop();
        // Clears the version that the offer left in the shared signalling state.
        SIPProvider.getStunInfo().dialerVersion = new ByteArray(0);
    }
}
