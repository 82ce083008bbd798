/*
 * Binds DashboardItem rows into the RecyclerView for DashboardFragment. The list is replaced all
 * at once by setItems, and every bound row, headers included, passes taps to the
 * ItemClickListener. Type 6 rows use the header layout and only get text; other types use the item
 * layout with an icon, a title and a subtitle.
 */
package dashboard;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import java.util.ArrayList;
import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

    /**
     * Starts empty, so the count is 0 until the first load; setItems stores the caller's list
     * itself rather than a copy.
     */
    private List<DashboardItem> items;
    private final ItemClickListener listener;

    @FunctionalInterface
    public interface ItemClickListener {
        void onItemClick(DashboardItem item);
    }

    ItemAdapter(ItemClickListener listener) {
        this.items = new ArrayList<>();
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item type is also the view type, so it arrives as viewType in onCreateViewHolder and
        // picks the layout there.
        return items.get(position).getType();
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder itemViewHolder, int position) {
        final DashboardItem item = items.get(position);

        // Type 6 is a section header that only shows its text
        if (6 == item.getType()) {
            final View itemView = itemViewHolder.itemView;
            // The header layout's root is expected to be a TextView; any other root leaves the row
            // blank.
            if (itemView instanceof TextView) {
                ((TextView) itemView).setText(item.getSubtitle());
            }
        } else {
            itemViewHolder.iconView.setImageDrawable(item.icon);
            itemViewHolder.titleView.setText(item.title);
            itemViewHolder.subtitleView.setText(item.subtitle);
        }
        // Headers get a click listener too, but DashboardFragment has no case for type 6, so
        // tapping them does nothing.
        itemViewHolder.itemView.setOnClickListener(view -> listener.onItemClick(item));
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        final View rowView;
        if (6 == viewType) {
            rowView = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.dashboardHeader, viewGroup, false);
        } else {
            rowView = LayoutInflater.from(viewGroup.getContext()).inflate(LayoutIds.dashboardItem, viewGroup, false);
        }
        return new ItemViewHolder(rowView);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setItems(List<DashboardItem> items) {
        this.items = items;
        // Every row is rebound, because the adapter keeps no record of which items changed.
        notifyDataSetChanged();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final ImageView iconView;
        public final TextView titleView;
        public final TextView subtitleView;

        /**
         * Views are looked up once per holder; for header rows onBindViewHolder uses none of them.
         */
        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(ViewIds.icon);
            titleView = itemView.findViewById(ViewIds.title);
            subtitleView = itemView.findViewById(ViewIds.subtitle);
        }
    }
}
