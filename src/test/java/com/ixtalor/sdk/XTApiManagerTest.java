/*
 * Drives XTApiManager through its public interface. It covers initialisation from a Base64 key or
 * an Option, the update check, the privacy prompt, the shake-toggled float window and its menu,
 * the exit flow and the picture picker. Each test gets a fresh TestSupport whose server is stopped
 * afterwards. Outcomes are read from TestSupport.events, from dialogs found by tag and from the
 * Intents the Activity started.
 */
package com.ixtalor.sdk;

import static com.ixtalor.sdk.TestSupport.await;
import static com.ixtalor.sdk.TestSupport.idle;
import static com.ixtalor.sdk.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.ixtalor.core.content.LocalBroadcastManager;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.sdk.data.Option;
import com.ixtalor.sdk.data.api.Constant;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.ui.common.FloatingView;

import java.nio.charset.StandardCharsets;
import java.security.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class XTApiManagerTest {
    private TestSupport s;
    private final IXTApiManager sdk = XTApiManager.with();

    @Before
    public void setUp() {
        s = new TestSupport();
    }

    @After
    public void tearDown() {
        s.server.stop();
    }

    @Test
    public void initStartsTheSdkUntilItsActivityIsDestroyed() {
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        // The string key is Base64 of a JSON text holding game_id and ip_address.
        String key = Base64.encodeToString(("{\"game_id\":\"7\",\"ip_address\":\"" + s.server.address() + "\"}")
                .getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        sdk.register(game.get(), key, s);
        // The ExitGameCallback broadcast reaches the exit callback while the registered game
        // Activity is alive.
        sdk.setOnExitGameCallback(() -> s.events.add("exit"));
        exitFromMenu(game.get());
        assertEquals("[init, exit]", s.events.toString());

        // After destroy, the same broadcast adds nothing to events.
        game.destroy();
        exitFromMenu(game.get());
        assertEquals("[init, exit]", s.events.toString());

        // Login called from inside onInitSuccess must work; the permissions prompt appears because
        // privacy was not granted in this test.
        sdk.register(s.activity, key, new XTApiCallbacks.OnInitCallbacks() {
            public void onInitSuccess() {
                sdk.login(s);
            }

            public void onInitFailure(String error) {
            }
        });
        idle();
        assertTrue("login from the init callback", s.isShown("PermissionsPromptDialog"));
    }

    @Test
    public void initFailsOnNullActivityUnreadableKeyOrMissingGameId() {
        // Three failing registrations: a null Activity, a string that is not a key, and an Option
        // without a game id. Each must report a failure, and none may report init.
        sdk.register(null, Option.newBuilder().setGameId("1").setIpAddress(s.server.address()).build(), s);
        sdk.register(s.activity, "not a key", s);
        sdk.register(s.activity, Option.newBuilder().setIpAddress(s.server.address()).build(), s);
        assertEquals(3, s.events.size());
        for (String event : s.events) {
            assertTrue(event, event.startsWith("failure:"));
        }
    }

    @Test
    public void updateCheckOffersANewerVersionOnly() {
        // A latest version equal to getVersion() offers no update; settle gives the check time
        // before the test asserts that no alert shows.
        s.server.setLatestVersion(sdk.getVersion(), "https://example.com/same.apk");
        s.register();
        settle();
        assertFalse(s.isShown("MsgAlertDialog"));

        // A version the SDK counts as newer brings up the alert, and confirm opens the given link
        // with ACTION_VIEW.
        s.server.setLatestVersion("2.10.0", "https://example.com/new.apk");
        s.register();
        await(() -> s.isShown("MsgAlertDialog"));
        s.click("MsgAlertDialog", "msg_alert_confirm");
        Intent intent = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/new.apk"), intent.getData());
    }

    @Test
    public void privacyPromptIsAnsweredAndSkippedOnlyWhenConfirmedGrantedAndOfThisVersion() {
        // Cancel reports denied and confirm reports granted. The prompt comes back after both
        // because the permission is still missing.
        assertTrue(privacyPromptShows());
        s.click("PermissionsPromptDialog", "msg_alert_cancel");
        assertTrue(privacyPromptShows());
        s.click("PermissionsPromptDialog", "msg_alert_confirm");
        assertEquals("[denied, granted]", s.events.toString());
        assertTrue("permissions missing", privacyPromptShows());
        s.shown("PermissionsPromptDialog").dismiss();

        // Once the flag is set and the permission is held, the prompt is skipped, but onGranted is
        // still called.
        s.privacyGranted();
        assertFalse(privacyPromptShows());
        assertEquals("[denied, granted, granted]", s.events.toString());
        // A different cached SDK version brings the prompt back even when everything is granted.
        PreferencesHelper.getDefault().put("sdk_last_cache_version", "2.0.0");
        assertTrue("another cached version", privacyPromptShows());
    }

    @Test
    public void shakeTogglesTheFloatWindowWhoseTapOpensTheMenu() {
        SensorManager sensors = (SensorManager) s.activity.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric's SensorManager starts without sensors, so an accelerometer is added before
        // the SDK registers; the reading 20, 10, 9.8 has to count as a shake.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        s.register();
        // With a stored account whose token the server knows, a tap on the float window opens the
        // menu showing that account.
        String token = s.server.createAccount("menu", "pw", "", "");
        AccountManager.with().saveAccount("1", "menu", token, "", "");
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[]{20f, 10f, 9.8f}).build());
        assertTrue(sdk.isShowingFloatWindow());

        floatingView().performClick();
        idle();
        assertTrue(s.text("xian_tu_menu_content", "menu_account").contains("menu"));
        // showMenu(false) dismisses the menu dialog.
        sdk.showMenu(false);
        idle();
        assertFalse(s.isShown("xian_tu_menu_content"));

        // With no stored account, the same tap opens the login dialog instead.
        AccountManager.with().clearAccount();
        floatingView().performClick();
        idle();
        assertTrue(s.isShown("LoginDialog"));
    }

    @Test
    public void exitAlertConfirmCallsBackAndExitFinishesEveryActivity() {
        s.register();
        sdk.showExitGameAlertDialog(() -> s.events.add("confirmed"));
        idle();
        // The alert carries the SDK's exit title, and confirm only runs the given callback.
        assertEquals("退出游戏", s.text("MsgAlertDialog", "msg_alert_title"));
        s.click("MsgAlertDialog", "msg_alert_confirm");
        assertEquals("[confirmed]", s.events.toString());

        // This SecurityManager turns System.exit into an exception that carries the status, so the
        // test survives and can check exit code 0. checkPermission is left empty so that nothing
        // else is blocked.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            sdk.exit();
            throw new AssertionError("the process was not ended");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // The previous manager is restored whether or not exit was reached.
            System.setSecurityManager(previous);
        }
        // Before the process would end, exit has started the home screen and finished the
        // Activity.
        assertTrue(shadowOf(s.activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(s.activity.isFinishing());
    }

    @Test
    public void picturePickerHandsOnOnlyItsOwnPickedResult() {
        s.register();
        sdk.showPicture(uri -> s.events.add(String.valueOf(uri)));
        // The picker's request code is read from the Intent it started rather than assumed.
        int requestCode = shadowOf(s.activity).getNextStartedActivityForResult().requestCode;
        Intent picked = new Intent().setData(Uri.parse("content://media/1"));
        // A cancelled result and a foreign request code are both ignored, so only the third call
        // puts its Uri in events.
        sdk.onActivityResult(s.activity, requestCode, Activity.RESULT_CANCELED, picked);
        sdk.onActivityResult(s.activity, requestCode + 1, Activity.RESULT_OK, picked);
        sdk.onActivityResult(s.activity, requestCode, Activity.RESULT_OK, picked);
        assertEquals("[content://media/1]", s.events.toString());
    }

    /**
     * Each call shows a new prompt and reports whether it is on screen.
     */
    private boolean privacyPromptShows() {
        sdk.showPrivacyAgreementDialog(s.activity, s);
        idle();
        return s.isShown("PermissionsPromptDialog");
    }

    private void exitFromMenu(Activity game) {
        LocalBroadcastManager.getInstance(game).sendBroadcast(new Intent(Constant.getAction(game, ".ExitGameCallback")));
        idle();
    }

    private View floatingView() {
        ViewGroup decor = (ViewGroup) s.activity.getWindow().getDecorView();
        // The search starts from the last child, so the most recently added FloatingView is found.
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (decor.getChildAt(i) instanceof FloatingView) {
                return decor.getChildAt(i);
            }
        }
        throw new AssertionError("no floating view");
    }
}
