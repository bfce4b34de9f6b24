package com.ixtalor.sdk.ui.picture;

import android.app.Activity;
import android.content.Intent;

import com.ixtalor.sdk.XTApiCallbacks;

/**
 * 打开系统相册选择图片
 */
public class PictureSelectorProvider implements IPictureSelectorProvider {
    /**
     * Lets setOnActivityResult tell this picker's result apart from other results the same
     * Activity forwards.
     */
    private static final int REQUEST_CODE = 0x5802;
    private XTApiCallbacks.OnPictureSelectedCallbacks callbacks;

    @Override
    public void show(Activity activity, XTApiCallbacks.OnPictureSelectedCallbacks callbacks) {
        // A later show replaces the stored callbacks, so only the latest ones get a result.
        this.callbacks = callbacks;
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_CODE);
    }

    /**
     * 只处理本选择器的请求码且选择成功的结果
     */
    @Override
    public void setOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && callbacks != null) {
            callbacks.onCallback(data.getData());
        }
    }
}
