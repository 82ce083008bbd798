package com.welnera.mdm.ui.messages;

import resources.R;

import app.common.CommonUtils;
import app.config2.MessageStore;
import app.message.Message;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welnera.mdm.application.MdmApplication;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * The messages the server sent, newest first. Unread ones are shown in bold; once shown they are
 * marked read, so the status screen's unread count drops.
 */
public class MessagesActivity extends AppCompatActivity {
    private final MessageAdapter adapter = new MessageAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.messagesRoot), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        CommonUtils.setLightStatusBars(this);

        setSupportActionBar(findViewById(R.id.toolbar));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        RecyclerView list = findViewById(R.id.messageList);
        list.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        // The database is read on the executor; the rows are set on the main thread.
        MdmApplication app = (MdmApplication) getApplicationContext();
        app.executorService.execute(() -> {
            MessageStore store = new MessageStore(app);
            List<Message> messages = store.getMessages();
            store.markAllRead();
            app.mainHandler.post(() -> adapter.setMessages(messages));
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    static class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
        private List<Message> messages = new ArrayList<>();

        @SuppressLint("NotifyDataSetChanged")
        void setMessages(List<Message> messages) {
            this.messages = messages;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }

        @NonNull
        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.message_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
            Message message = messages.get(position);
            holder.textView.setText(message.getText());
            holder.textView.setTypeface(null, message.isRead() ? Typeface.NORMAL : Typeface.BOLD);
            holder.timeView.setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(message.getCreatedTime())));
        }

        static class MessageViewHolder extends RecyclerView.ViewHolder {
            final TextView textView;
            final TextView timeView;

            MessageViewHolder(@NonNull View itemView) {
                super(itemView);
                textView = itemView.findViewById(R.id.messageText);
                timeView = itemView.findViewById(R.id.messageTime);
            }
        }
    }
}
