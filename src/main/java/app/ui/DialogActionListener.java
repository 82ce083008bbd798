package app.ui;

/**
 * Interface to be implemented by any Activity or Fragment that wants to listen to
 * dialog button click events.
 */
public interface DialogActionListener {
    void onDialogButtonClick(final String dialogId, final int which);
}
