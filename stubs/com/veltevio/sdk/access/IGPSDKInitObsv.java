// Stand-in for the host bridge SDK's IGPSDKInitObsv: told when initialisation finishes.
package com.veltevio.sdk.access;

public interface IGPSDKInitObsv {
    void onInitFinish(int resultCode);
}
