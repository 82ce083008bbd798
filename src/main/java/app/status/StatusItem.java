/*
 * Mutable row of the status list: rank, lookup key, click state, texts and icon.
 */
package app.status;

import android.graphics.drawable.Drawable;

public class StatusItem {
    public int rank;
    public String key;
    public int state;
    public String label;
    public String value;
    public Drawable icon;
}
