package com.tencent.liteav.beauty;

import android.graphics.Bitmap;

/**
 * Stand-in for the Tencent short-video SDK (not served, native): keeps the beauty and filter
 * settings; no effect is rendered.
 */
public class TXBeautyManager {
    private int mBeautyStyle;
    private float mBeautyLevel;
    private float mWhitenessLevel;
    private float mRuddyLevel;
    private boolean mSharpnessEnhancement;
    private Bitmap mFilter;
    private float mFilterStrength;

    public void setBeautyStyle(int style) { mBeautyStyle = style; }

    public void setBeautyLevel(float level) { mBeautyLevel = level; }

    public void setWhitenessLevel(float level) { mWhitenessLevel = level; }

    public void setRuddyLevel(float level) { mRuddyLevel = level; }

    public void enableSharpnessEnhancement(boolean enable) { mSharpnessEnhancement = enable; }

    public void setFilter(Bitmap image) { mFilter = image; }

    public void setFilterStrength(float strength) { mFilterStrength = strength; }
}
