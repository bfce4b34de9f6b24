/*
 * Holds the payment methods configured on the server as pairs of code and enabled flag. format
 * turns the raw reply into a ResultBody, and the Parcelable methods flatten the list into a count
 * followed by the pairs.
 */
package com.ixtalor.sdk.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixtalor.sdk.data.api.ResultBody;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台配置的支付方式列表
 */
public class PayMethodOptions implements Parcelable {
    private final List<PayList> payList;

    public PayMethodOptions(List<PayList> payList) {
        this.payList = payList;
    }

    public List<PayList> getPayList() {
        return payList;
    }

    /**
     * 解析支付方式接口的返回: data.pay_list[{pay_code, pay_status}]
     */
    public static ResultBody<PayMethodOptions> format(String rawResult) throws JSONException {
        JSONObject json = new JSONObject(rawResult);
        JSONObject data = json.optJSONObject("data");
        // Without a data object, the result carries only the top-level code and msg, and its data
        // is null.
        if (data == null) {
            return ResultBody.create(json.optInt("code"), json.optString("msg"));
        }
        List<PayList> list = new ArrayList<>();
        JSONArray array = data.optJSONArray("pay_list");
        // A missing pay_list gives an empty list. getJSONObject throws JSONException if an element
        // is not an object, and this method passes that exception on.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // optString gives "" and optBoolean gives false for missing fields, so an entry
            // without pay_status counts as disabled.
            list.add(new PayList(item.optString("pay_code"), item.optBoolean("pay_status")));
        }
        return ResultBody.create(new PayMethodOptions(list), json.optInt("code"), json.optString("msg"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the count first, then each entry's code and 1 or 0 for its status. CREATOR reads
        // the same sequence, so two entries write 2, code, 1, code, 0.
        dest.writeInt(payList.size());
        for (PayList pay : payList) {
            dest.writeString(pay.payCode);
            dest.writeInt(pay.payStatus ? 1 : 0);
        }
    }

    public static final Creator<PayMethodOptions> CREATOR = new Creator<PayMethodOptions>() {
        @Override
        public PayMethodOptions createFromParcel(Parcel in) {
            List<PayList> list = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--) {
                list.add(new PayList(in.readString(), in.readInt() == 1));
            }
            return new PayMethodOptions(list);
        }

        @Override
        public PayMethodOptions[] newArray(int size) {
            return new PayMethodOptions[size];
        }
    };

    public static class PayList {
        private final String payCode;
        private final boolean payStatus;

        public PayList(String payCode, boolean payStatus) {
            this.payCode = payCode;
            this.payStatus = payStatus;
        }

        public String getPayCode() {
            return payCode;
        }

        public boolean isPayStatus() {
            return payStatus;
        }
    }
}
