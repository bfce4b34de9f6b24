/*
 * Lets a callback learn when an Activity goes away. bind attaches a new instance under a fixed
 * tag, setOnCallback registers the listener, and onDestroy passes getActivity on to it.
 */
package com.ixtalor.sdk.lifecycle;

import android.app.Activity;
import android.app.Fragment;

/**
 * 无界面的Fragment, 随绑定的Activity销毁而回调
 */
public class XTApiLifecycle extends Fragment {
    private OnLifecycleCallbacks callbacks;

    public static XTApiLifecycle bind(Activity activity) {
        XTApiLifecycle lifecycle = new XTApiLifecycle();
        // commitAllowingStateLoss lets bind work even after the Activity has saved its state. The
        // commit is asynchronous, and every call adds another fragment.
        activity.getFragmentManager().beginTransaction().add(lifecycle, "xt_api_lifecycle").commitAllowingStateLoss();
        return lifecycle;
    }

    public void setOnCallback(OnLifecycleCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (callbacks != null)
            callbacks.onDestroy(getActivity());
    }

    public abstract static class OnLifecycleCallbacks {
        protected void onDestroy(Activity activity) {
        }
    }
}
