/*
 * Generic RecyclerView adapter over a list of data items, with room for one header row before
 * them; subclasses supply layouts, holders, view types and binding. createHolder and
 * bindViewHolder turn adapter positions into data positions by subtracting one when a header
 * exists. Each bound row gets a click listener that hands its data item to the registered
 * OnItemClickListener.
 */
package com.rj.wireless_screen.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<D, VH extends BaseViewHolder> extends RecyclerView.Adapter {


    private List<D> items;
    private Context context;
    private BaseViewHolder headerHolder;
    private OnItemClickListener<D> itemClickListener;
    //是否滚动中
    protected boolean scrolling;

    public interface OnItemClickListener<D> {
        public void onItemClick(View view, D data, int position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }


    public BaseRecyclerAdapter(RecyclerView recycler) {
        this(recycler, null);
    }

    /**
     * A non-null list is kept itself rather than copied, so outside changes to it show in the
     * adapter; null is replaced by a new empty list.
     */
    public BaseRecyclerAdapter(RecyclerView recycler, List<D> data) {
        context = recycler.getContext();
        if (data == null)
            data = new ArrayList<>();
        items = data;
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                scrolling = newState == RecyclerView.SCROLL_STATE_SETTLING
                        || newState == RecyclerView.SCROLL_STATE_DRAGGING;
            }
        });
    }


    public List<D> getItems() {
        return items;
    }


    private boolean isHeaderPosition(int position) {
        return hasHeader() && position == 0;
    }

    protected boolean hasHeader() {
        return getHeader() != null;
    }

    // view type -1 stands for the header
    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        // Any other type inflates getItemLayoutId(viewType) into a fresh holder; -1 returns the
        // one shared header instance, so subclass view types must not use -1.
        if (viewType != -1) {
            return createViewHolder(LayoutInflater.from(context).inflate(getItemLayoutId(viewType), parent, false), viewType);
        } else {
            return getHeader();
        }
    }

    @Override
    public int getItemCount() {
        return hasHeader() ? (items.size() + 1) : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With a header and three items the count is 4 and position 2 asks getViewType(1); without
        // a header positions pass straight through.
        return hasHeader() ? (isHeaderPosition(position) ? -1 : getViewType(position - 1)) : getViewType(position);
    }

    public void bindViewHolder(BaseViewHolder holder, int position) {
        if (hasHeader()) {
            if (!isHeaderPosition(position)) {
                int newPosition = position - 1;
                // Receives both positions, e.g. adapter 3 and data 2 with a header; the header row
                // itself gets no binding or click listener.
                bindItem((VH) holder, position, newPosition, scrolling);
                holder.itemView.setOnClickListener(createClickListener(newPosition));
            }
        } else {
            VH vh = (VH) holder;
            bindItem(vh, position, position, scrolling);
            vh.itemView.setOnClickListener(createClickListener(position));
        }
    }

    protected <HEADER extends BaseViewHolder> HEADER getHeader() {
        return (HEADER) headerHolder;
    }

    public void setItems(List<D> items) {
        // getItems() itself is already in place: clearing it first would empty it.
        if (this.items != items) {
            this.items.clear();
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * The data position is fixed at bind time; the size check drops a click whose position is now
     * past the end of a list that has shrunk.
     */
    public View.OnClickListener createClickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null && v != null) {
                    if (getItems().size() > position)
                        itemClickListener.onItemClick(v, getItems().get(position), position);
                }
            }
        };
    }

    public void setOnItemClickListener(OnItemClickListener<D> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    protected abstract int getItemLayoutId(int viewType);

    protected abstract VH createViewHolder(View view, int viewType);

    protected abstract void bindItem(VH vh, int position, int dPosition, boolean scrolling);

    protected abstract int getViewType(int position);


}
