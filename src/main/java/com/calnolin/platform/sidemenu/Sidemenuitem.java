package com.calnolin.platform.sidemenu;

/**
 * One button of the side menu: its type tag, its progress text and its badge count.
 */
public class Sidemenuitem {
    int buttontagname;
    String featuretext;
    int button_notificationbadge;

    /**
     * Values are stored as given. Nothing checks the tag, the text or a negative badge count.
     */
    public Sidemenuitem(int buttontagname, String featuretext, int button_notificationbadge) {
        this.buttontagname = buttontagname;
        this.featuretext = featuretext;
        this.button_notificationbadge = button_notificationbadge;
    }

    public int getButtontagname() {
        return buttontagname;
    }

    public String getFeaturetext() {
        return featuretext;
    }

    public int getButton_notificationbadge() {
        return button_notificationbadge;
    }
}
