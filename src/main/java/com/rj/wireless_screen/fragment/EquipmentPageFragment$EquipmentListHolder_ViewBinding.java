/*
 * Binds and unbinds the four views of an equipment list row holder. The constructor looks up each
 * view by ID in the row's root view and assigns it to the holder's public field. unbind clears
 * those fields so the views can be released, and it may only run once.
 */
package com.rj.wireless_screen.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rj.wireless_screen.R;

public class EquipmentPageFragment$EquipmentListHolder_ViewBinding<T extends EquipmentPageFragment.EquipmentListHolder> implements Unbinder {
  protected T target;

  @UiThread
  public EquipmentPageFragment$EquipmentListHolder_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an exception naming the field if the ID is missing or the
    // view has another type.
    target.skinName = Utils.findRequiredViewAsType(source, R.id.skin_name, "field 'skinName'", TextView.class);
    target.ipAddr = Utils.findRequiredViewAsType(source, R.id.ip_addr, "field 'ipAddr'", TextView.class);
    target.linkState = Utils.findRequiredViewAsType(source, R.id.link_state, "field 'linkState'", TextView.class);
    target.itemContainer = Utils.findRequiredViewAsType(source, R.id.item_container, "field 'itemContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call fails here, because the first call set target to null at its end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.skinName = null;
    target.ipAddr = null;
    target.linkState = null;
    target.itemContainer = null;

    this.target = null;
  }
}
