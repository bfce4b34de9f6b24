/*
 * Immutable login or real-name result carried as a Parcelable. Each static factory fills only the
 * fields its case needs and leaves the others null.
 */
package com.ixtalor.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 登录与实名认证结果
 */
public class AuthResult implements Parcelable {
    private final int code;
    private final String uid;
    private final String token;
    private final String idCard;
    private final String realName;

    /**
     * Arguments go in the order code, uid, token, idCard, realName, and createFromParcel passes
     * the parcel values back in this same order.
     */
    public AuthResult(int code, String uid, String token, String idCard, String realName) {
        this.code = code;
        this.uid = uid;
        this.token = token;
        this.idCard = idCard;
        this.realName = realName;
    }

    /**
     * 实名认证完成
     */
    public static AuthResult buildRealNameAuthResult(String realName, String cardId) {
        // Callers pass realName first, but the constructor takes idCard before realName. The code
        // is fixed at 1, and uid and token stay null.
        return new AuthResult(1, null, null, cardId, realName);
    }

    public static AuthResult buildRealNameAuthResult(int code) {
        return new AuthResult(code, null, null, null, null);
    }

    /**
     * 实名信息齐全时code为1, 否则为0
     */
    public static AuthResult buildRealNameAuthResult(String uid, String realName, String idCard, boolean ok) {
        // For example, ok = false gives code 0 but still keeps the uid, idCard and realName that
        // were passed.
        return new AuthResult(ok ? 1 : 0, uid, null, idCard, realName);
    }

    public int getCode() {
        return code;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public String getIdCard() {
        return idCard;
    }

    public String getRealName() {
        return realName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes one int and then four strings. createFromParcel reads them in exactly this
        // sequence, so a new field must be added in both places.
        dest.writeInt(code);
        dest.writeString(uid);
        dest.writeString(token);
        dest.writeString(idCard);
        dest.writeString(realName);
    }

    public static final Creator<AuthResult> CREATOR = new Creator<AuthResult>() {
        @Override
        public AuthResult createFromParcel(Parcel in) {
            return new AuthResult(in.readInt(), in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AuthResult[] newArray(int size) {
            return new AuthResult[size];
        }
    };
}
