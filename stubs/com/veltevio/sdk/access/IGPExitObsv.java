// Stand-in for the host bridge SDK's IGPExitObsv: told when the exit flow finishes.
package com.veltevio.sdk.access;

public interface IGPExitObsv {
    void onExitFinish(int resultCode);
}
