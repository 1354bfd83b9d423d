/*
 * A FrameLayout whose measuring is left entirely to the base class, since onMeasure only delegates
 * to super.
 */
package org.egret.egretframeworknative;

import android.content.Context;
import android.widget.FrameLayout;

public class EgretFrameLayout extends FrameLayout {
    public EgretFrameLayout(Context context) {
        super(context);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
