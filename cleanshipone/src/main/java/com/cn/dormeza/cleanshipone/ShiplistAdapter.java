/*
 * Binds a list of string maps to RecyclerView rows that are each one TextView, and reports row
 * taps by position to at most one registered listener. The adapter keeps the caller's list, so
 * whoever changes the list must notify the adapter.
 */
package com.cn.dormeza.cleanshipone;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Rows of the ship list: the title, coloured by status ("1" online, "0" standby, "-1" offline),
 * on a highlighted background while "selected" is "1".
 */
public class ShiplistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    private final List<Map<String, String>> ships;
    private ItemClickListener itemClickListener;

    public ShiplistAdapter(List<Map<String, String>> ships) {
        this.ships = ships;
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item layout's root must be a TextView, because onBindViewHolder casts itemView to
        // one. ViewHolder is abstract, hence the empty anonymous subclass.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ship, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Map<String, String> ship = ships.get(position);
        TextView title = (TextView) holder.itemView;
        String status = ship.get("status");
        title.setText(ship.get("title"));
        // Any other status, including a missing one, gets the offline colour.
        title.setTextColor(ContextCompat.getColor(title.getContext(), "1".equals(status) ? R.color.ship_online
                : "0".equals(status) ? R.color.ship_standby : R.color.ship_offline));
        title.setBackgroundResource("1".equals(ship.get("selected")) ? R.color.ship_selected : R.color.mb_white);
        // The click listener is set again on each bind because row views are recycled.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, so it follows later list changes. It can be
                // RecyclerView.NO_POSITION (-1) while the row is being removed.
                if (itemClickListener != null)
                    itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return ships.size();
    }
}
