package com.elvalio.itelmobiledialer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.data.AppPreferences;
import com.elvalio.itelmobiledialer.data.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import stubs.server.HttpStubServer;
import stubs.server.StubAccounts;
import stubs.server.StubServers;
import stubs.server.SwitchStub;

/**
 * The start command (README): starts the manifest's launcher activity with the real Application in
 * the Robolectric host, with the server replacements of stubs/ on 127.0.0.1 and the app's
 * settings pointed at them. It follows the screens and services that the app opens, prints each
 * screen's visible text and saves a PNG of it under target/screens/. With -Dapp.user and
 * -Dapp.pin the account exists on the replacements and is the stored user, as after sign-up.
 * As a test, it checks that the launcher's screen was shown, printed and saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    private static final int MAX_SCREENS = 8;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<String> created = new HashSet<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HttpStubServer http = StubServers.http();
        SwitchStub switchStub = new SwitchStub();
        switchStub.start();
        AppPreferences.putString("base_url", http.baseUrl());
        AppPreferences.putString("switch_port", String.valueOf(switchStub.port()));
        String user = System.getProperty("app.user", "");
        if (!user.isEmpty()) {
            StubAccounts.register(user, System.getProperty("app.pin", ""));
            UserSession.setUsername(user);
            UserSession.setPassword(System.getProperty("app.pin", ""));
        }
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

        // One instance of each of the app's services, created when first started and handed to
        // whoever binds it, as Android does.
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Class<? extends Service> type = serviceClass(info.name);
            if (type != null) {
                ServiceController<? extends Service> controller = Robolectric.buildService(type);
                Intent intent = new Intent().setClassName(app, info.name);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), controller.get().onBind(intent));
                services.put(info.name, controller);
            }
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        File first = null;
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            for (int screen = 1; next != null && screen <= MAX_SCREENS; screen++) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                next = run(app, 6000);
                String name = String.format(Locale.ROOT, "%02d-%s", screen, activity.getClass().getSimpleName());
                System.out.println("== " + name);
                View root = activity.getWindow().getDecorView();
                print(root);
                save(root, new File(dir, name + ".png"));
                first = first == null ? new File(dir, name + ".png") : first;
            }
        } finally {
            switchStub.stop();
            // The HTTP server stays up: classes that the screens loaded keep its address (e.g.
            // ApiEndpoints), and later tests in this JVM reach their endpoints through it.
        }
        assertTrue(first.getName().endsWith("SplashScreenActivity.png") && first.length() > 0);
    }

    /** Runs the main looper for the given time and starts the services asked for; returns the next screen. */
    private Intent run(Application app, long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                ServiceController<? extends Service> controller = services.get(service.getComponent().getClassName());
                if (controller != null) {
                    if (created.add(service.getComponent().getClassName())) {
                        controller.create();
                    }
                    controller.withIntent(service).startCommand(0, 1);
                }
            }
            Thread.sleep(10);
        }
        return shadowOf(app).getNextStartedActivity();
    }

    /** The app's own service class, or null for a library's or one not in the build. */
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return name.startsWith("com.elvalio.") ? Class.forName(name).asSubclass(Service.class) : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View root, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
