/*
 * Carries one section's columns, set once by the constructor and read only through getters, so an
 * instance does not change after it is built. Implementing Serializable lets it be put whole into
 * a Bundle or Intent extra.
 */
package com.obdeza.Entities;

import java.io.Serializable;

/**
 * A row of the sections table. The background_pic column names the section's background image,
 * and the value "1" marks a default section whose picture comes from R.array.images.
 */
public class Section implements Serializable {
    private int id;
    private String backgroundImage;
    private String title;
    private String pic;
    private String module;
    private String startColor;
    private String endColor;
    /**
     * The ads column is kept as its raw text; nothing in this class interprets it.
     */
    private String ads;

    public Section(int id, String backgroundImage, String title, String pic, String module, String startColor, String endColor, String ads) {
        this.id = id;
        this.backgroundImage = backgroundImage;
        this.title = title;
        this.pic = pic;
        this.module = module;
        this.startColor = startColor;
        this.endColor = endColor;
        this.ads = ads;
    }

    public int getId() {
        return id;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public String getTitle() {
        return title;
    }

    public String getPic() {
        return pic;
    }

    public String getModule() {
        return module;
    }

    public String getStartColor() {
        return startColor;
    }

    public String getEndColor() {
        return endColor;
    }

    public String getAds() {
        return ads;
    }

    /**
     * Returns the same value as getBackgroundImage; both getters read the one backgroundImage
     * field.
     */
    public String getDrawable() {
        return backgroundImage;
    }
}
