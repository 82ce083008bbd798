/*
 * Plain holder for one dashboard row. Its type selects both the row layout in ItemAdapter and the
 * tap action in DashboardFragment, and type 6 marks a section header that shows only its subtitle.
 * Fields are package-private, so ItemAdapter reads icon, title and subtitle directly. The id is
 * the key that CreateShortcutTask uses to find a stored web clip.
 */
package dashboard;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

public class DashboardItem {

    Drawable icon;
    String title;
    String subtitle;
    int type;
    long id;
    Bundle extras;
    String description;

    public long getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public Bundle getExtras() {
        return extras;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }
}
