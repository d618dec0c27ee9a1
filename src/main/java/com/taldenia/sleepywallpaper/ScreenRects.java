/*
 * Holds six named rectangles as mutable state, each read and written through its own getter and
 * setter with no checks or required call order.
 */
package com.taldenia.sleepywallpaper;

import android.graphics.RectF;

public class ScreenRects {

    /**
     * Each field is null until its setter runs, so reading one first gives null.
     */
    private RectF topRect;
    private RectF bottomRect;
    private RectF leftRect;
    private RectF rightRect;
    private RectF leftHandRect;
    private RectF rightHandRect;    

    public RectF getTopRect() {
        return topRect;
    }

    /**
     * Setters keep the caller's RectF reference, so later edits to that object show through the
     * getter.
     */
    public void setTopRect(RectF topRect) {
        this.topRect = topRect;
    }

    public RectF getBottomRect() {
        return bottomRect;
    }

    public void setBottomRect(RectF bottomRect) {
        this.bottomRect = bottomRect;
    }

    public RectF getLeftHandRect() {
        return leftHandRect;
    }

    public void setLeftHandRect(RectF leftHandRect) {
        this.leftHandRect = leftHandRect;
    }

    public RectF getRightHandRect() {
        return rightHandRect;
    }

    public void setRightHandRect(RectF rightHandRect) {
        this.rightHandRect = rightHandRect;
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
