/*
 * Wraps a single payment-address string as a Parcelable. writeToParcel and CREATOR write and read
 * only that string, and a null result comes back as null.
 */
package com.ixtalor.sdk.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 订单支付地址
 */
public class OrderPayUrl implements Parcelable {
    private final String result;

    public OrderPayUrl(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(result);
    }

    public static final Creator<OrderPayUrl> CREATOR = new Creator<OrderPayUrl>() {
        @Override
        public OrderPayUrl createFromParcel(Parcel in) {
            return new OrderPayUrl(in.readString());
        }

        @Override
        public OrderPayUrl[] newArray(int size) {
            return new OrderPayUrl[size];
        }
    };
}
