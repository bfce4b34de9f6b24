// Stand-in for the host bridge SDK's IGPUploadPlayerInfoObsv: told when a role report finishes.
package com.veltevio.sdk.access;

public interface IGPUploadPlayerInfoObsv {
    void onUploadFinish(int resultCode);
}
