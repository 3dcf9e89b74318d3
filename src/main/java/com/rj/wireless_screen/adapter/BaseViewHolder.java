/*
 * Base row holder that binds the subclass's ButterKnife-annotated views to the row view on
 * construction.
 */
package com.rj.wireless_screen.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

public abstract class BaseViewHolder<D> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View view) {

        super(view);

        ButterKnife.bind(this, view);
    }
}
