package com.taldenia.sleepywallpaper;

import android.graphics.RectF;

/**
 * Holds the screen regions as separate rectangles. Each field stays null until its setter runs,
 * and the setters keep the passed RectF itself, so later changes to that object show through the
 * getters.
 */
public class ScreenRects {

    private RectF topRect;
    private RectF bottomRect;
    private RectF leftRect;
    private RectF rightRect;
    private RectF centerRect;
    private RectF clockRect;    

    public RectF getTopRect() {
        return topRect;
    }

    public void setTopRect(RectF topRect) {
        this.topRect = topRect;
    }

    public RectF getBottomRect() {
        return bottomRect;
    }

    public void setBottomRect(RectF bottomRect) {
        this.bottomRect = bottomRect;
    }

    public RectF getCenterRect() {
        return centerRect;
    }

    public void setCenterRect(RectF centerRect) {
        this.centerRect = centerRect;
    }

    public RectF getClockRect() {
        return clockRect;
    }

    public void setClockRect(RectF clockRect) {
        this.clockRect = clockRect;
    }

    public RectF getLeftRect() {
        return leftRect;
    }

    public void setLeftRect(RectF leftRect) {
        this.leftRect = leftRect;
    }

    public RectF getRightRect() {
        return rightRect;
    }

    public void setRightRect(RectF rightRect) {
        this.rightRect = rightRect;
    }
}
