// Stand-in for the host bridge SDK's GPSDKGamePayment: the order the game asks the channel to charge.
package com.veltevio.sdk.access;

public class GPSDKGamePayment {
    public String mItemName;
    public String mPaymentDes;
    public float mItemPrice;
    public String mSerialNumber;
    public String mServerId;
    public String mServerName;
    public String mPlayerId;
    public String mPlayerNickName;
}
