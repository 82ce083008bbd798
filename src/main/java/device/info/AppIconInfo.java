/*
 * Mutable holder for an application label and its icon, as drawable and raw bytes.
 */
package device.info;

import android.graphics.drawable.BitmapDrawable;

public class AppIconInfo {
    public String label;
    public BitmapDrawable icon;
    public byte[] iconBytes;

}
