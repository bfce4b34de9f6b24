/*
 * Declares the single call that fetches a notice and shows it over the given activity.
 */
package com.ixtalor.sdk.ui.common;

import android.app.Activity;

public interface INoticeApiProvider {

    void getNoticeContent(Activity activity);
}
