/*
 * Values TouchRegionDetector.getTouchRegion returns for a screen point.
 */
package com.altavel.dating.bbw.wink.presentation.view.card;

public enum TouchRegion {
    CENTER,LEFT_UP,RIGHT_UP,LEFT_DOWN,RIGHT_DOWN,DE
}
