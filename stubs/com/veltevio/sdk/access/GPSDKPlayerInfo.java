// Stand-in for the host bridge SDK's GPSDKPlayerInfo: the role data the game reports.
package com.veltevio.sdk.access;

public class GPSDKPlayerInfo {
    public int mType;
    public String mServerId;
    public String mServerName;
    public String mPlayerId;
    public String mPlayerNickName;
    public String mGameLevel;
    public String mGameVipLevel;
    public float mBalance;
}
