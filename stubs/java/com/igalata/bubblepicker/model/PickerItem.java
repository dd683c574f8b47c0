// Stand-in for the igalata Bubble Picker library (no registry serves it): what one bubble shows
// (title, gradient, typeface, text colour, icon, background image).
package com.igalata.bubblepicker.model;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class PickerItem {

    private String title;
    private BubbleGradient gradient;
    private Typeface typeface;
    private int textColor = 0xFFFFFFFF;
    private Drawable backgroundImage;
    private Drawable icon;
    private boolean iconOnTop = true;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BubbleGradient getGradient() {
        return gradient;
    }

    public void setGradient(BubbleGradient gradient) {
        this.gradient = gradient;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public Drawable getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(Drawable backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isIconOnTop() {
        return iconOnTop;
    }

    public void setIconOnTop(boolean iconOnTop) {
        this.iconOnTop = iconOnTop;
    }
}
