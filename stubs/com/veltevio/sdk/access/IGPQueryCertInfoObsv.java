// Stand-in for the host bridge SDK's IGPQueryCertInfoObsv: told the real-name state and age.
package com.veltevio.sdk.access;

public interface IGPQueryCertInfoObsv {
    void onQueryCertInfoFinish(int resultCode, boolean certified, int age);
}
