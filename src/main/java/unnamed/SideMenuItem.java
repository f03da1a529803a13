/*
 * A menu row model. The resources, the header flag and the id are fixed at construction, while the
 * badge count and the selection can change later.
 */
package unnamed;

/**
 * One row of the side menu: a section header, or an entry with icons, a title and a count badge.
 */
public class SideMenuItem {
    /**
     * Icons for the normal and the selected state; a view can choose between them with isSelected.
     */
    private final int iconRes;
    private final int selectedIconRes;
    private final int imageRes;
    private final int title;
    private int badgeCount;
    private final boolean header;
    private final int id;
    private boolean selected;

    /**
     * There is no selected parameter, so every item starts unselected.
     */
    public SideMenuItem(int iconRes, int selectedIconRes, int imageRes, int title, int badgeCount, boolean header, int id) {
        this.iconRes = iconRes;
        this.selectedIconRes = selectedIconRes;
        this.imageRes = imageRes;
        this.title = title;
        this.badgeCount = badgeCount;
        this.header = header;
        this.id = id;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getSelectedIconRes() {
        return selectedIconRes;
    }

    public int getImageRes() {
        return imageRes;
    }

    /**
     * The title's string resource.
     */
    public int getTitle() {
        return title;
    }

    /**
     * Returns the badge count set at construction or by setBadgeCount.
     */
    public int getCount() {
        return badgeCount;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    public boolean isHeader() {
        return header;
    }

    public int getId() {
        return id;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
