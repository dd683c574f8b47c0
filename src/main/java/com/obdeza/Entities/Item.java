/*
 * Holds one content row as plain mutable fields that a reader fills through the setters; the
 * per-section subclasses add nothing to it, and Number adds its extra columns on top of these.
 */
package com.obdeza.Entities;

/**
 * One row of a section's content table: its title, picture and song file names.
 */
public class Item {
    private int id;
    private int sectionId;
    /**
     * The text fields start as empty strings, so a column that was never set reads back as ""
     * rather than null.
     */
    private String title = "";
    private String song = "";
    private String pic = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSectionId() {
        return sectionId;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSong() {
        return song;
    }

    public void setSong(String song) {
        this.song = song;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }
}
