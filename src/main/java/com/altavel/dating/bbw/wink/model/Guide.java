/*
 * Immutable holder for one guide step: a layout resource id plus the left, top and width values
 * used to place a guide view.
 */
package com.altavel.dating.bbw.wink.model;

public class Guide
{
    private int guideViewLeft;
    private int guideViewTop;
    private int guideViewWidth;
    private int layoutId;

    /**
     * All four values are fixed here and there are no setters, so changing one needs a new Guide.
     */
    public Guide(final int layoutId, final int guideViewLeft, final int guideViewTop, final int guideViewWidth) {
        this.layoutId = layoutId;
        this.guideViewLeft = guideViewLeft;
        this.guideViewTop = guideViewTop;
        this.guideViewWidth = guideViewWidth;
    }

    public int getGuideViewLeft() {
        return this.guideViewLeft;
    }

    public int getGuideViewTop() {
        return this.guideViewTop;
    }

    public int getGuideViewWidth() {
        return this.guideViewWidth;
    }

    public int getLayoutId() {
        return this.layoutId;
    }
}
