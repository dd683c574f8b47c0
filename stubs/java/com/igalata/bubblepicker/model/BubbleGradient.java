// Stand-in for the igalata Bubble Picker library (no registry serves it): the two colours and
// direction of a bubble's gradient fill.
package com.igalata.bubblepicker.model;

public class BubbleGradient {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int startColor;
    private final int endColor;
    private final int direction;

    public BubbleGradient(int startColor, int endColor, int direction) {
        this.startColor = startColor;
        this.endColor = endColor;
        this.direction = direction;
    }

    public int getStartColor() {
        return startColor;
    }

    public int getEndColor() {
        return endColor;
    }

    public int getDirection() {
        return direction;
    }
}
