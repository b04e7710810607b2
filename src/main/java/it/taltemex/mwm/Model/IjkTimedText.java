/*
 * Holds a text string and its bounding Rect; both are set only in the constructor, may be null,
 * and the getters return the objects that were passed in.
 */
package it.taltemex.mwm.Model;

import android.graphics.Rect;

public final class IjkTimedText {
    private Rect mTextBounds = null;
    private String mTextChars = null;

    public IjkTimedText(Rect bounds, String text) {
        mTextBounds = bounds;
        mTextChars = text;
    }

    public Rect getBounds() {
        return mTextBounds;
    }

    public String getText() {
        return mTextChars;
    }
}
