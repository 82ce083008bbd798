package app.message;

/**
 * A message the server sent to the user, as MessageStore reads it from the Messages table.
 */
public class Message {
    private long id;
    private int messageId;
    private long createdTime;
    private boolean read;
    private String text;

    public void setId(long id) {
        this.id = id;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public boolean isRead() {
        return read;
    }

    public String getText() {
        return text;
    }
}
