/*
 * Plays the splash animation, checks startup permissions, starts the dialer services and hands off
 * to the dashboard. onCreate caches the display size, writes default preferences, places and
 * animates the views, registers a local receiver for "splash_intent", and then schedules startup
 * on a main-thread handler. When every startup permission is granted, a delayed task starts the
 * services and calls launchDashboard. Otherwise it opens the permission screen, and
 * onActivityResult then either resumes the same sequence or closes the app. The isActive flag is
 * set in onCreate and cleared in onDestroy, and the delayed start tasks check it before starting
 * services after the activity is gone.
 */
package com.elvalio.itelmobiledialer.dialer;

import app.logging.AppLogger;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airtel.airteltalk.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvalio.itelmobiledialer.common.ActivityTracker;
import com.elvalio.itelmobiledialer.data.AppPreferences;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.permissions.PermissionHelper;
import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;
import com.elvalio.itelmobiledialer.service.ContactManagerService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerServiceHelper;
import com.elvalio.itelmobiledialer.signup.TermsAndConditionsEulaPrivacyPolicyActivity;
import com.elvalio.itelmobiledialer.testunit.TestRunTracker;
import com.elvalio.itelmobiledialer.testunit.TimerType;
import com.elvalio.itelmobiledialer.util.DialerStateTracker;

public class SplashScreenActivity extends AppCompatActivity {
    TextView thereIsNoTextView;
    ImageView redBlobView;
    ImageView airtelTalkTextView;
    ImageView bottomArtifactView;
    TextView termsTextView;

    private DialerServiceHelper connectionService = null;
    private SharedPreferences preferences;
    private FirebaseAnalytics analytics;

    private Handler handler;
    /**
     * Display width in pixels, where -1 means it has not been read yet. readDisplayMetrics fills
     * it from the cached preference or the live display before any animation reads it.
     */
    private float displayWidth = -1;
    private View mainWindowView;
    private LinearLayout getStartedHolder;
    private String operatorName;

    /**
     * Animation timings in milliseconds. With shortDelayMs at 500, the blob scales during 0–1000
     * ms, the two text views slide during 500–1500 ms, the bottom artifact grows during 2000–3000
     * ms, and the get-started holder slides during 2500–4500 ms.
     */
    private final int scaleDurationMs = 1000;
    private final int slideDurationMs = 1000;
    private final int fadeDurationMs = 1000;
    private final int dashboardDelayMs = 2000;
    private final int shortDelayMs = 500;
    /**
     * True from onCreate until onDestroy. Delayed startup tasks check it so they do not start
     * services or activities after the splash is destroyed.
     */
    private boolean isActive = false;
    private boolean launchPending = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Must run before the animation setup, because sizeBottomArtifact and the slide-in offsets
        // read the cached display width.
        readDisplayMetrics();

        // Both timers start here. SPLASH is stopped in onResume, while SPLASH_TO_DASHBOARD is not
        // stopped anywhere in this activity.
        TestRunTracker.TimerTracker.start(TimerType.SPLASH_TO_DASHBOARD);
        TestRunTracker.TimerTracker.start(TimerType.SPLASH);
        isActive = true;
        applyPreferences();
        bindViews();
        alignTextViews();
        sizeBottomArtifact();
        startAnimations();
        // The handler must exist before scheduleStartup runs and before any broadcast can reach
        // launchDashboard, because both post to it.
        handler = new Handler(getMainLooper());
        analytics = FirebaseAnalytics.getInstance(this);
        // Registered before startup is scheduled, so a "splash_stop", "operator_name" or "exit"
        // broadcast sent during the wait is handled. It is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(intentReceiver, new IntentFilter("splash_intent"));
        scheduleStartup();
    }

    private void sizeBottomArtifact() {
        // Scale the bottom artifact to the display width, keeping its 960:461 aspect ratio
        bottomArtifactView.post(new Runnable() {
            @Override
            public void run() {
                // Reads the width cached by readDisplayMetrics, and a value of 0 leaves the layout
                // size unchanged. Example: a width of 1080 gives a height of 1080 / 960 × 461 =
                // 518.6, truncated to 518.
                float artifactWidth = AppPreferences.getFloat("KEY_DISPLAY_WIDTH", 0);
                if (artifactWidth == 0) {
                    return;
                }
                final int artifactHeight = 461;

                ViewGroup.LayoutParams params = bottomArtifactView.getLayoutParams();
                params.height = (int) (artifactWidth / 960.0f * artifactHeight);
                params.width = (int) artifactWidth;
                bottomArtifactView.setLayoutParams(params);
            }
        });
    }

    private void readDisplayMetrics() {
        // The display size is measured once and stored in AppPreferences, and later launches reuse
        // the stored width and height instead of asking the window manager. The height is stored
        // only here, together with the width.
        displayWidth = AppPreferences.getFloat("KEY_DISPLAY_WIDTH", -1);
        if (displayWidth == -1) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            displayWidth = displayMetrics.widthPixels;
            AppPreferences.putFloat("KEY_DISPLAY_WIDTH", displayWidth);
            AppPreferences.putFloat("KEY_DISPLAY_HEIGHT", displayMetrics.heightPixels * 1.0F);
        }
    }

    private void bindViews() {
        mainWindowView = (View) findViewById(R.id.main_window);
        getStartedHolder = (LinearLayout) findViewById(R.id.getStartedHolder);
        redBlobView = (ImageView) findViewById(R.id.ivRedBlob);
        airtelTalkTextView = (ImageView) findViewById(R.id.ivAirtelTalkText);
        thereIsNoTextView = (TextView) findViewById(R.id.tvThereIsNo);
        bottomArtifactView = (ImageView) findViewById(R.id.ivBottomArtifact);
    }

    private void alignTextViews() {
        // Each post runs after the previous view has been laid out, so getY and getHeight return
        // real values. The first image is placed a quarter of the way down the red blob: a blob at
        // y 200 with height 400 puts it at 300. The tagline then goes directly under that image.
        redBlobView.post(new Runnable() {
            @Override
            public void run() {
                final float airtelTextTop = redBlobView.getY() + (redBlobView.getHeight() / 4);

                airtelTalkTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        airtelTalkTextView.setY(airtelTextTop);
                        final float taglineTop = airtelTalkTextView.getY() + airtelTalkTextView.getHeight();

                        thereIsNoTextView.post(new Runnable() {
                            @Override
                            public void run() {
                                thereIsNoTextView.setY(taglineTop);
                            }
                        });
                    }
                });
            }
        });
    }

    private void startAnimations() {
        // Each animation is posted to its own view, so start values are set after layout. The
        // start delays, not the call order, decide when each view moves.
        animateRedBlob();
        animateGetStartedHolder();
        animateAirtelText();
        animateTaglineText();
        animateBottomArtifact();
    }

    private void animateRedBlob() {
        redBlobView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Both scales start at zero and grow to full size over scaleDurationMs
                        // with no delay. The two animate calls drive the same view animator, so X
                        // and Y grow together.
                        redBlobView.setScaleY(0.0F);
                        redBlobView.setScaleX(0.0F);
                        redBlobView.animate().scaleX(1).setDuration(scaleDurationMs).setStartDelay(0);
                        redBlobView.animate().scaleY(1).setDuration(scaleDurationMs).setStartDelay(0);
                    }
                }
        );
    }

    private void animateAirtelText() {
        // The X position is read now, before the posted task runs, and becomes the translation the
        // image slides back to.
        final float translX = this.airtelTalkTextView.getX();

        airtelTalkTextView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Setting X to the display width puts the image just past the right edge.
                        // It then slides back over 1000 ms after a 500 ms delay.
                        airtelTalkTextView.setX(displayWidth);
                        airtelTalkTextView.animate().translationX(translX).setDuration(fadeDurationMs).setStartDelay(shortDelayMs);
                    }
                }
        );
    }

    private void animateTaglineText() {
        thereIsNoTextView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // The current translation is saved first. The view is then moved one width
                        // left of the screen edge, so it slides in from the left back to that
                        // translation.
                        final float translX = thereIsNoTextView.getTranslationX();
                        thereIsNoTextView.setX(-1 * thereIsNoTextView.getWidth());
                        thereIsNoTextView.animate().translationX(translX).setDuration(slideDurationMs).setStartDelay(shortDelayMs);
                    }
                }
        );
    }


    private void animateBottomArtifact() {
        bottomArtifactView.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // ViewPropertyAnimator.setUpdateListener needs API 19, so older versions
                        // use a plain slide-up from the display bottom instead.
                        if (android.os.Build.VERSION.SDK_INT >= 19) {
                            final float finalHeight = bottomArtifactView.getHeight();
                            // The target line is the cached display height minus twice the
                            // standard_32 dimension. Each frame sets the top to this line minus
                            // the grown share of the full height: a fraction of 0.5 with a height
                            // of 500 puts the top 250 px above it.
                            final float screenHeight = AppPreferences.getFloat("KEY_DISPLAY_HEIGHT", 0) - 2 * getResources().getDimensionPixelOffset(R.dimen.standard_32);
                            bottomArtifactView.setScaleY(0.0F);
                            bottomArtifactView.animate()
                                    .scaleY(1).setStartDelay(2000).setDuration(1000)
                                    .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                            final float resultingHeight = valueAnimator.getAnimatedFraction() * finalHeight;
                                            final float finalY = screenHeight - resultingHeight;
                                            bottomArtifactView.setY(finalY);

                                            // Fading runs only in the last 20% of the animation
                                            // and ends at half opacity. Example: a fraction of 0.9
                                            // gives (0.9 − 0.8) / 0.2 = 0.5, so alpha = 1 − 0.5 ×
                                            // 0.5 = 0.75, and at 1.0 alpha is 0.5.
                                            final float fadeLimit = 0.5F;
                                            final float fadeRange = 0.2F;
                                            if (valueAnimator.getAnimatedFraction() >= (1 - fadeRange)) {
                                                float newAnimatedFrac = (valueAnimator.getAnimatedFraction() - (1 - fadeRange)) / fadeRange;
                                                float alpha = (1 - newAnimatedFrac * fadeLimit);
                                                bottomArtifactView.setAlpha(alpha);
                                            }
                                        }
                                    });
                        } else {
                            // Falls back to 1500 px when no height is cached. The view starts
                            // there and slides to translation 0 over 1000 ms after a 2000 ms
                            // delay.
                            final float parentHeight = AppPreferences.getFloat("KEY_DISPLAY_HEIGHT", 1500);
                            bottomArtifactView.setY(parentHeight);
                            bottomArtifactView.animate().translationY(0).setDuration(slideDurationMs).setStartDelay(shortDelayMs * 4);
                        }

                    }
                }
        );
    }

    private void animateGetStartedHolder() {
        // Users with saved credentials never see the get-started area or the terms links, because
        // setupTermsText only runs in the other branch.
        if (hasSavedCredentials()) {
            getStartedHolder.setVisibility(View.GONE);
        } else {
            getStartedHolder.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Starts one display width left of the screen and slides in over 2000
                            // ms after a 2500 ms delay. The terms text is built in the same posted
                            // task.
                            getStartedHolder.setX(-1 * displayWidth);
                            getStartedHolder.animate().translationX(0).setDuration(dashboardDelayMs).setStartDelay(shortDelayMs * 5);
                            setupTermsText();
                        }
                    }
            );
        }
    }

    private void applyPreferences() {
        preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        // Static flag read on every launch. It stays true until other code stores false under
        // "first_launch".
        DialerService.firstLaunch = preferences.getBoolean("first_launch", true);

        // These two values are overwritten on every launch, whatever was stored before.
        preferences.edit().putInt("alwaysask", R.id.always_ask_no).apply();
        preferences.edit().putBoolean("im_popup", false).apply();

        boolean integrateWithDailer = preferences.getBoolean("integratewithdialer", false);

        String presenceStatus = preferences.getString("presence_status", "-1");
        String statString = null;
        // "-1" marks a missing presence status, which is then set to "available". Any stored
        // status is left untouched.
        if (presenceStatus.equals("-1")) {
            statString = "available";
            preferences.edit().putString("presence_status", statString).apply();
        }

        // The stored operator code is rewritten only when it differs from the one for the current
        // build type. PRODUCTION uses the production string, and every other type uses the staging
        // string.
        if (ActivityTracker.buildType == DialerService.BuildType.PRODUCTION) {
            if (!preferences.getString("op_code", "").equals(getString(R.string.opcode)))
                preferences.edit().putString("op_code", getString(R.string.opcode)).apply();
        } else {
            if (!preferences.getString("op_code", "").equals(getString(R.string.opcode_staging)))
                preferences.edit().putString("op_code", getString(R.string.opcode_staging)).apply();
        }

        String userName = preferences.getString("username", "");
    }

    private void setupTermsText() {
        termsTextView = (TextView) findViewById(R.id.textview_terms_service_accept);
        // LinkMovementMethod lets the ClickableSpans below receive taps. Without it the spans are
        // colored but do nothing.
        termsTextView.setLinksClickable(true);
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableString text = buildTermsSpannable();
        termsTextView.setText(text, TextView.BufferType.SPANNABLE);
    }

    /*  Array:          01234     6              23 26             39 40   */
    public static final int EULA_ONSET = 0;
    /**
     * Span ranges are fixed character offsets into the joined text and are not computed from the
     * string resources: EULA 0–5, terms 6–23, privacy policy 26–40. If the strings change length,
     * the colored and clickable parts move, and text shorter than 40 characters makes setSpan
     * throw.
     */
    public static final int EULA_OFFSET = 5;
    public static final int TOC_ONSET = 6;
    public static final int TOC_OFFSET = TOC_ONSET + 17;
    public static final int PP_ONSET = TOC_OFFSET + 3;
    public static final int PP_OFFSET = PP_ONSET + 14;

    private SpannableString buildTermsSpannable() {
        // The three labels are joined as "<eula>, <terms> & <privacy>". Each fixed range gets both
        // a red color span and a click span that opens the matching page.
        String statementString = getString(R.string.eula)
                + ", " + getString(R.string.terms_of_services)
                + " & " + getString(R.string.privacy_policy_);
        SpannableString statementSpannable = new SpannableString(statementString);

        statementSpannable.setSpan(
                new ForegroundColorSpan(
                        ContextCompat.getColor(SplashScreenActivity.this, R.color.appRed)
                ),
                EULA_ONSET, EULA_OFFSET,
                0
        );

        statementSpannable.setSpan(
                new ForegroundColorSpan(
                        ContextCompat.getColor(SplashScreenActivity.this, R.color.appRed)
                ),
                TOC_ONSET, TOC_OFFSET,
                0
        );

        statementSpannable.setSpan(
                new ForegroundColorSpan(
                        ContextCompat.getColor(SplashScreenActivity.this, R.color.appRed)
                ),
                PP_ONSET, PP_OFFSET,
                0
        );

        statementSpannable.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        openTermsPage(TermsAndConditionsEulaPrivacyPolicyActivity.Type.EULA);
                    }
                },
                EULA_ONSET, EULA_OFFSET,
                0
        );

        statementSpannable.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        openTermsPage(TermsAndConditionsEulaPrivacyPolicyActivity.Type.TERMS_AND_SERVICE);
                    }
                },
                TOC_ONSET, TOC_OFFSET,
                0
        );

        statementSpannable.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        openTermsPage(TermsAndConditionsEulaPrivacyPolicyActivity.Type.PRIVACY_POLICY);
                    }
                },
                PP_ONSET, PP_OFFSET,
                0
        );

        return statementSpannable;
    }

    private void openTermsPage(TermsAndConditionsEulaPrivacyPolicyActivity.Type type) {
        Intent intent = new Intent(this, TermsAndConditionsEulaPrivacyPolicyActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }

    private void scheduleStartup() {
        boolean allPermissionsGranted;
        // Below Android M, permissions are granted at install time, so the check is skipped there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allPermissionsGranted = PermissionHelper.getUngrantedStartupPermissions(this).length == 0;
        } else {
            allPermissionsGranted = true;
        }

        if (allPermissionsGranted) {
            // With all permissions granted, the services start after 3000 ms, which lets the
            // splash animations play. launchDashboard then decides whether to leave the splash.
            final int progressLoaderDelay = 3000;
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {

                            if (isActive) {
                                startService(new Intent(SplashScreenActivity.this, ContactManagerService.class));
                                startService(new Intent(SplashScreenActivity.this, DialerService.class));
                                // The helper is kept so onDestroy can stop it and
                                // stopServiceAndExit can reach the running DialerService.
                                connectionService = new DialerServiceHelper(SplashScreenActivity.this).start();
                                launchDashboard();
                            }

                        }
                    }, progressLoaderDelay);
        } else {
            // Missing permissions open the permission screen after 1000 ms. Request code 11 is
            // matched in onActivityResult, which resumes startup or closes the app.
            final int progressLoaderDelay = 1000;
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {

                            if (!isActive) return;
                            AppLogger.logInfo("Required permissions not granted. Requesting permissions.");
                            Intent intent = new Intent(SplashScreenActivity.this, StartupPermissionsActivity.class);
                            intent.setFlags(0);
                            startActivityForResult(intent, 11);
                        }
                    }, progressLoaderDelay);
        }
    }
    /**
     * Local receiver for "splash_intent" broadcasts, and intents without extras are ignored.
     * "splash_stop" takes priority over the other keys; "operator_name" stores the name and tries
     * to launch the dashboard; "exit" stops the dialer service and finishes.
     */
    BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle intentData = intent.getExtras();
            if (intentData == null) return;

            if (intentData.containsKey("splash_stop")) {
                finish();
                return;
            }

            if (intentData.containsKey("operator_name")) {
                operatorName = intent.getExtras().getString("operator_name");
                launchDashboard();
            } else if (intentData.containsKey("exit")) {
                stopServiceAndExit();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        Intent firstLaunchIntent = getIntent();
        // Only an exact match counts, so a launch intent with FLAG_ACTIVITY_NEW_TASK plus any
        // other flag does not log "app_open". Failures while logging are caught and recorded
        // rather than thrown.
        if (firstLaunchIntent.getFlags() == Intent.FLAG_ACTIVITY_NEW_TASK) {
            try {
                Bundle size = new Bundle();
                analytics.logEvent("app_open", size);
                AppLogger.logInfo("APP INSTALLED");
            } catch (Exception ex) {
                AppLogger.logException(ex);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the splash resumes, it asks for the SIP provider to restart through a local
        // broadcast.
        sendRestartSipIntent();
        TestRunTracker.TimerTracker.stop(TimerType.SPLASH);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cleared first so pending handler tasks that check it skip their work. The receiver is
        // removed and the service helper is stopped before the superclass call.
        isActive = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(intentReceiver);
        if (connectionService != null) {
            connectionService.stop();
        }
        super.onDestroy();
    }

    private void launchDashboard() {
        // Posting keeps the launch on the main thread even when called from the receiver. It also
        // lets isFinishing catch a second call after the first one has finished the splash.
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Without saved credentials the splash stays open and no dashboard is
                        // started. The timer and the registration both call this; the first
                        // one finishes the splash and starts the only dashboard.
                        if (hasSavedCredentials() && !isFinishing()) {
                            final Intent intent = new Intent(SplashScreenActivity.this,
                                    DashboardActivity.class);
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                                // NEW_TASK with CLEAR_TASK, plus the CLEAR_TOP added below, makes
                                // the dashboard the root of a fresh task, so Back from it does not
                                // return to the splash.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            } else {
                                intent
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            }
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            TestRunTracker.TimerTracker.start(TimerType.STARTING_OF_DASHBOARD_TO_SET_CONTENT_OF_DASHBOARD);
                            startActivity(intent);
                            finish();
                        } else {
                            new StringBuilder().append(UserSession.getSessionState());
                        }
                    }

                }
        );

    }

    /**
     * Both the stored user id and the password must be non-empty; one empty value counts as no
     * credentials.
     */
    private static boolean hasSavedCredentials() {
        String userId = UserSession.getUserId();
        String password = UserSession.getPassword();
        return (userId.length() != 0 && password.length() != 0);
    }

    /**
     * Public with a single View parameter, the signature a layout click handler uses. It always
     * opens the privacy policy page.
     */
    public void signup(View v) {
        openTermsPage(TermsAndConditionsEulaPrivacyPolicyActivity.Type.PRIVACY_POLICY);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Tells the dialer state tracker that the user is leaving the splash, for example by
        // pressing the Home key.
        DialerStateTracker.onUserLeave();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success, the same start sequence as scheduleStartup runs after 3000 ms, guarded by
        // isActive.
        if (requestCode == 11 && resultCode == RESULT_OK) {

            final int thisActivityWaitTimeMS = 3000;
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (isActive) {
                                startService(new Intent(SplashScreenActivity.this, ContactManagerService.class));
                                startService(new Intent(SplashScreenActivity.this, DialerService.class));
                                connectionService = new DialerServiceHelper(SplashScreenActivity.this).start();
                                launchDashboard();
                            }
                        }
                    }, thisActivityWaitTimeMS);
        } else if (requestCode == 11 && resultCode == RESULT_CANCELED) {
            boolean allPermissionsGranted;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                allPermissionsGranted = PermissionHelper.getUngrantedStartupPermissions(this).length == 0;
            } else {
                allPermissionsGranted = true;
            }

            // If the recheck finds everything granted after a cancel, the same start sequence as a
            // successful result is scheduled. Otherwise the app closes after 3000 ms, or sooner if
            // the user taps OK.
            if (!allPermissionsGranted) {
                Snackbar snackbar = Snackbar.make(mainWindowView, "You did not grant all required permissions. So we are closing the app.", Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }).show();

                final int delayTime = 3000;
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, delayTime);
            } else {
                // Re-enters this method as a success, so the start sequence is written only once
                // here.
                onActivityResult(requestCode, RESULT_OK, data);
            }
        } else {
            // Any other request code, or code 11 with any other result, goes to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Receivers check for the "restart_sip_provider" key, and its empty value carries no data. The
     * method is synchronized on the activity and is called only from onResume here.
     */
    private synchronized void sendRestartSipIntent() {
        final String dialer = "com.elvalio.itelmobiledialer.dialerguiintent";
        Intent intent = new Intent(dialer);
        String extraMessage = "restart_sip_provider";
        intent.putExtra(extraMessage, "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void stopServiceAndExit() {
        // The service is stopped only when the helper exists and returns a running DialerService.
        // The splash finishes either way.
        if (connectionService != null && connectionService.getService() != null) {
            final DialerService dsRef = connectionService.getService();
            dsRef.stopSelf();
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back closes the splash directly, even while startup tasks are pending. Their isActive
        // check skips them once onDestroy has run.
        finish();
    }
}
