/*
 * Plays the game's part in Robolectric tests. Construction builds an Activity, starts an
 * XTServerStub and registers the Activity with ApplicationWrapper. register, login and
 * payOnBuyScreen then drive the SDK by typing into and tapping dialogs, finding dialogs by
 * fragment tag and views by id name. The class implements the SDK callback interfaces itself, so
 * each result becomes a string that tests compare. Server answers need real time as well as looper
 * turns, so await and settle sleep between runs of the main looper.
 */
package com.ixtalor.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtalor.core.provider.ApplicationWrapper;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.sdk.data.AuthResult;
import com.ixtalor.sdk.data.Option;
import com.ixtalor.sdk.ui.goods.GamePropsBuyActivity;
import com.ixtalor.stub.XTServerStub;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Shared steps of the SDK tests: an activity as the game, the server stand-in, the main looper; the
 * callbacks record what they get in events.
 */
public class TestSupport implements XTApiCallbacks.OnInitCallbacks, XTApiCallbacks.OnAuthorizeCallbacks,
        XTApiCallbacks.OnAuthCallbacks, XTApiCallbacks.OnUserPlayerCharactersCallbacks {
    /**
     * Each TestSupport starts its own server, and each test class stops it in its After method.
     */
    public final XTServerStub server = XTServerStub.start();
    /**
     * Not final, because payOnBuyScreen swaps in the purchase Activity and back; find, shown and
     * isShown always use the current one.
     */
    public Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final List<String> events = new ArrayList<>();

    public TestSupport() {
        ApplicationWrapper.register(activity);
    }

    /** Initialises the SDK on the activity against the server stand-in. */
    public TestSupport register() {
        // After register, idle runs the main looper so that the work waiting there finishes before
        // the caller goes on.
        XTApiManager.with().register(activity, Option.newBuilder().setGameId("1").setIpAddress(server.address()).build());
        idle();
        return this;
    }

    /** The privacy prompt was confirmed before and the permissions are held. */
    public TestSupport privacyGranted() {
        // Both are needed: the tests show the privacy prompt coming back when the permission is
        // missing, even after it was confirmed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PreferencesHelper.getDefault().put("show_permissions_dialog", true);
        return this;
    }

    /** Logs in through XTApiManager by typing into the login dialog. */
    public void login(String account, String password) {
        // Passes itself as the callbacks, so the login outcome ends up in events.
        XTApiManager.with().login(this);
        idle();
        submit("LoginDialog", "login_account", account, "login_password", password, "login_confirm");
    }

    /** Plays the purchase screen that recharge opened: the first pay method, then paid or closed unpaid. */
    public Activity payOnBuyScreen(boolean paid) {
        Activity game = activity;
        // Builds the purchase screen from the Intent the game Activity started last, so a recharge
        // call must come just before this.
        activity = Robolectric.buildActivity(GamePropsBuyActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        find(activity.getWindow().getDecorView(), "props_pay").performClick();
        idle();
        ListView methods = (ListView) find(shown("PayMethodSelectorDialog").getView(), "pay_method_list");
        // Waits for the pay method list to hold two rows before tapping confirm.
        await(() -> methods.getCount() == 2);
        click("PayMethodSelectorDialog", "pay_method_confirm");
        await(() -> isShown("ScanQRCodePayDialog"));
        // Paid: the order is marked on the server and 3 seconds of looper time pass. Unpaid: the
        // close button is tapped. The completed dialog is expected after either branch.
        if (paid) {
            server.markPaid(server.lastOrderNumber());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        } else {
            click("ScanQRCodePayDialog", "scan_qr_code_close");
        }
        await(() -> isShown("PayCompletedAlertDialog"));
        click("PayCompletedAlertDialog", "pay_completed_button");
        // Puts the game Activity back for later steps and returns the purchase screen for the
        // caller's checks.
        Activity buyScreen = activity;
        activity = game;
        return buyScreen;
    }

    /** Types two fields of a shown dialog and taps the button. */
    public void submit(String dialog, String first, String firstText, String second, String secondText, String button) {
        // shown fails the test when the dialog is absent, so a wrong tag shows up here rather than
        // as a null view.
        View root = shown(dialog).getView();
        ((TextView) find(root, first)).setText(firstText);
        ((TextView) find(root, second)).setText(secondText);
        find(root, button).performClick();
    }

    public DialogFragment shown(String tag) {
        // The lookup goes through the android.app FragmentManager, so the SDK's dialogs must be
        // platform DialogFragments added under these tags.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " is not shown", dialog);
        return dialog;
    }

    public boolean isShown(String tag) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // False for a fragment whose dialog was dismissed or not yet created, whereas shown only
        // needs the fragment to exist.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    public View find(View root, String id) {
        // An unknown id name resolves to 0, and the lookup then finds no view.
        return root.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    public String text(String dialog, String id) {
        return ((TextView) find(shown(dialog).getView(), id)).getText().toString();
    }

    public void click(String dialog, String id) {
        find(shown(dialog).getView(), id).performClick();
        idle();
    }

    public static void idle() {
        // Runs only the tasks that are due now; delayed ones need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives a request that may have been sent the time to come back. */
    public static void settle() {
        try {
            // 300 ms of wall time for an answer that may come. Tests use it where they check that
            // nothing happened.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** Runs the main looper until the condition holds, so that answers of the server stand-in arrive. */
    public static void await(BooleanSupplier condition) {
        // At most 500 rounds of 10 ms, about 5 seconds, before the final check fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last turn, so a condition met by the last answer still counts.
        idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Each callback appends a fixed word or a prefix plus its argument. Tests compare events as a
     * list, so order matters.
     */
    public void onInitSuccess() {
        events.add("init");
    }

    public void onInitFailure(String error) {
        events.add("failure:" + error);
    }

    public void onGranted() {
        events.add("granted");
    }

    public void onDenied() {
        events.add("denied");
    }

    public void onAuthSuccess(AuthResult auth) {
        events.add("auth:" + auth.getUid());
    }

    public void onAuthFailure(String msg) {
        events.add("fail:" + msg);
    }

    public void onDeclinePrivacyAgreement() {
        events.add("declined");
    }

    public void onSuccess() {
        events.add("uploaded");
    }

    /**
     * The error JSON is stored without a prefix; tests search it with contains.
     */
    public void onFailure(String json) {
        events.add(json);
    }
}
