/*
 * Maps a touch point in screen pixels to a TouchRegion, using the display size read from the
 * WindowManager on every call. A small box around the screen center is tested first. Any other
 * point is placed in a quadrant by comparing it with the center. A point lying exactly on the
 * center row or column outside the box falls through to DE.
 */
package com.altavel.dating.bbw.wink.presentation.view.card;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.WindowManager;

public class TouchRegionDetector {
    Context context;

    String TAG="MatchXY";

    public TouchRegionDetector(Context context) {
        this.context = context;
    }

    public TouchRegion getTouchRegion(float x, float y){
        WindowManager windowManager=(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int width_deprecated=windowManager.getDefaultDisplay().getWidth();
        int height_deprecated=windowManager.getDefaultDisplay().getHeight();
        Log.e(TAG, "deprecated--width:"+width_deprecated+" height:"+height_deprecated);
        Point point = new Point();
        // getSize fills the point used for the classification below; the width and height read
        // above are only logged.
        windowManager.getDefaultDisplay().getSize(point);
        int width=point.x;
        int height=point.y;
        Log.e(TAG, "now--width:"+width+" height:"+height);
        int center_x =width/2;
        int center_y=height/2;
        Log.e(TAG, "center_x:"+center_x+" center_y:"+center_y);
        // Example: a 1080x1920 display gives a center of (540, 960) and integer half-sizes of
        // 540/16=33 and 960/4=240, so CENTER is x in (507, 573) and y in (720, 1200), with strict
        // bounds.
        int margin_han_x=center_x/16;
        int margin_han_y=center_y/4;

        if(x>center_x-margin_han_x
                &&x<center_x+margin_han_x
                &&y>center_y-margin_han_y
                &&y<center_y+margin_han_y){
            return TouchRegion.CENTER;
        }
        // All quadrant tests are strict, so x equal to center_x or y equal to center_y matches
        // none of them.
        if(x<center_x&&y<center_y){
            return TouchRegion.LEFT_UP;
        }
        if(x>center_x&&y<center_y){
            return TouchRegion.RIGHT_UP;
        }
        if(x>center_x&&y>center_y){
            return TouchRegion.RIGHT_DOWN;
        }
        if(x<center_x&&y>center_y){
            return TouchRegion.LEFT_DOWN;
        }
        return TouchRegion.DE;
    }
}
