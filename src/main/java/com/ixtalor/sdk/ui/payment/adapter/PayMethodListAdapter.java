/*
 * Backs a list of pay methods shown with radio buttons. setDataChanged replaces the rows,
 * setItemCheck checks one row and unchecks all others, and getSelected returns the checked
 * PayMethod for the caller to pay with. getView fills each row's icon, title and radio button from
 * its PayMethod. The layout and view ids are looked up by name at runtime through
 * Resources.getIdentifier in the app's own package, so those names must exist in the host app's
 * resources.
 */
package com.ixtalor.sdk.ui.payment.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixtalor.sdk.data.model.PayMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * 支付方式列表, 只有一行为选中
 */
public class PayMethodListAdapter extends BaseAdapter {
    /**
     * The adapter's own list: setDataChanged clears it and copies the caller's elements in, so
     * later adds or removes on the caller's list don't reach the adapter.
     */
    private final List<PayMethod> payMethods = new ArrayList<>();

    public void setDataChanged(List<PayMethod> list) {
        payMethods.clear();
        payMethods.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * A position outside 0..size-1 unchecks every row, so getSelected then falls back to its empty
     * option.
     */
    public void setItemCheck(int position) {
        for (int i = 0; i < payMethods.size(); i++) {
            payMethods.get(i).setChecked(i == position);
        }
        notifyDataSetChanged();
    }

    /**
     * 没有选中行时返回一个不对应任何支付方式的空选项
     */
    public PayMethod getSelected() {
        // Returns the first checked row, so if setDataChanged brought in several checked rows only
        // the earliest counts.
        for (PayMethod payMethod : payMethods) {
            if (payMethod.isChecked()) {
                return payMethod;
            }
        }
        return PayMethod.newBuilder(0).build();
    }

    @Override
    public int getCount() {
        return payMethods.size();
    }

    @Override
    public PayMethod getItem(int position) {
        return payMethods.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids shift whenever setDataChanged brings a different list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Reuses a recycled row when the ListView passes one; otherwise it inflates without
        // attaching, because the ListView adds the row itself.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(getIdentifier(parent, "xt_item_pay_method", "layout"), parent, false);
        }
        PayMethod payMethod = getItem(position);
        ((ImageView) findViewById(view, "pay_method_icon")).setImageDrawable(payMethod.getIcon());
        ((TextView) findViewById(view, "pay_method_title")).setText(payMethod.getTitle());
        ((RadioButton) findViewById(view, "pay_method_check")).setChecked(payMethod.isChecked());
        return view;
    }

    private View findViewById(View parent, String name) {
        return parent.findViewById(getIdentifier(parent, name, "id"));
    }

    /**
     * getIdentifier returns 0 for a name it doesn't know.
     */
    private int getIdentifier(View view, String name, String type) {
        return view.getResources().getIdentifier(name, type, view.getContext().getPackageName());
    }
}
