/*
 * Tests account handling end to end with the SDK registered and privacy granted. It covers
 * password login and its refusals, a declined privacy prompt, logout with and without auto login,
 * the logout result code, role upload and the notice shown after login. Accounts are created on
 * XTServerStub or written straight into AccountManager. Results are read from events, where setUp
 * also routes realName:code and logout:result entries, and from what the server recorded.
 */
package com.ixtalor.sdk.ui.auth;

import static com.ixtalor.sdk.TestSupport.await;
import static com.ixtalor.sdk.TestSupport.idle;
import static com.ixtalor.sdk.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.sdk.TestSupport;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.RoleBody;
import com.ixtalor.sdk.data.db.AccountManager;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private TestSupport s;

    @Before
    public void setUp() {
        s = new TestSupport().register().privacyGranted();
        XTApiManager.with().setOnRealNameAuthCallbacks(auth -> s.events.add("realName:" + auth.getCode()));
        XTApiManager.with().setOnLogoutCallback(result -> s.events.add("logout:" + result));
    }

    @After
    public void tearDown() {
        s.server.stop();
    }

    @Test
    public void loginSignsInStoresTheAccountAndChecksTheRealNameState() {
        s.server.createAccount("adult", "pw", "110101199001011234", "张三");
        s.login("adult", "pw");
        // The auth event with uid 10001 comes first; the real-name check then reports code 1 for
        // an account that has an id.
        await(() -> s.events.contains("realName:1"));
        assertEquals("auth:10001", s.events.get(0));
        assertEquals("110101199001011234", AccountManager.with().getIdCard());
        // The stored secondary account's play token starts with pt.
        assertTrue(AccountManager.with().getSecondaryAccount().getUserPlayToken().startsWith("pt"));
        assertFalse(s.isShown("LoginDialog"));
    }

    @Test
    public void loginIsRefusedOnAWrongPasswordAndNotSentWithAnEmptyField() {
        s.server.createAccount("adult", "pw", "", "");
        // An empty password is stopped with a toast, and no callback fires.
        s.login("adult", "");
        settle();
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
        assertTrue(s.events.isEmpty());

        // A wrong password reaches onAuthFailure with the server's message and leaves no token
        // stored.
        s.login("adult", "wrong");
        await(() -> !s.events.isEmpty());
        assertEquals("[fail:密码错误]", s.events.toString());
        assertFalse(AccountManager.with().isAuthToken());
    }

    @Test
    public void declinedPrivacyPromptEndsTheLogin() {
        // Clearing the flag forces the prompt; cancel reports only onDeclinePrivacyAgreement.
        PreferencesHelper.getDefault().put("show_permissions_dialog", false);
        XTApiManager.with().login(s);
        idle();
        s.click("PermissionsPromptDialog", "msg_alert_cancel");
        assertEquals("[declined]", s.events.toString());
    }

    @Test
    public void logoutClearsTheAccountTellsTheServerAndOpensTheLoginAgainOnlyWithAutoLogin() {
        String token = s.server.createAccount("adult", "pw", "110101199001011234", "张三");
        // The account is stored directly, which skips the login dialog.
        AccountManager.with().saveAccount("10001", "adult", token, "110101199001011234", "张三");
        XTApiManager.with().logout();
        // Awaits both results: logout reports 1 and the server drops the token.
        await(() -> s.events.contains("logout:1") && !s.server.hasToken(token));
        assertFalse(AccountManager.with().isAuthToken());
        assertFalse(s.isShown("LoginDialog"));
        // The server records a single report of 0 for the logout.
        assertEquals(Collections.singletonList("0"), s.server.reports("adult"));

        // With auto login after switching accounts turned on, logout opens the login dialog again.
        XTApiManager.with().setAfterSwitchAccountAutoLogin(true);
        assertTrue(XTApiManager.with().isAfterSwitchAccountAutoLogin());
        XTApiManager.with().logout();
        idle();
        assertTrue(s.isShown("LoginDialog"));
    }

    @Test
    public void logoutReportsMinusOneWhileATokenIsStillStored() {
        // setLogoutResultCallbackEvent reports -1 while AccountManager still holds a token.
        AccountManager.with().saveAccount("1", "adult", "tk", "", "");
        UserApiDispatcher.with().setLogoutResultCallbackEvent(s.activity);
        idle();
        assertEquals("[logout:-1]", s.events.toString());
    }

    @Test
    public void roleUploadIsKeptByTheServerAndRefusedForAnUnknownToken() {
        String token = s.server.createAccount("adult", "pw", "", "");
        RoleBody role = new RoleBody();
        role.setRoleName("剑客");
        AccountManager.with().saveAccount("10001", "adult", token, "", "");
        // With a valid token the role reaches the server, which keeps its name under role_name.
        XTApiManager.with().setUserPlayerCharacters(role, s);
        await(() -> s.events.contains("uploaded"));
        assertEquals("剑客", s.server.roles("adult").get(0).get("role_name"));

        // With a token the server doesn't know, onFailure receives the error JSON, which holds the
        // server's invalid-token message.
        AccountManager.with().saveAccount("10001", "adult", "unknown", "", "");
        XTApiManager.with().setUserPlayerCharacters(role, s);
        await(() -> s.events.size() == 2);
        assertTrue(s.events.get(1).contains("token无效"));
    }

    @Test
    public void completedRealNameStepReportsTheLoginAndShowsTheNotice() {
        // For an account with an id, the login report is 1, the notice set on the server appears
        // as an alert and the float window shows.
        s.server.setNotice("维护公告");
        s.server.createAccount("adult", "pw", "110101199001011234", "张三");
        s.login("adult", "pw");
        await(() -> s.isShown("MsgAlertDialog"));
        assertEquals("维护公告", s.text("MsgAlertDialog", "msg_alert_message"));
        assertEquals(Collections.singletonList("1"), s.server.reports("adult"));
        assertTrue(XTApiManager.with().isShowingFloatWindow());
    }
}
