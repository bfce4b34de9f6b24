/*
 * One selectable payment option. Its mode is fixed when it is built, icon and title are set
 * through Builder, and afterwards only the checked flag changes, through setChecked.
 */
package com.ixtalor.sdk.data.model;

import android.graphics.drawable.Drawable;

/**
 * 支付方式列表中的一行
 */
public class PayMethod {
    private final int mode;
    private Drawable icon;
    private String title;
    private boolean checked;

    /**
     * Private, so instances come only from newBuilder.
     */
    private PayMethod(int mode) {
        this.mode = mode;
    }

    public static Builder newBuilder(int mode) {
        return new Builder(mode);
    }

    public int getMode() {
        return mode;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public static class Builder {
        /**
         * build returns this same object, so setters called after build still change it.
         */
        private final PayMethod payMethod;

        private Builder(int mode) {
            payMethod = new PayMethod(mode);
        }

        public Builder setIcon(Drawable icon) {
            payMethod.icon = icon;
            return this;
        }

        public Builder setTitle(String title) {
            payMethod.title = title;
            return this;
        }

        public Builder setChecked(boolean checked) {
            payMethod.checked = checked;
            return this;
        }

        public PayMethod build() {
            return payMethod;
        }
    }
}
