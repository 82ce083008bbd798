package com.welnera.mdm.ui.content;

import resources.R;

import app.common.CommonUtils;
import app.content.Content;
import app.content.ContentViewModel;
import app.content.DocumentFragment;
import device.info.AppIconInfo;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The documents the server offers. A tap opens the document through DocumentFragment, which is
 * put on the back stack and pops itself when the viewer returns.
 */
public class ContentActvity extends AppCompatActivity {
    private ContentViewModel viewModel;
    private final ContentAdapter adapter = new ContentAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.contentRoot), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        CommonUtils.setLightStatusBars(this);

        setSupportActionBar(findViewById(R.id.toolbar));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        RecyclerView list = findViewById(R.id.contentList);
        list.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        viewModel = new ViewModelProvider(this).get(ContentViewModel.class);
        viewModel.getContents().observe(this, contents -> adapter.setContents(contents, viewModel.getIcons()));
    }

    private void openDocument(Content content) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, DocumentFragment.newInstance(content.id), "DocumentFragment")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ContentViewHolder> {
        private List<Content> contents = new ArrayList<>();
        private List<AppIconInfo> icons = new ArrayList<>();

        @SuppressLint("NotifyDataSetChanged")
        void setContents(List<Content> contents, List<AppIconInfo> icons) {
            this.contents = contents;
            this.icons = icons;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return contents.size();
        }

        @NonNull
        @Override
        public ContentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ContentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.content_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ContentViewHolder holder, int position) {
            Content content = contents.get(position);
            holder.nameView.setText(content.name);
            holder.sizeView.setText(content.formattedSize);
            holder.iconView.setImageDrawable(null);
            // Icons are kept by the content's icon URL.
            for (AppIconInfo icon : icons) {
                if (icon.label != null && icon.label.equals(content.icon)) {
                    holder.iconView.setImageDrawable(icon.icon);
                }
            }
            holder.itemView.setOnClickListener(v -> openDocument(content));
        }

        class ContentViewHolder extends RecyclerView.ViewHolder {
            final ImageView iconView;
            final TextView nameView;
            final TextView sizeView;

            ContentViewHolder(@NonNull View itemView) {
                super(itemView);
                iconView = itemView.findViewById(R.id.contentIcon);
                nameView = itemView.findViewById(R.id.contentName);
                sizeView = itemView.findViewById(R.id.contentSize);
            }
        }
    }
}
