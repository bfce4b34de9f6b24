// Stand-in for the host bridge SDK's IGPOpenCertWindowObsv: told when the real-name window closes.
package com.veltevio.sdk.access;

public interface IGPOpenCertWindowObsv {
    void onOpenCertWindowFinish(int resultCode);
}
