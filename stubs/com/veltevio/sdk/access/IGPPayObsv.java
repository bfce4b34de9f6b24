// Stand-in for the host bridge SDK's IGPPayObsv: told when a payment finishes.
package com.veltevio.sdk.access;

public interface IGPPayObsv {
    void onPayFinish(int resultCode);
}
