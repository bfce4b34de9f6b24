/*
 * Serves as the game-facing entry point. register checks its arguments and saves the options, and
 * only when the save succeeds does it set the host address, start the update check, build the
 * float window, sensor and all five service providers, and register a local broadcast receiver.
 * After that, most behavior is driven by broadcasts and provider results. The receiver and the
 * result callbacks decide whether to show real-name or time-out dialogs or let the player in, and
 * they fan results out to the registered callback sets. Until registration succeeds, the provider
 * fields stay null, and the public methods log and return instead of acting. When the host
 * activity is destroyed, release unregisters the receiver, destroys the providers and logs out.
 */
package com.ixtalor.sdk;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.ixtalor.core.content.LocalBroadcastManager;
import com.ixtalor.core.permissions.PermissionHelper;
import com.ixtalor.core.provider.ApplicationWrapper;
import com.ixtalor.core.util.ActivityOrientation;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.PreferencesHelper;
import com.ixtalor.core.util.SensorHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.window.FloatWindow;
import com.ixtalor.core.window.IFloatWindowProvider;
import com.ixtalor.sdk.addiction.AntiAddictionProvider;
import com.ixtalor.sdk.addiction.IAntiAddictionProvider;
import com.ixtalor.sdk.addiction.OnAntiAddictionResultCallback;
import com.ixtalor.sdk.data.AuthResult;
import com.ixtalor.sdk.data.Option;
import com.ixtalor.sdk.data.OrderBody;
import com.ixtalor.sdk.data.RoleBody;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.Constant;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.db.OptionManager;
import com.ixtalor.sdk.data.model.SdkConfiguration;
import com.ixtalor.sdk.data.model.SecondaryAccountLoginResult;
import com.ixtalor.sdk.lifecycle.XTApiLifecycle;
import com.ixtalor.sdk.realname.IRealNameAuthProvider;
import com.ixtalor.sdk.realname.OnRealNameAuthResultCallback;
import com.ixtalor.sdk.realname.RealNameAuthProvider;
import com.ixtalor.sdk.report.IReportTaskProvider;
import com.ixtalor.sdk.report.ReportTaskProvider;
import com.ixtalor.sdk.ui.agreement.PermissionsPromptDialog;
import com.ixtalor.sdk.ui.auth.IUserApiProvider;
import com.ixtalor.sdk.ui.auth.UserApiDispatcher;
import com.ixtalor.sdk.ui.auth.UserApiProvider;
import com.ixtalor.sdk.ui.common.FloatingView;
import com.ixtalor.sdk.ui.common.INoticeApiProvider;
import com.ixtalor.sdk.ui.common.MsgAlertDialog;
import com.ixtalor.sdk.ui.common.NoticeApiProvider;
import com.ixtalor.sdk.ui.goods.GamePropsBuyActivity;
import com.ixtalor.sdk.ui.menu.MenuFragment;
import com.ixtalor.sdk.ui.picture.IPictureSelectorProvider;
import com.ixtalor.sdk.ui.picture.PictureSelectorProvider;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Acts as its own listener for sensor events, anti-addiction results and real-name results,
 * handing itself to those helpers during initialization.
 */
public class XTApiManager implements IXTApiManager, SensorHelper.OnSensorEventListener,
        OnAntiAddictionResultCallback, OnRealNameAuthResultCallback {
    /**
     * Static so isDebug() can be read without an instance; it is overwritten from the option on
     * every initialization.
     */
    private static boolean isDebug = false;
    /**
     * volatile is required for the double-checked locking in with(), so that a thread reading a
     * non-null value sees a fully constructed manager.
     */
    private static volatile IXTApiManager manager = null;

    /**
     * Returns null until register has accepted an activity, so every caller that needs a context
     * checks for null first.
     */
    public Activity getActivity() {
        return activityReference.get();
    }

    /**
     * Set only in the save-success callback and cleared in release; it stops release from tearing
     * down providers that were never built.
     */
    private boolean isRegisterCompleted;
    private final AtomicReference<Activity> activityReference = new AtomicReference<>();
    /**
     * A single receiver instance is kept so that release can unregister the exact object that was
     * registered.
     */
    private final BroadcastEventReceiver broadcastEventReceiver = new BroadcastEventReceiver();
    private SensorHelper sensorHelper;
    /**
     * Only stored and returned here; it is null until setScreenOrientation is called.
     */
    private final AtomicReference<ActivityOrientation> screenOrientation = new AtomicReference<>();
    /**
     * Created with the manager rather than in the init callback, so showPicture and
     * onActivityResult never meet a null provider.
     */
    private final IPictureSelectorProvider iPictureSelectorProvider = new PictureSelectorProvider();

    /**
     * These stay null until the option save succeeds; every public method that uses them checks
     * for null first.
     */
    private IFloatWindowProvider iFloatWindowProvider;
    private IUserApiProvider iUserApiProvider;
    private INoticeApiProvider iNoticeApiProvider;
    private IReportTaskProvider iReportTaskProvider;
    private IAntiAddictionProvider iAntiAddictionProvider;
    private IRealNameAuthProvider iRealNameAuthProvider;

    /**
     * Copy-on-write sets let the receiver iterate over a snapshot while other code adds callbacks,
     * and adding the same instance twice registers it only once; only the recharge set is ever
     * emptied, by recharge().
     */
    private final CopyOnWriteArraySet<XTApiCallbacks.OnExitGameCallbacks> onExitGameCallbacks = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<XTApiCallbacks.OnAntiAddictionCallbacks> onAntiAddictionCallbacks = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<XTApiCallbacks.OnRealNameAuthCallbacks> onRealNameAuthCallbacks = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<XTApiCallbacks.OnRechargeResultCallbacks> onRechargeResultCallbacks = new CopyOnWriteArraySet<>();

    /**
     * Double-checked locking: the unlocked check avoids synchronizing once the instance exists,
     * and the locked re-check stops two threads from each creating one.
     */
    public static IXTApiManager with() {
        if (manager == null) {
            synchronized (XTApiManager.class) {
                if (manager == null)
                    manager = new XTApiManager();
            }
        }
        return manager;
    }

    @Override
    public void register(Activity activity, String key) {
        // Each overload funnels into the four-argument form; the key variant first turns the key
        // into an Option through Option.getOption.
        register(activity, key, null);
    }

    @Override
    public void register(Activity activity, String key, XTApiCallbacks.OnInitCallbacks callbacks) {
        register(activity, Option.getOption(key), callbacks);
    }

    @Override
    public void register(Activity activity, Option option) {
        register(activity, option, null);
    }

    @Override
    public void register(Activity activity, Option option, XTApiCallbacks.OnInitCallbacks callbacks) {
        // A null argument is reported both to the log and, when present, to onInitFailure with the
        // same message; nothing is stored in that case.
        if (activity == null) {
            LogHelper.d("请检查SDK初始化参数activity == null");
            if (callbacks != null)
                callbacks.onInitFailure("请检查SDK初始化参数activity == null");
            return;
        }
        if (option == null) {
            LogHelper.d("请检查SDK初始化参数option == null");
            if (callbacks != null)
                callbacks.onInitFailure("请检查SDK初始化参数option == null");
            return;
        }
        // The activity is stored before initialization because later broadcasts and callbacks read
        // it through getActivity rather than receiving it as an argument.
        activityReference.set(activity);
        ApplicationWrapper.register(activity);
        initSdkOptions(activity, option, callbacks);
        // Ties teardown to this activity's destruction, so release runs when the host activity
        // goes away.
        XTApiLifecycle.bind(activity).setOnCallback(new XTApiLifecycle.OnLifecycleCallbacks() {
            @Override
            protected void onDestroy(Activity activity) {
                release();
            }
        });
    }

    private void initSdkOptions(Activity activity, Option option, XTApiCallbacks.OnInitCallbacks callbacks) {
        // Debug mode is taken from the raw option before it is checked and saved, so it is set
        // even if the save fails.
        isDebug = option.isDebug();
        Log.d("XTSDK-v" + getVersion(), "========== 开始初始化SDK ===========");
        // The option is validated by checkOptionParams and then saved, and all remaining setup
        // waits for the save's success callback.
        OptionManager.with().save(Option.checkOptionParams(option), new Option.OnOptionSaveCallback() {
            @Override
            public void onSuccess(Option savedOption) {
                // The flag is set before the providers below are assigned; onInitSuccess fires
                // after them, so calls made from inside it find the SDK ready.
                isRegisterCompleted = true;
                Log.d("XTSDK-v" + getVersion(), "========== SDK初始化完成 ==========");

                // The host address comes from the saved option and is applied before the update
                // check below issues its request.
                final String address = savedOption.getIpAddress();
                Log.d("XTSDK-v" + getVersion(), "ip address：" + address);
                HostConstants.initUrl(address);
                // 检查版本更新
                ClientRequest.with().getUpdateResult(activity);
                // 悬窗
                iFloatWindowProvider = createFloatWindow(activity).create();
                // SensorHelper
                sensorHelper = new SensorHelper(activity);
                // Shake or other sensor events come back to onSensorEvent, which toggles the float
                // window.
                sensorHelper.setOnSensorEventListener(XTApiManager.this);
                // 账户中心
                iUserApiProvider = new UserApiProvider(activity);
                // 公告
                iNoticeApiProvider = new NoticeApiProvider();
                // 记录访问
                iReportTaskProvider = new ReportTaskProvider(activity);
                // 防沉迷
                iAntiAddictionProvider = new AntiAddictionProvider(activity);
                // The anti-addiction and real-name providers report their results back to this
                // manager, which relays them to the game's callback sets.
                iAntiAddictionProvider.setOnAntiAddictionCallback(XTApiManager.this);
                // 实名认证
                iRealNameAuthProvider = new RealNameAuthProvider();
                iRealNameAuthProvider.setOnRealNameAuthResultCallback(XTApiManager.this);
                // 注册事件监听(广播)
                registerEventReceiver(activity);
                if (callbacks != null)
                    callbacks.onInitSuccess();
            }

            @Override
            public void onFailure(String error) {
                // On failure nothing else is built, isRegisterCompleted stays false, and the
                // provider-backed methods keep returning early.
                if (callbacks != null)
                    callbacks.onInitFailure(error);
            }
        });
    }

    /**
     * Each action is built by Constant.getAction from the context, and the receiver matches with
     * the same builder, so registration and matching agree. LocalBroadcastManager keeps these
     * events within the app process.
     */
    private void registerEventReceiver(Activity activity) {
        IntentFilter intentFilter = new IntentFilter();
        // 检测手机实名状态
        intentFilter.addAction(Constant.getAction(activity, ".CheckRealNameAuthState"));
        // 实名认证完成
        intentFilter.addAction(Constant.getAction(activity, ".RealNameAuthentication"));
        // 防沉迷任务
        intentFilter.addAction(Constant.getAction(activity, ".AntiAddictionTask"));
        // 充值结果广播
        intentFilter.addAction(Constant.getAction(activity, ".GameRechargeResult"));
        // 退出登录回调
        intentFilter.addAction(Constant.getAction(activity, ".AuthLogoutEvent"));
        // 退出游戏事件
        intentFilter.addAction(Constant.getAction(activity, ".ExitGameCallback"));

        // 注册本地广播
        LocalBroadcastManager.getInstance(activity)
                .registerReceiver(broadcastEventReceiver, intentFilter);
    }

    private void release() {
        // A context is needed to reach LocalBroadcastManager; without one, nothing is unregistered
        // or destroyed.
        if (getActivity() == null) {
            LogHelper.d("clearEvent函数所需上下文为空!");
            return;
        }

        // Unregistering happens even when init never completed, because the receiver object always
        // exists.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastEventReceiver);
        if (isRegisterCompleted) {
            if (iAntiAddictionProvider != null)
                iAntiAddictionProvider.onDestroy();
            if (iUserApiProvider != null)
                iUserApiProvider.onDestroy();
            if (sensorHelper != null)
                sensorHelper.onDestroy();

            // The flag is cleared before showMenu and logout so that a repeated release skips the
            // teardown; logout then sends the leave report, finishes the anti-addiction task and
            // clears the stored account.
            isRegisterCompleted = false;
            showMenu(false);
            logout();
        }
    }

    /**
     * Dispatches each local broadcast by action string to the matching provider or callback set.
     */
    private class BroadcastEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Decides whether a newly checked player may enter. If the configuration has no ID
            // card but the ID-card status is non-zero, the real-name dialog is shown; if a card is
            // present but the visitor time-out flag is set, a time-out dialog is shown. Otherwise
            // the player enters. For example, an empty ID card with status 1 opens the dialog,
            // while an empty ID card with status 0 falls through and reports the result with
            // realNameAuthInfoOk false.
            if (intent.getAction().equals(Constant.getAction(context, ".CheckRealNameAuthState"))) {
                // 检测手机实名状态
                Bundle bundle = intent.getExtras() != null ? intent.getExtras() : Bundle.EMPTY;
                AuthResult authResult = bundle.getParcelable("player_real_name_state");
                SdkConfiguration sdkConfiguration = bundle.getParcelable("console_sdk_configuration");
                // 游客: 非0 - 是 0 - 否
                boolean isVisitors = sdkConfiguration.getVisitors() != 0;
                // 游客在线超时: 非0 - 是 0 - 否
                boolean isVisitorTimeOut = sdkConfiguration.getVisitorTimeOut() != 0;
                // 实名认证信息是否齐全 true - 是 false - 否
                boolean realNameAuthInfoOk = !TextHelper.isEmpty(sdkConfiguration.getIdCard())
                        && !TextHelper.isEmpty(sdkConfiguration.getRealName());

                // 如果实名验证关闭则不需要验证
                if (TextHelper.isEmpty(sdkConfiguration.getIdCard()) && sdkConfiguration.getIdCardStatus() != 0
                        && iRealNameAuthProvider != null) {
                    // Returns here; once the dialog finishes, onRealNameAuthCompleted or
                    // onRealNameAuthCancel runs the same entry steps as the code below.
                    iRealNameAuthProvider.setVisitors(isVisitors).setOnlineTimeOut(isVisitorTimeOut)
                            .showRealNameAuthAlertDialog(getActivity());
                    return;
                }

                if (TextHelper.isNotEmpty(sdkConfiguration.getIdCard()) && isVisitorTimeOut
                        && iAntiAddictionProvider != null) {
                    iAntiAddictionProvider.showRealNamePlayerOnlineTimeOutDialog(getActivity());
                    return;
                }

                // The uid comes from the player's state parcel, while the name and card come from
                // the console configuration.
                notifyRealNameAuthResultChanged(AuthResult.buildRealNameAuthResult(authResult.getUid(),
                        sdkConfiguration.getRealName(), sdkConfiguration.getIdCard(), realNameAuthInfoOk));

                if (iAntiAddictionProvider != null) {
                    String cardId = AccountManager.with().getIdCard();
                    // The task is told whether the stored account has an ID card, which is read
                    // from AccountManager rather than from this broadcast.
                    iAntiAddictionProvider.startTask(TextHelper.isNotEmpty(cardId));
                }
                if (iReportTaskProvider != null) {
                    // Sends report 1 when the player enters; logout sends 0.
                    iReportTaskProvider.send(1);
                }
                if (iNoticeApiProvider != null) {
                    iNoticeApiProvider.getNoticeContent(getActivity());
                }
                // The float window is shown only after the player is let in, which is the final
                // step of every entry path.
                showFloatWindow(true);
            } else if (intent.getAction().equals(Constant.getAction(context, ".RealNameAuthentication"))) {
                // 实名认证完成
                Bundle bundle = intent.getExtras() != null ? intent.getExtras() : Bundle.EMPTY;
                AuthResult authResult = bundle.getParcelable("real_name_authentication_result");

                // A missing parcel arrives as null, and notifyRealNameAuthResultChanged logs it
                // and drops it.
                notifyRealNameAuthResultChanged(authResult);
            } else if (intent.getAction().equals(Constant.getAction(context, ".AntiAddictionTask"))) {
                // 完成防沉迷任务
                if (iAntiAddictionProvider != null) {
                    iAntiAddictionProvider.finishTask(context);
                }
            } else if (intent.getAction().equals(Constant.getAction(context, ".GameRechargeResult"))) {
                // 充值结果广播
                Bundle bundle = intent.getExtras() != null ? intent.getExtras() : Bundle.EMPTY;
                // A missing extra is read as 0.
                int result = bundle.getInt("game_recharge_result", 0);
                // The set holds at most the callback from the latest recharge() call, because
                // recharge clears the set before adding its own callback.
                for (XTApiCallbacks.OnRechargeResultCallbacks callbacks : onRechargeResultCallbacks) {
                    callbacks.onCallback(result);
                }
            } else if (intent.getAction().equals(Constant.getAction(context, ".AuthLogoutEvent"))) {
                // Logout events are handed to UserApiDispatcher, which holds the callbacks added
                // through setOnLogoutCallback.
                UserApiDispatcher.with().notifyOnLogoutCallback(intent);
            } else if (intent.getAction().equals(Constant.getAction(context, ".ExitGameCallback"))) {
                // 退出游戏
                for (XTApiCallbacks.OnExitGameCallbacks callbacks : onExitGameCallbacks) {
                    callbacks.onCallback();
                }
            }
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A null activity argument is logged and ignored; the result itself is forwarded along
        // with the stored activity.
        if (activity == null) {
            LogHelper.d("onActivityResult函数所需上下文为空!");
            return;
        }
        iPictureSelectorProvider.setOnActivityResult(getActivity(), requestCode, resultCode, data);
    }

    public static boolean isDebug() {
        return isDebug;
    }

    /**
     * Wraps a FloatingView in a float window pinned to the start/top corner.
     */
    private IFloatWindowProvider createFloatWindow(Context context) {
        return new FloatWindow.Builder(context)
                .setContentView(createFloatWindowView(context))
                .setSidePattern(3)
                .setGravity(Gravity.START | Gravity.TOP)
                .setAlpha(1, .5f)
                .build();
    }

    private FloatingView createFloatWindowView(Context context) {
        FloatingView floatingView = new FloatingView(context);
        // Tapping the float view opens the menu, which becomes the login dialog instead when the
        // user has no auth token.
        floatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(true);
            }
        });
        return floatingView;
    }

    @Override
    public void showFloatWindow(boolean visible) {
        // Before init completes this only logs, so early calls are dropped rather than deferred.
        if (iFloatWindowProvider == null) {
            LogHelper.d("SDK初始化未完成!");
            return;
        }
        iFloatWindowProvider.setVisible(visible);
    }

    @Override
    public boolean isShowingFloatWindow() {
        if (iFloatWindowProvider == null) {
            LogHelper.d("SDK初始化未完成!");
            return false;
        }
        return iFloatWindowProvider.isShowing();
    }

    @Override
    public void onSensorEvent() {
        // Toggles the float window: it is shown only if the user holds an auth token and it is
        // currently hidden, and in every other case it is hidden. For example, a logged-in user
        // with the window showing gets showFloatWindow(false).
        boolean isFloatWindowShowing = isShowingFloatWindow();
        showFloatWindow(AccountManager.with().isAuthToken() && !isFloatWindowShowing);
    }

    @Override
    public void showMenu(boolean show) {
        if (getActivity() == null) {
            LogHelper.d("showMenu函数所需上下文为空!");
            return;
        }
        // A request to show the menu without an auth token opens the login dialog instead. If the
        // user provider is still null, the code falls through and shows the menu anyway.
        if (show && !AccountManager.with().isAuthToken()) {
            // 如果未登录调用显示窗口方法则跳转到登录界面
            if (iUserApiProvider != null) {
                iUserApiProvider.showAuthDialog();
                return;
            }
        }
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        // The fixed tag lets a later call find the menu fragment added here, in order to replace
        // or dismiss it.
        Fragment fragment = fragmentManager.findFragmentByTag("xian_tu_menu_content");
        try {
            if (show) {
                // A visible menu is removed before a new one is shown, so repeated show calls
                // replace the menu rather than stacking copies.
                if (fragment != null && fragment.isVisible()) {
                    // commitAllowingStateLoss lets the transaction run even after the activity has
                    // saved its state, instead of throwing.
                    fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
                }
                new MenuFragment().showDialog(fragmentManager, "xian_tu_menu_content");
            } else {
                // Only a visible MenuFragment is dismissed; a fragment under that tag of any other
                // type is left alone.
                if (fragment != null && fragment.isVisible() && fragment instanceof MenuFragment) {
                    ((MenuFragment) fragment).dismissAllowingStateLoss();
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), (show ? "show" : "dismiss") + " menu failure!");
        }
    }

    @Override
    public ActivityOrientation getScreenOrientation() {
        return screenOrientation.get();
    }

    @Override
    public void setScreenOrientation(ActivityOrientation orientation) {
        screenOrientation.set(orientation);
    }

    @Override
    public void showPrivacyAgreementDialog(Activity activity, XTApiCallbacks.OnAuthorizeCallbacks callbacks) {
        if (activity == null) {
            LogHelper.d("showPrivacyAgreementDialog需要的上下文为空!");
            return;
        }
        // The prompt is skipped only when all three checks pass: the permissions are granted, the
        // stored flag says the dialog was accepted, and the cached version equals "2.1.2". Because
        // that version defaults to "2.1.2" when nothing is stored, a missing entry passes the
        // version check, and the flag alone decides.
        final boolean hasPermission = PermissionHelper.hasPermissions(activity, PermissionsPromptDialog.PERMISSION);
        final boolean oldDialogShowState = PreferencesHelper.getDefault()
                .getBoolean("show_permissions_dialog");
        final String cacheVersion = PreferencesHelper.getDefault()
                .getString("sdk_last_cache_version", "2.1.2");
        LogHelper.d("检测权限与协议协议是否授权:" + hasPermission);
        if (hasPermission && oldDialogShowState && cacheVersion.equals("2.1.2")) {
            // 已经授权
            PreferencesHelper.getDefault().put("sdk_last_cache_version", "2.1.2");
            LogHelper.d("已授权，并同意隐私协议!");
            if (callbacks != null)
                callbacks.onGranted();
            return;
        }
        LogHelper.d("弹出权限与协议协议弹框");
        PermissionsPromptDialog dialog = new PermissionsPromptDialog();
        dialog.showDialog(activity.getFragmentManager());
        dialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only confirming stores the version and the accepted flag; cancelling stores
                // nothing, so the dialog appears again on the next call.
                PreferencesHelper.getDefault().put("sdk_last_cache_version", "2.1.2");
                PreferencesHelper.getDefault().put("show_permissions_dialog", true);
                LogHelper.d("授权完成，并同意隐私协议!");
                if (callbacks != null)
                    callbacks.onGranted();
            }
        });
        dialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callbacks != null)
                    callbacks.onDenied();
            }
        });
    }

    @Override
    public void login(XTApiCallbacks.OnAuthCallbacks callbacks) {
        if (iUserApiProvider == null) {
            LogHelper.d("SDK初始化未完成!");
            return;
        }
        iUserApiProvider.login(callbacks);
    }

    @Override
    public void logout() {
        // Report 0 marks the leave event, paired with the report 1 sent on entry.
        if (iReportTaskProvider != null)
            iReportTaskProvider.send(0);
        showMenu(false);
        showFloatWindow(false);
        // The token is read before the account is cleared so it can still be passed to the user
        // provider's logout below.
        String token = AccountManager.with().getToken();
        // Account data is cleared only when a token exists and the anti-addiction provider is
        // built, so a logout before init leaves stored accounts in place.
        if (TextHelper.isNotEmpty(token) && iAntiAddictionProvider != null) {
            iAntiAddictionProvider.finishTask(getActivity());
            AccountManager.with().clearAccount();
            AccountManager.with().clearSecondaryAccount();
        }
        // The dispatcher's logout event is set up before the provider's logout starts.
        UserApiDispatcher.with().setLogoutResultCallbackEvent(getActivity());
        if (iUserApiProvider != null)
            iUserApiProvider.logout(token);
    }

    @Override
    public void setOnLogoutCallback(XTApiCallbacks.OnLogoutCallbacks callbacks) {
        UserApiDispatcher.with().addLogoutCallback(callbacks);
    }

    @Override
    public boolean isAfterSwitchAccountAutoLogin() {
        if (iUserApiProvider == null) {
            LogHelper.d("SDK初始化未完成!");
            return false;
        }
        return iUserApiProvider.isAfterSwitchAccountAutoLogin();
    }

    @Override
    public void setAfterSwitchAccountAutoLogin(boolean enabled) {
        if (iUserApiProvider == null) {
            LogHelper.d("SDK初始化未完成!");
            return;
        }
        iUserApiProvider.setAfterSwitchAccountAutoLogin(enabled);
    }

    @Override
    public void startAutoLogin() {
        if (iUserApiProvider == null) {
            LogHelper.d("SDK初始化未完成!");
            return;
        }
        // Auto login goes through the same auth dialog that showMenu opens for users without a
        // token.
        iUserApiProvider.showAuthDialog();
    }

    @Override
    public void setUserPlayerCharacters(RoleBody roleBody, XTApiCallbacks.OnUserPlayerCharactersCallbacks callbacks) {
        if (iUserApiProvider == null) {
            LogHelper.d("SDK初始化未完成!");
            return;
        }
        iUserApiProvider.setUserPlayerCharacters(roleBody, callbacks);
    }

    @Override
    public void setOnAntiAddictionCallbacks(XTApiCallbacks.OnAntiAddictionCallbacks callbacks) {
        // Callbacks accumulate and are never removed; each one receives every later online-time
        // state.
        onAntiAddictionCallbacks.add(callbacks);
    }

    @Override
    public void onlineTimeState(int state) {
        // Relays each state reported by the anti-addiction provider to every registered callback.
        for (XTApiCallbacks.OnAntiAddictionCallbacks callbacks : onAntiAddictionCallbacks) {
            callbacks.onCallback(state);
        }
    }

    @Override
    public void showRealNameAlertDialog(Activity activity, boolean isVisitors, boolean isTimeOut, boolean mustCheckAuth) {
        // Before init the provider is null and the call does nothing.
        if (iRealNameAuthProvider != null)
            iRealNameAuthProvider.setVisitors(isVisitors).setOnlineTimeOut(isTimeOut)
                    .showRealNameAuthAlertDialog(activity);
    }

    @Override
    public void setOnRealNameAuthCallbacks(XTApiCallbacks.OnRealNameAuthCallbacks callbacks) {
        onRealNameAuthCallbacks.add(callbacks);
    }

    public void notifyRealNameAuthResultChanged(AuthResult result) {
        // A null result is logged and not delivered, so callbacks never receive null.
        if (result == null) {
            LogHelper.e("实名认证异常!");
            return;
        }
        for (XTApiCallbacks.OnRealNameAuthCallbacks callbacks : onRealNameAuthCallbacks) {
            callbacks.onCallback(result);
        }
    }

    @Override
    public void onRealNameAuthCompleted(int authState, String uId, String realName, String cardId) {
        // The result is built from the name and card only, then the same entry steps as the
        // broadcast path follow: report 1, the anti-addiction task, the notice and the float
        // window.
        notifyRealNameAuthResultChanged(AuthResult.buildRealNameAuthResult(realName, cardId));
        if (iReportTaskProvider != null)
            iReportTaskProvider.send(1);
        if (iAntiAddictionProvider != null)
            iAntiAddictionProvider.startTask(TextHelper.isNotEmpty(cardId));
        if (iNoticeApiProvider != null) {
            iNoticeApiProvider.getNoticeContent(getActivity());
        }
        showFloatWindow(true);
    }

    @Override
    public void showAntiAddictionAlertDialog() {
        if (iAntiAddictionProvider != null) {
            String cardId = AccountManager.with().getIdCard();
            // The second argument is true when the stored account has an ID card.
            iAntiAddictionProvider.showAntiAddictionAlertDialog(getActivity(), !cardId.isEmpty(), true);
        }
    }

    @Override
    public void onRealNameAuthCancel(boolean isVisitors, boolean isMinor, boolean isTimeOut) {
        if (isVisitors && isTimeOut) {
            if (iAntiAddictionProvider != null) {
                iAntiAddictionProvider.setOnlineTimeOut(true)
                        .showNonRealNamePlayerTimeOutOnlineDialog(getActivity());
            }
            return;
        }
        if (isVisitors) {
            notifyRealNameAuthResultChanged(AuthResult.buildRealNameAuthResult(0));
            if (iAntiAddictionProvider != null) {
                String cardId = AccountManager.with().getIdCard();
                iAntiAddictionProvider.startTask(TextHelper.isNotEmpty(cardId));
            }

            if (iReportTaskProvider != null)
                iReportTaskProvider.send(1);
            if (iNoticeApiProvider != null) {
                iNoticeApiProvider.getNoticeContent(getActivity());
            }
            showFloatWindow(true);
            return;
        }
        if (isMinor) {
            notifyRealNameAuthResultChanged(AuthResult.buildRealNameAuthResult(-1));
            if (iAntiAddictionProvider != null) {
                String cardId = AccountManager.with().getIdCard();
                iAntiAddictionProvider.startTask(TextHelper.isNotEmpty(cardId));
            }
            if (iReportTaskProvider != null)
                iReportTaskProvider.send(1);
            if (iNoticeApiProvider != null) {
                iNoticeApiProvider.getNoticeContent(getActivity());
            }
            showFloatWindow(true);
            return;
        }
        if (iAntiAddictionProvider != null) {
            iAntiAddictionProvider.setVisitors(false)
                    .showNonRealNamePlayerTimeOutOnlineDialog(getActivity());
        }
    }

    @Override
    public void recharge(OrderBody body, XTApiCallbacks.OnRechargeResultCallbacks callbacks) {
        // The set is cleared first so only this call's callback receives the next recharge-result
        // broadcast; the callback is registered even when the purchase screen is not opened.
        onRechargeResultCallbacks.clear();
        onRechargeResultCallbacks.add(callbacks);
        // 需要传递的子账号创建时传递过来的用户信息
        SecondaryAccountLoginResult result = AccountManager.with().getSecondaryAccount();
        // Opening the purchase screen requires both an auth token and a stored secondary account
        // with a non-empty play token; otherwise the user sees the login toast.
        if (AccountManager.with().isAuthToken() && result != null && !TextHelper.isEmpty(result.getUserPlayToken())) {
            // 跳转充值界面
            Intent intent = new Intent(getActivity(), GamePropsBuyActivity.class);
            // The order body is packed by GamePropsBuyActivity.toBundle, so the activity unpacks
            // it in a matching format.
            intent.putExtras(GamePropsBuyActivity.toBundle(body));
            getActivity().startActivity(intent);
        } else {
            ToastHelper.show("请先登录");
        }
    }

    @Override
    public void showPicture(XTApiCallbacks.OnPictureSelectedCallbacks callbacks) {
        iPictureSelectorProvider.show(getActivity(), callbacks);
    }

    @Override
    public void showExitGameAlertDialog(XTApiCallbacks.OnExitGameCallbacks callbacks) {
        // Without a stored activity there is no fragment manager, and the dialog is silently
        // skipped.
        if (getActivity() == null)
            return;
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        new MsgAlertDialog.Builder()
                .setTitle("退出游戏")
                .setMessage("是否退出游戏")
                .setOnConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Confirming calls only the callback given here; cancelling invokes
                        // nothing.
                        if (callbacks != null)
                            callbacks.onCallback();
                    }
                })
                .show(fragmentManager);
    }

    @Override
    public void setOnExitGameCallback(XTApiCallbacks.OnExitGameCallbacks callbacks) {
        // These listeners are notified by the exit-game broadcast, not by the alert dialog.
        onExitGameCallbacks.add(callbacks);
    }

    @Override
    public void exit() {
        if (getActivity() != null) {
            // The home screen is brought forward first, so the launcher is visible while the app's
            // activities finish.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
        }
        // Every activity tracked by ApplicationWrapper is finished before the process is killed.
        for (Activity activity : ApplicationWrapper.getActivitiesByApplication()) {
            activity.finish();
        }
        // Killing the process ends it immediately, so no lifecycle callback, including release, is
        // guaranteed to run.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    public String getVersion() {
        // The same string appears in the initialization log tags and as the version literal used
        // by the privacy check.
        return "2.1.2";
    }
}
