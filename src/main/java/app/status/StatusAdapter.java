package app.status;

import resources.R;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the status screen. A row's kind is its StatusItem.rank: the logo row, section headers,
 * and label/value rows (links, texts and yes/no statuses). Every row reports taps to the
 * listener, which decides by the row's state whether it reacts.
 */
public class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.RowViewHolder> {
    static final int KIND_LOGO = 0;
    static final int KIND_HEADER = 1;
    static final int KIND_LINK = 2;
    static final int KIND_TEXT = 3;
    static final int KIND_STATUS = 4;

    private final Context context;
    private final ItemClickListener listener;
    private final List<StatusItem> items = new ArrayList<>();

    public interface ItemClickListener {
        void onItemClick(StatusItem item);
    }

    public StatusAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void add(int kind, String key, int state, String label, String value) {
        StatusItem item = new StatusItem();
        item.rank = kind;
        item.key = key;
        item.state = state;
        item.label = label;
        item.value = value;
        items.add(item);
    }

    /**
     * The logo row: its icon is set later through findItem(key), its text is value.
     */
    public void setLogoId(String key, String value) {
        add(KIND_LOGO, key, 0, null, value);
    }

    public void addHeader(int labelId) {
        add(KIND_HEADER, null, 0, context.getString(labelId), null);
    }

    public void addLinkItem(String key, int state, String title, String summary) {
        add(KIND_LINK, key, state, title, summary);
    }

    public void addTextItem(String key, int state, int labelId, String value) {
        add(KIND_TEXT, key, state, context.getString(labelId), value);
    }

    public void addStatusItem(String key, int state, int labelId, int valueId) {
        add(KIND_STATUS, key, state, context.getString(labelId), context.getString(valueId));
    }

    /**
     * Returns null when no row has this key.
     */
    public StatusItem findItem(String key) {
        for (StatusItem item : items) {
            if (key.equals(item.key)) {
                return item;
            }
        }
        return null;
    }

    @SuppressLint("NotifyDataSetChanged")
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        int kind = items.get(position).rank;
        return kind == KIND_LOGO || kind == KIND_HEADER ? kind : KIND_TEXT;
    }

    @NonNull
    @Override
    public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int layoutId;
        if (viewType == KIND_LOGO) {
            layoutId = R.layout.status_logo_item;
        } else if (viewType == KIND_HEADER) {
            layoutId = R.layout.header_item;
        } else {
            layoutId = R.layout.status_item;
        }
        return new RowViewHolder(inflater.inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowViewHolder holder, int position) {
        StatusItem item = items.get(position);
        if (item.rank == KIND_HEADER) {
            ((TextView) holder.itemView).setText(item.label);
            return;
        }
        if (item.rank == KIND_LOGO) {
            holder.iconView.setImageDrawable(item.icon);
            holder.iconView.setVisibility(item.icon != null ? View.VISIBLE : View.GONE);
        } else {
            holder.labelView.setText(item.label);
        }
        holder.valueView.setText(item.value);
        holder.itemView.setEnabled(item.state == 2);
        holder.itemView.setOnClickListener(v -> listener.onItemClick(item));
    }

    public static class RowViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final TextView labelView;
        final TextView valueView;

        RowViewHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.statusLogo);
            labelView = itemView.findViewById(R.id.statusLabel);
            valueView = itemView.findViewById(R.id.statusValue);
        }
    }
}
