/*
 * A DialogFragment base whose layout, view ids, drawables and style are all looked up by resource
 * name in the host activity's package. onCreate applies the no-title style and an optional named
 * theme. onCreateView inflates the named layout, then calls initView and then initData, so
 * initData can use views bound in initView. The window helpers act only once a dialog with a
 * window exists.
 */
package com.ixtalor.core.base;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ixtalor.core.util.ResHelper;

/**
 * 弹窗基类: 布局、控件、图片与样式均按名称查找
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected abstract void initView(View parent);

    protected abstract void initData();

    protected abstract String getLayoutResName();

    /**
     * 弹窗样式名称, null为不设置
     */
    protected String dialogStyle() {
        // With null, onCreate passes theme 0, which lets DialogFragment pick its default theme.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String style = dialogStyle();
        setStyle(STYLE_NO_TITLE, style == null ? 0 : getIdentifier(style, "style"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because DialogFragment places the returned view into its dialog
        // itself.
        View view = inflater.inflate(getIdentifier(getLayoutResName(), "layout"), container, false);
        // initView must run first, because subclasses bind their views here before initData fills
        // them.
        initView(view);
        initData();
        return view;
    }

    public BaseDialogFragment showDialog(FragmentManager manager) {
        // The default tag is the subclass's simple name, which callers can pass to
        // findFragmentByTag to find the shown dialog.
        return showDialog(manager, getClass().getSimpleName());
    }

    public BaseDialogFragment showDialog(FragmentManager manager, String tag) {
        return showDialog(manager, tag, null);
    }

    public BaseDialogFragment showDialog(FragmentManager manager, String tag, Bundle args) {
        // Null keeps any arguments set earlier. The platform only accepts setArguments before the
        // fragment is added, so showing the same instance twice with args is not allowed.
        if (args != null) {
            setArguments(args);
        }
        show(manager, tag);
        return this;
    }

    protected View findViewById(View parent, String name) {
        return parent.findViewById(getIdentifier(name, "id"));
    }

    protected int getDrawableId(String name) {
        return getIdentifier(name, "drawable");
    }

    protected Drawable getDrawable(String name) {
        return ResHelper.getDrawable(getActivity(), name);
    }

    protected void setDialogWidth(int width) {
        setDialogWidthAndHeight(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    protected void setDialogWidthAndHeight(int width, int height) {
        // With no dialog or window yet, the call does nothing and is not kept for later.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            window.setLayout(width, height);
        }
    }

    protected void setGravity(int gravity) {
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
            window.setGravity(gravity);
        }
    }

    /**
     * Needs an attached activity, since getActivity is null otherwise. An unknown name resolves to
     * 0.
     */
    private int getIdentifier(String name, String type) {
        return getActivity().getResources().getIdentifier(name, type, getActivity().getPackageName());
    }
}
