/*
 * Lists the discovered devices in a RecyclerView and lets the user pick one, open settings or
 * start the QR-code flow. The host supplies the device list through setEquipments and a
 * MainActivity.DeviceListener through setListener. Either may arrive before the view exists, so
 * the list is cached and reapplied in initViews. An item click passes its device to the listener
 * only when the device is not in use and the click is not within 1,200 ms of the previous one.
 * EquipmentAdapter and EquipmentListHolder render each DeviceInfo row.
 */
package com.rj.wireless_screen.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.rj.wireless_screen.MainActivity;
import com.rj.wireless_screen.R;
import com.rj.wireless_screen.SettingActivity;
import com.rj.wireless_screen.adapter.BaseRecyclerAdapter;
import com.rj.wireless_screen.adapter.BaseViewHolder;
import com.rj.wireless_screen.model.DeviceInfo;

import java.util.List;

public class EquipmentPageFragment extends Fragment {
    private RecyclerView recyclerView;
    private EquipmentAdapter adapter;

    private View settingIcon;
    private View qrcodeContainer;
    private MainActivity.DeviceListener listener;
    private View rootView;
    private List<DeviceInfo> equipments;
    /**
     * Time in ms of the last item click that reached the throttle, whether accepted or rejected; 0
     * means no click yet, which lets the first click through.
     */
    private long lastClickTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragmeng_equipment_list, container, false);
        initViews();
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Once any click has happened, returning to the fragment restarts the throttle window from
        // now. A tap right after resuming therefore gets the rate-limit toast.
        if (lastClickTime != 0) {
            lastClickTime = System.currentTimeMillis();
        }
    }

    /**
     * Runs from onCreateView after inflation. The adapter is kept in a field across view
     * recreation, and every call attaches it to the newly inflated RecyclerView.
     */
    public void initViews() {
        recyclerView = rootView.findViewById(R.id.recycler_view);
        qrcodeContainer = rootView.findViewById(R.id.qrcode_container);
        settingIcon = rootView.findViewById(R.id.setting_icon);
        settingIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), SettingActivity.class);
                startActivity(i);
            }
        });
        qrcodeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is used without a null check, so setListener must have run before this
                // click.
                listener.requestPermissions();
            }
        });

        if (adapter == null) {
            adapter = new EquipmentAdapter(recyclerView);
            adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<DeviceInfo>() {
                public void onItemClick(View view, DeviceInfo item, int position) {
                    //设备正在使用
                    if (!item.sinkState.equals("1")) {
                        // 50 * 24 is 1,200 ms. A click 1,500 ms after the previous one selects the
                        // device; one at 800 ms only shows the toast.
                        if (lastClickTime == 0
                                || System.currentTimeMillis() - lastClickTime > 50 * 24) {
                            listener.onDeviceSelected(item);
                        } else {
                            Toast.makeText(getActivity(), "操作过于频繁,请稍等一会儿重试", Toast.LENGTH_SHORT).show();
                        }
                        // Updated on rejected clicks too, so rapid repeated tapping keeps
                        // extending the wait.
                        lastClickTime = System.currentTimeMillis();
                    }
                }
            });
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
        }
        recyclerView.setAdapter(adapter);

        // Applies a list that setEquipments received before the view was created.
        if (equipments != null) {
            adapter.setItems(equipments);
        }
    }

    /**
     * Stores the list for later views and, if the adapter already exists, pushes it immediately.
     */
    public void setEquipments(List<DeviceInfo> equipments) {
        this.equipments = equipments;
        if (adapter != null) {
            adapter.setItems(equipments);
        }
    }

    public void setListener(MainActivity.DeviceListener listener) {
        this.listener = listener;
        if (adapter != null) {
            // Rebinds the visible rows after the listener changes.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Single view type adapter: every row uses item_equipment_list and binds the item at
     * itemPosition from getItems.
     */
    static class EquipmentAdapter extends BaseRecyclerAdapter<DeviceInfo, EquipmentListHolder> {

        public EquipmentAdapter(RecyclerView view) {
            super(view);
        }

        @Override
        protected EquipmentListHolder createViewHolder(View view, int viewType) {
            return new EquipmentListHolder(view);
        }

        @Override
        protected void bindItem(EquipmentListHolder holder, int adapterPosition, int itemPosition, boolean scrolling) {
            holder.bind(getItems().get(itemPosition));
        }

        @Override
        protected int getViewType(int position) {
            return 0;
        }

        @Override
        protected int getItemLayoutId(int viewType) {
            return R.layout.item_equipment_list;
        }
    }

    static class EquipmentListHolder extends BaseViewHolder<DeviceInfo> {

        @BindView(R.id.skin_name)
        public TextView skinName;
        @BindView(R.id.ip_addr)
        public TextView ipAddr;
        @BindView(R.id.link_state)
        public TextView linkState;
        @BindView(R.id.item_container)
        public LinearLayout itemContainer;


        public EquipmentListHolder(View view) {
            super(view);
        }

        /**
         * Rows with sinkState "1" get a fixed background and a visible link-state label. Other
         * rows get the selectable item background and a hidden label, so recycled rows are always
         * reset.
         */
        protected void bind(DeviceInfo equipment) {
            this.skinName.setText(equipment.computerName);
            this.ipAddr.setText(equipment.ip);
            //设备正在使用
            if (equipment.sinkState.equals("1")) {
                itemContainer.setBackgroundResource(R.color.line_deep);
                linkState.setVisibility(View.VISIBLE);
            } else {
                itemContainer.setBackgroundResource(R.drawable.item_selector);
                linkState.setVisibility(View.GONE);
            }
        }
    }
}
