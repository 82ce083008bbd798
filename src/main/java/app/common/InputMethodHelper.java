package app.common;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * Helper class to manage input method operation.
 *
 */
public class InputMethodHelper {

    public static void toggleKeyboard(Context context) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Toggles the soft keyboard: shown implicitly, hidden only if it was shown implicitly.
            manager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

}
