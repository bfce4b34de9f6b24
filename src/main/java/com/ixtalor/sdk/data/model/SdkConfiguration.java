/*
 * Reads server settings directly from the JSON object it wraps, which it holds without copying.
 * Each getter therefore reflects that object's current content and returns 0 or "" when a key is
 * missing.
 */
package com.ixtalor.sdk.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台SDK配置: 游客、游客超时与实名信息, 保存登录接口返回的JSON
 */
public class SdkConfiguration implements Parcelable {
    private final JSONObject json;

    public SdkConfiguration(JSONObject json) {
        this.json = json;
    }

    public int getVisitors() {
        return json.optInt("visitors");
    }

    public int getVisitorTimeOut() {
        return json.optInt("visitor_time_out");
    }

    public String getIdCard() {
        return json.optString("id_card");
    }

    public String getRealName() {
        return json.optString("real_name");
    }

    public int getIdCardStatus() {
        return json.optInt("id_card_status");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcels the JSON as its text form. CREATOR parses the text back and wraps any
        // JSONException in IllegalStateException, because Creator methods cannot throw checked
        // exceptions.
        dest.writeString(json.toString());
    }

    public static final Creator<SdkConfiguration> CREATOR = new Creator<SdkConfiguration>() {
        @Override
        public SdkConfiguration createFromParcel(Parcel in) {
            try {
                return new SdkConfiguration(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public SdkConfiguration[] newArray(int size) {
            return new SdkConfiguration[size];
        }
    };
}
