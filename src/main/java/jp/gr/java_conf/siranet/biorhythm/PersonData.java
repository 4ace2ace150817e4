/*
 * Serializable record of one person: name, birthday, an icon category (default or image), an icon
 * colour as a hex string and an icon filename, all public and mutable. The no-argument constructor
 * fills every field with defaults and uses month index 0, which is the first month.
 * Calendar.set(year, month, day) keeps the current time of day. Both constructors leave the
 * filename empty.
 */
package jp.gr.java_conf.siranet.biorhythm;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

class PersonData implements Serializable {
    public String mName;
    public Date mBirthday;
    public int mIconCategory = ICON_CATEGORY_DEFAULT;
    public String mIconColor;
    public String mIconFilename;
    static final int ICON_CATEGORY_DEFAULT = 1;
    static final String ICON_COLOR_BLUE = "#2196F3";
    static final int ICON_CATEGORY_IMAGE = 2;
    static final String ICON_COLOR_PINK = "#E91E63";
    static final String ICON_COLOR_GREEN = "#4CAF50";
    static final String ICON_COLOR_ORANGE = "#FF9800";

    public PersonData() {
        mName = "";
        Calendar calendar = Calendar.getInstance();
        calendar.set(2000, 0, 1);
        mBirthday = calendar.getTime();
        mIconColor = ICON_COLOR_BLUE;
        mIconFilename = "";
    }
    public PersonData(String name,
                      Date birthday,
                      int iconCategory,
                      String iconColor) {
        this.mName = name;
        this.mBirthday = birthday;
        this.mIconCategory = iconCategory;
        this.mIconColor = iconColor;
        this.mIconFilename = "";
    }
}
