/*
 * Pairs a decoded bitmap with its decoding options so both reach the engine as one object. The
 * constructor only stores the two references it is given.
 */
package org.egret.egretframeworknative.egretjni;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * What BitmapTool hands to the engine: the decoded bitmap (null when decoding failed) and the
 * options it was decoded with.
 */
public class EGTBitmapWrapper {
    public Bitmap bitmap;
    public BitmapFactory.Options options;

    public EGTBitmapWrapper(Bitmap bitmap, BitmapFactory.Options options) {
        this.bitmap = bitmap;
        this.options = options;
    }
}
