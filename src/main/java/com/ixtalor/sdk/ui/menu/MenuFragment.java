/*
 * A dialog menu that shows the stored account name and offers two actions, each of which dismisses
 * the menu first. Switch account goes through XTApiManager.logout. Exit game only sends a local
 * broadcast on the .ExitGameCallback action, leaving the actual exit to whoever receives it.
 * initView keeps the root view and initData wires it, so initView must run first.
 */
package com.ixtalor.sdk.ui.menu;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.content.LocalBroadcastManager;
import com.ixtalor.sdk.XTApiManager;
import com.ixtalor.sdk.data.api.Constant;
import com.ixtalor.sdk.data.db.AccountManager;

/**
 * 悬浮窗菜单: 当前账号、切换账号、退出游戏
 */
public class MenuFragment extends BaseDialogFragment {
    private View parent;

    @Override
    protected void initView(View parent) {
        this.parent = parent;
    }

    @Override
    protected void initData() {
        ((TextView) findViewById(parent, "menu_account")).setText("当前账号：" + AccountManager.with().getAccount());
        findViewById(parent, "menu_switch_account").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                // 开启了切换账号后自动登录时, 注销后重新弹出登录框
                XTApiManager.with().logout();
            }
        });
        findViewById(parent, "menu_exit_game").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                LocalBroadcastManager.getInstance(getActivity())
                        .sendBroadcast(new Intent(Constant.getAction(getActivity(), ".ExitGameCallback")));
            }
        });
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_menu";
    }
}
