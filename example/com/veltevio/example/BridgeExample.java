/*
 * A Robolectric test that runs the SDK's login flow from start to finish against the server
 * started by XTServerStub. It sets xt.host, builds an Activity and fills in its manifest metadata,
 * then attaches the Activity through IBridgeApi before it calls initSdk and login. Three dialogs
 * are then driven one after another: play waits until each tag's fragment exists, prints its
 * texts, types into fields and taps the last named view. waitFor advances the main looper between
 * checks, so SDK work posted there can run. The run ends once the login observer has written into
 * user[0].
 */
package com.veltevio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.ixtalor.stub.XTServerStub;
import com.veltevio.sdk.bridge.IBridgeApi;
import com.veltevio.sdk.sanling.SanLingYiYiApi;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The host's part, then a player. Run: mvn -B test -Pexample */
@RunWith(RobolectricTestRunner.class)
public class BridgeExample {
    /**
     * Set once in run and read by play for its fragment manager, resources and package name.
     */
    private Activity game;

    @Test
    public void run() {
        XTServerStub server = XTServerStub.start();
        // Set before any SDK call, so whatever reads xt.host during init or login sees the
        // server's address.
        System.setProperty("xt.host", server.address());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The chained assignment installs a fresh Bundle as the app's metaData and hands the same
        // object to meta, so the puts below land in the manifest data the package manager reports.
        Bundle meta = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = new Bundle();
        meta.putInt("gp_pid", 1);
        meta.putInt("slyy_game_id", 100);
        meta.putString("slyy_game_key", "demo-key");
        meta.putString("slyy_game_name", "Demo");
        IBridgeApi.attachActivity(game);

        SanLingYiYiApi api = SanLingYiYiApi.getInstance();
        api.initSdk(game, "", "", code -> System.out.println("init observer: " + code));
        // A one-element array, because a lambda may only capture effectively final locals but may
        // still write into an array slot.
        String[] user = {null};
        api.login(game, (code, uid, token) -> System.out.println(user[0] = "user observer: " + code + " " + uid + " " + token));

        // The calls follow the order in which the dialogs appear, and each call blocks until its
        // own tag is present.
        play("PermissionsPromptDialog", "msg_alert_confirm");
        play("LoginDialog", "login_account", "player1", "login_password", "secret", "login_confirm");
        play("RealNameAuthDialog", "real_name_name", "张三", "real_name_id_card", "110101199001011234", "real_name_confirm");
        // The login observer fills user[0], so the server stays up until the answer has arrived.
        waitFor(() -> user[0] != null);
        server.stop();
    }

    /** Prints the dialog, types the (id, text) pairs, taps the last id. */
    private void play(String tag, String... steps) {
        // Steps are read as (view id name, text) pairs, and a trailing lone name is tapped. For
        // LoginDialog the five steps run as: type player1, type secret, then at i = 4, where i + 1
        // = 5 is not below 5, tap login_confirm.
        waitFor(() -> game.getFragmentManager().findFragmentByTag(tag) != null);
        View root = game.getFragmentManager().findFragmentByTag(tag).getView();
        System.out.println("screen " + tag + ":" + texts(root));
        for (int i = 0; i < steps.length; i += 2) {
            // View ids are looked up by resource name at run time, the same way the SDK dialogs
            // resolve them.
            TextView view = root.findViewById(game.getResources().getIdentifier(steps[i], "id", game.getPackageName()));
            if (i + 1 < steps.length) {
                view.setText(steps[i + 1]);
                System.out.println("  types " + steps[i + 1]);
            } else {
                System.out.println("  taps " + view.getText());
                view.performClick();
            }
        }
    }

    /**
     * Walks the tree depth first and appends one bracket per TextView, buttons included: its text,
     * or its hint when the text is empty.
     */
    private static String texts(View v) {
        String s = v instanceof TextView t ? " [" + (t.length() > 0 ? t.getText() : "hint " + t.getHint()) + "]" : "";
        // The pattern test sits in the loop condition, so a leaf view ends the loop at once, and g
        // is in scope only inside the body.
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) {
            s += texts(g.getChildAt(i));
        }
        return s;
    }

    private static void waitFor(BooleanSupplier done) {
        // Up to 500 rounds of draining the main looper, with a 10 ms park after each, give about 5
        // seconds. The condition is checked before every round.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++, LockSupport.parkNanos(10_000_000)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last check is made after the loop, so a condition met during the final idle still
        // passes.
        if (!done.getAsBoolean()) throw new AssertionError("the SDK did not answer");
    }
}
