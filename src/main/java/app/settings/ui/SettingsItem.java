/*
 * Holds a row's title and icon with no checks: the title stays null and the icon 0 until their
 * setters are called.
 */
package app.settings.ui;

/**
 * One row of the settings list and of the lists menu (SettingsAdapter): a title and the drawable
 * resource id of its icon.
 */
public class SettingsItem {
    private String title;
    private int icon;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
