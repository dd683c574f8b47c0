package com.obdeza.Entities;

/**
 * A row of the Numbers table: the item members plus the number itself, its sound, the balloon
 * and tracing pictures, and the song position saved while its sound plays.
 */
public class Number extends Item {
    /**
     * The number is kept as text and shown as stored, e.g. "1".
     */
    private String number = "";
    private String sound = "";
    /**
     * Like the Item strings, these start empty, so their getters never return null unless a setter
     * was given null.
     */
    private String balloonPic = "";
    private String writeNumberPic = "";
    private int currentPosition;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getBalloonPic() {
        return balloonPic;
    }

    public void setBalloonPic(String balloonPic) {
        this.balloonPic = balloonPic;
    }

    public String getWriteNumberPic() {
        return writeNumberPic;
    }

    public void setWriteNumberPic(String writeNumberPic) {
        this.writeNumberPic = writeNumberPic;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }
}
