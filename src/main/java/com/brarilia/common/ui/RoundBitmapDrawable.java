/*
 * Paints a bitmap clipped to an oval by filling the oval with an antialiased paint whose shader is
 * the bitmap itself. onBoundsChange recomputes the inset oval and, when the shadow is on, layers a
 * darkening gradient over the bitmap shader; draw then just fills that oval.
 */
package com.brarilia.common.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Draws the given bitmap as an oval, inset by a margin, optionally with a radial shadow.
 */
public class RoundBitmapDrawable extends Drawable {
    private final BitmapShader shader;
    private final Paint paint;
    private final RectF bounds = new RectF();

    private final int inset;
    private final boolean radialShadow;

    public RoundBitmapDrawable(Bitmap bitmap, int inset, boolean radialShadow) {
        shader = new BitmapShader(bitmap, TileMode.CLAMP, TileMode.CLAMP);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(shader);
        this.inset = inset;
        this.radialShadow = radialShadow;
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs) throws XmlPullParserException, IOException {
        super.inflate(r, parser, attrs);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Only the width and height of the new bounds are used, so an inset of 8 with 96 by 96
        // bounds gives the oval (8, 8, 88, 88).
        this.bounds.set(inset, inset, bounds.width() - inset, bounds.height() - inset);
        if (radialShadow) {
            // The 0.7 vertical scale below brings the center (cx, cy / 0.7) back to (cx, cy) and
            // squashes the circle to an ellipse. For a 100 by 100 oval the shadow stays clear to
            // 0.7 of the radius and reaches half-transparent black at 65 px across and 45.5 px
            // down.
            RadialGradient gradient = new RadialGradient(this.bounds.centerX(), this.bounds.centerY() * 1f / 0.7f,
                    this.bounds.centerX() * 1.3f, new int[] {0, 0, 0x7F000000},
                    new float[] {0f, 0.7f, 1f}, TileMode.CLAMP);

            Matrix shadowMatrix = new Matrix();
            shadowMatrix.setScale(1f, 0.7f);
            gradient.setLocalMatrix(shadowMatrix);

            // This is built from the plain bitmap shader each time, so repeated bounds changes
            // replace the shadow rather than stacking it.
            paint.setShader(new ComposeShader(shader, gradient, PorterDuff.Mode.SRC_OVER));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawOval(bounds, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // The result is translucent because the corners outside the oval stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
