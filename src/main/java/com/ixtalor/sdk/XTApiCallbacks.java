/*
 * Callback interfaces for the SDK's operations. Most carry one int code or one object, with the
 * code meanings stated on the interface.
 */
package com.ixtalor.sdk;

import android.net.Uri;

import com.ixtalor.sdk.data.AuthResult;

/**
 * SDK回调
 */
public interface XTApiCallbacks {

    interface OnInitCallbacks {
        void onInitSuccess();

        void onInitFailure(String error);
    }

    interface OnAuthorizeCallbacks {
        void onGranted();

        void onDenied();
    }

    /**
     * Declining the privacy agreement has its own callback, apart from an ordinary auth failure.
     */
    interface OnAuthCallbacks {
        void onAuthSuccess(AuthResult auth);

        void onAuthFailure(String msg);

        void onDeclinePrivacyAgreement();
    }

    /**
     * 1 - 注销成功, -1 - 注销失败
     */
    interface OnLogoutCallbacks {
        void onCallback(int result);
    }

    interface OnUserPlayerCharactersCallbacks {
        void onSuccess();

        void onFailure(String json);
    }

    /**
     * 0 - 正常, 1 - 限制收益, 2 - 超过限定时间, 3 - 疲劳时间
     */
    interface OnAntiAddictionCallbacks {
        void onCallback(int limitType);
    }

    /**
     * Delivers the full AuthResult rather than a status code.
     */
    interface OnRealNameAuthCallbacks {
        void onCallback(AuthResult auth);
    }

    /**
     * 1 - 支付成功, 0 - 未支付
     */
    interface OnRechargeResultCallbacks {
        void onCallback(int orderState);
    }

    /**
     * Hands back the picked picture as a Uri.
     */
    interface OnPictureSelectedCallbacks {
        void onCallback(Uri uri);
    }

    interface OnExitGameCallbacks {
        void onCallback();
    }
}
