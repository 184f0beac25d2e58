package com.calnolin.platform.sidemenu;

/**
 * One button of the side menu: its type tag, its progress text and its badge count.
 */
public class Sidemenuitem {
    int buttontagname;
    String featuretext;
    int button_noticicationbadge;

    public Sidemenuitem(int buttontagname, String featuretext, int button_noticicationbadge) {
        this.buttontagname = buttontagname;
        this.featuretext = featuretext;
        this.button_noticicationbadge = button_noticicationbadge;
    }

    public int getButtontagname() {
        return buttontagname;
    }

    public String getFeaturetex() {
        return featuretext;
    }

    public int getButton_noticicationbadge() {
        return button_noticicationbadge;
    }
}
