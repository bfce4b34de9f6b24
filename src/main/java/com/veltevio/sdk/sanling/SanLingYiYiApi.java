/*
 * Adapts the bridge's login, payment, role report, exit and real-name queries to XTApiManager
 * calls, and turns its callbacks into the bridge's notify methods. A lazily created singleton
 * reads the game id, key and name from manifest metadata. initSdk must run first: it registers
 * those values, installs the anti-addiction, real-name and logout listeners, then sets isInit.
 * Login saves uid and token; it completes at once when an ID card number comes back, otherwise it
 * completes later through the real-name callback. The saved ID card number feeds the age lookup
 * and is cleared on account logout or forced offline.
 */
package com.veltevio.sdk.sanling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.veltevio.sdk.access.GPSDKGamePayment;
import com.veltevio.sdk.access.GPSDKPlayerInfo;
import com.veltevio.sdk.access.IGPExitObsv;
import com.veltevio.sdk.access.IGPOpenCertWindowObsv;
import com.veltevio.sdk.access.IGPPayObsv;
import com.veltevio.sdk.access.IGPQueryCertInfoObsv;
import com.veltevio.sdk.access.IGPSDKInitObsv;
import com.veltevio.sdk.access.IGPUploadPlayerInfoObsv;
import com.veltevio.sdk.access.IGPUserObsv;
import com.veltevio.sdk.bridge.IBridgeApi;
import com.veltevio.sdk.util.ManifestUtils;
import com.veltevio.sdk.util.ToastUtils;
import com.ixtalor.sdk.XTApiCallbacks;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.AuthResult;
import com.ixtalor.sdk.data.Option;
import com.ixtalor.sdk.data.OrderBody;
import com.ixtalor.sdk.data.RoleBody;

/**
 * Singleton bridge; all state below lives for the process and is shared by every callback.
 */
public class SanLingYiYiApi extends IBridgeApi {
    private static final String TAG = "SanLingYiYiApi";
    private static SanLingYiYiApi sInstance;
    /**
     * Observer from the latest login call, kept so the real-name callback can finish that login.
     */
    private IGPUserObsv userObsv;
    private String uid;
    private String token;
    private String game_id = "";
    private String game_name = "";
    private String game_key = "";
    private String game_url = "https://api.3011.cn";
    /**
     * An empty string means no verified ID card. It is set by login or the real-name callback and
     * reset by account logout and by anti-addiction cases 2 and 3.
     */
    private String mIdCard = "";
    private boolean isInit = false;

    private SanLingYiYiApi() {
        // With no metadata bundle, game_id, game_key and game_name keep their empty defaults.
        Bundle bundle = ManifestUtils.getManifestMetaData();
        if (bundle != null) {
            gp_pid = bundle.getInt("gp_pid");
            // Bundle.getInt returns 0 for a missing key, so an absent id becomes the text "0".
            game_id = bundle.getInt("slyy_game_id")+"";
            game_key = bundle.getString("slyy_game_key");
            game_name = bundle.getString("slyy_game_name");
        }
    }

    public static SanLingYiYiApi getInstance() {
        if (sInstance == null) {
            synchronized (SanLingYiYiApi.class) {
                // The second check inside the lock stops a thread that waited on the lock from
                // building another instance.
                if (sInstance == null) {
                    sInstance = new SanLingYiYiApi();
                }
            }
        }
        return sInstance;
    }

    @Override
    public void initSdk(Context context, String appId, String appKey, IGPSDKInitObsv gpInitObsv) {
        // Registers with the current activity and the manifest values read in the constructor, not
        // with the context, appId or appKey arguments.
        XTApiManager.with().register(getActivity(),
                Option.newBuilder()
                .setPromoteId("0")
                .setPromoteAccount("自然注册")
                .setGameId(game_id)
                .setGameName(game_name)
                .setAccessKey(game_key)
                .setIpAddress(game_url)
                .setDebug(false)
                .build());
        // 防沉迷回调
        XTApiManager.with().setOnAntiAddictionCallbacks(mOnlineTimeCallback);

        // 实名认证回调
        XTApiManager.with().setOnRealNameAuthCallbacks(mAuthCallback);

        // 注销账号回调
        XTApiManager.with().setOnLogoutCallback(mLogoutCallback);

        Log.d(TAG, "初始化成功");

        notifyGuopanInitObsv(gpInitObsv, 0);
        // Only from here on do onActivityResult and onNewIntent pass events on.
        isInit = true;
    }

    @Override
    public void login(Activity activity, IGPUserObsv obsv) {
        // Saved before the XT login starts so a later real-name callback can still reach this
        // observer.
        userObsv = obsv;
        XTApiManager.with().login(new XTApiCallbacks.OnAuthCallbacks() {
            @Override
            public void onAuthSuccess(AuthResult auth) {
                Log.w(TAG, "登录回调：登录成功");
                uid = auth.getUid();
                token = auth.getToken();
                mIdCard = auth.getIdCard();
                // With no ID card number nothing is reported here; the login finishes when
                // mAuthCallback calls onAuthCallback.
                if (!TextUtils.isEmpty(mIdCard)){
                    loginSimulation(uid, "", token, gp_pid, null, obsv);
                }
            }
            @Override
            public void onAuthFailure(String msg) {
                Log.w(TAG, "登录回调：登录失败");
                // Login failure is reported to the observer with code 1.
                notifyGuopanUserObsv(obsv, 1);
            }

            @Override
            public void onDeclinePrivacyAgreement() {
                // Declining the privacy agreement reports nothing to any observer.
                Log.w(TAG, "拒绝 SDK 授权与隐私协议");
            }
        });
    }

    /**
     * SDK注销回调
     */
    XTApiCallbacks.OnLogoutCallbacks mLogoutCallback = new XTApiCallbacks.OnLogoutCallbacks() {
        @Override
        public void onCallback(int result) {
            // Result 1 clears the ID card and signals logout; -1 only logs; any other value is
            // ignored.
            switch (result) {
                case 1:
                    Log.w(TAG, "注销回调：大号注销成功");
                    mIdCard = "";
                    notifySDKLogoutSuccess();
                    break;
                case -1:
                    Log.w(TAG, "注销回调：大号注销失败");
                    break;
            }
        }
    };

    @Override
    public void reLogin(Context context, final IGPUserObsv obsv) {
        Log.d(TAG, "调用reLogin");
        // Clears bridge state first, then the XT session, then starts a fresh login on the current
        // activity.
        super.logout();
        XTApiManager.with().logout();
        login(getActivity(), obsv);
    }

    @Override
    public void logout() {
        Log.d(TAG, "调用渠道logout");
        super.logout();
        XTApiManager.with().logout();
    }

    @Override
    public void buy(GPSDKGamePayment gpsdkGamePayment, final IGPPayObsv gpPayObsv) {
        OrderBody orderBody = new OrderBody();
        orderBody.setProductName(gpsdkGamePayment.mItemName);  // 商品名称
        orderBody.setProductDesc(gpsdkGamePayment.mPaymentDes); // 商品描述
        // The price is rendered as text and parsed back, so 6 becomes 6.0; text that is not a
        // number throws NumberFormatException.
        orderBody.setProductPrice(Double.parseDouble(String.valueOf(gpsdkGamePayment.mItemPrice))); // 商品价格
        orderBody.setCpNumber(gpsdkGamePayment.mSerialNumber);  //订单号
        orderBody.setGameServerId(gpsdkGamePayment.mServerId); //游戏服务器ID
        orderBody.setGameServerName(gpsdkGamePayment.mServerName);  //游戏服务器名称
        orderBody.setRoleId(gpsdkGamePayment.mPlayerId);    //订单回调中的角色ID
        orderBody.setRoleName(gpsdkGamePayment.mPlayerNickName);  //订单回调中的角色名称

        XTApiManager.with().recharge(orderBody, new XTApiCallbacks.OnRechargeResultCallbacks() {
            @Override
            public void onCallback(int orderState) {
                // orderState == 1 支付成功，其余均按支付失败处理
                if(orderState == 1){
                    Log.e(TAG, "支付回调：支付成功");
                    notifyGuopanPayObsv(gpPayObsv, 0);
                }else{
                    Log.e(TAG, "支付回调：支付失败");
                    notifyGuopanPayObsv(gpPayObsv, 1000);
                }
            }
        });
    }

    @Override
    public void uploadPlayerInfo(GPSDKPlayerInfo playerInfo, IGPUploadPlayerInfoObsv obsv) {
        // The base class sees every report, but only type 100 goes on to XT.
        super.uploadPlayerInfo(playerInfo, obsv);
        if(playerInfo.mType == 100){
            RoleBody roleBody = new RoleBody();
            roleBody.setServerId(playerInfo.mServerId);
            roleBody.setServerName(playerInfo.mServerName);  //游戏服务器名称
            roleBody.setRoleId(playerInfo.mPlayerId);    //角色ID
            roleBody.setRoleName(playerInfo.mPlayerNickName);  //角色名称
            roleBody.setRoleLevel(playerInfo.mGameLevel);    //角色等级
            roleBody.setRoleVipLevel(playerInfo.mGameVipLevel);  //角色vip等级
            // The balance is sent as text, so 250 becomes "250".
            roleBody.setRoleGold(String.valueOf(playerInfo.mBalance));    //游戏货币
            // Role fields with no source in GPSDKPlayerInfo are sent as empty strings.
            roleBody.setRoleDiamond("");    //游戏钻石
            roleBody.setRoleProfession("");    //角色职业
            roleBody.setReincarnationLevel("");    //角色转生等级
            roleBody.setCombat("");    //角色战力
            roleBody.setExtend(""); //扩展字段
            // Both result callbacks are empty, so the outcome of this upload reaches no observer.
            XTApiManager.with().setUserPlayerCharacters(roleBody, new XTApiCallbacks.OnUserPlayerCharactersCallbacks() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(String json) {

                }
            });
        }

    }

    @Override
    public void exit(final IGPExitObsv obsv) {
        XTApiManager.with().showExitGameAlertDialog(new XTApiCallbacks.OnExitGameCallbacks() {
            @Override
            public void onCallback() {
                // Closing through the exit dialog always reports code 1.
                notifyGuopanExitObsv(obsv, 1);
            }
        });
    }

    /**
     * Finishes a login that onAuthSuccess held back, using the uid and token it saved (null if it
     * never ran). Failed or missing verification passes "", so the login still completes and
     * queryCertInfo later reports defaults.
     */
    private void onAuthCallback(String idCard) {
        mIdCard = idCard;
        loginSimulation(uid, "", token, gp_pid, null, userObsv);
    }

    private static IGPQueryCertInfoObsv queryCertInfoObsv;
    @Override
    public void queryCertInfo(IGPQueryCertInfoObsv obsv) {
        try{
            queryCertInfoObsv = obsv;
            // No ID card number gives the default result.
            if (TextUtils.isEmpty(mIdCard)) {
                notifyDefaultQueryCerInfoObsv(obsv);
            } else {
                // A -1 age, or any exception such as a too-short number, falls back to the default
                // result.
                int age = getAgeFromIdCard(mIdCard);
                if(age != -1){
                    notifyQueryCerInfoObsv(obsv, 0, true, age);
                }else{
                    notifyDefaultQueryCerInfoObsv(obsv);
                }
            }
        }catch (Exception e){
            Log.d(TAG, "queryCertInfo error");
            notifyDefaultQueryCerInfoObsv(obsv);
        }
    }

    @Override
    public void openCertWindow(IGPOpenCertWindowObsv obsv) {
        // No certification window is opened; the observer always gets the default result.
        notifyDefaultOpenCertWindowObsv(obsv);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Before initSdk, results are passed to neither XT nor the base class.
        if (isInit) {
            XTApiManager.with().onActivityResult(activity, requestCode, resultCode, data);
            super.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public void onNewIntent(Activity activity, Intent data) {
        // New intents go only to the base class, never to XT.
        if (isInit) {
            super.onNewIntent(activity, data);
        }
    }

    private int getAgeFromIdCard(String idCard) {
        // A 15-character number uses a 2-digit year; any other length uses 4. The birth date
        // starts at index 6.
        int yearLength = idCard.length()==15?2:4; // 出生日期从第7位开始，15位身份证年份为2位，18位为4位
        // For 18 characters, "xxxxxx19900101xxxx" yields "1990"+"01"+"01" = "19900101". For 15,
        // "xxxxxx900101xxx" yields "19"+"90"+"01"+"01" = "19900101". Inputs shorter than the slice
        // throw StringIndexOutOfBoundsException, which queryCertInfo catches.
        String birthdayStr = (yearLength==2?"19":"") + idCard.substring(6,yearLength+6)+idCard.substring(yearLength+6,yearLength+8)+idCard.substring(yearLength+8,yearLength+10);
        // The caller treats a return of -1 as having no age.
        return getAgeByBirthdayyyyyMMdd(birthdayStr);
    }

    /**
     * 实名认证回调
     */
    private final XTApiCallbacks.OnRealNameAuthCallbacks mAuthCallback = new XTApiCallbacks.OnRealNameAuthCallbacks() {
        @Override
        public void onCallback(AuthResult auth) {
            // Codes 1, 0 and -1 all finish the pending login, with an ID card only for 1. Code 2
            // signals logout instead of logging in, and other codes are ignored.
            switch (auth.getCode()) {
                case 1:
                    Log.w(TAG, "AuthCallback：实名认证成功");
                    onAuthCallback(auth.getIdCard());
                    break;
                case 0:
                    Log.w(TAG, "实名认证回调：未实名认证");
                    onAuthCallback("");
                    break;
                case -1:
                    Log.w(TAG, "实名认证回调：实名失败");
                    onAuthCallback("");
                    break;
                case 2:
                    Log.w(TAG, "实名认证回调：实名完成，但达到防沉迷限制");
                    notifySDKLogoutSuccess();
                    break;
            }
        }
    };


    /**
     * 在线时长及防沉迷回调
     */
    private final XTApiCallbacks.OnAntiAddictionCallbacks mOnlineTimeCallback = new XTApiCallbacks.OnAntiAddictionCallbacks() {
        @Override
        public void onCallback(final int limitType) {
            // Types 0 and 1 only log; types 2 and 3 clear the ID card, show a toast and signal
            // logout; other values are ignored.
            switch (limitType) {
                case 0:
                    Log.w(TAG, "防沉迷回调：用户满足防沉迷限制不做处理");
                    break;
                case 1:
                    Log.w(TAG, "防沉迷回调：限制用户游戏收益");
                    break;
                case 2:
                    Log.w(TAG, "防沉迷回调：超过限定防沉迷时间，用户下线！");
                    mIdCard = "";
                    ToastUtils.show("超过限定防沉迷时间了，强制下线");
                    notifySDKLogoutSuccess();
                    break;
                case 3:
                    Log.w(TAG, "防沉迷回调：疲劳时间，用户下线！");
                    mIdCard = "";
                    ToastUtils.show("疲劳时间，用户下线");
                    notifySDKLogoutSuccess();
                    break;
            }
        }
    };

}
