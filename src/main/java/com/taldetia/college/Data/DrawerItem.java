package com.taldetia.college.Data;

/**
 * One entry of the home screen's drawer: its title and icon resources and the id that says what
 * it opens.
 */
public class DrawerItem {
    private int titleRes;
    private int iconRes;
    private int id;

    public DrawerItem(int titleRes, int iconRes, int id) {
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.id = id;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getId() {
        return id;
    }
}
