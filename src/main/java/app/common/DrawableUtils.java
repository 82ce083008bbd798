/*
 * Loads a drawable resource through ResourcesCompat with a null theme, so no theme is applied.
 */
package app.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

public class DrawableUtils {
    public static Drawable getDrawableCompat(Context context, int id) {
        return ResourcesCompat.getDrawable(context.getResources(), id, null);
    }
}
