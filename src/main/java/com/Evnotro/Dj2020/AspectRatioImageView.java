/*
 * Sizes an ImageView so that its drawable keeps its intrinsic aspect ratio, with an optional cap
 * taken from a fraction of a chosen ancestor's size. The constructor reads the flags, the ancestor
 * id and the two ratios from styled attributes once. onMeasure first shrinks the padded-out
 * available width and height to that ancestor cap. Then, depending on the adjust flags, it builds
 * EXACTLY specs scaled from the drawable's intrinsic size before handing off to ImageView's own
 * measuring.
 */
package com.Evnotro.Dj2020;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * When the flag value is 3, both flags are true and onMeasure fits the whole drawable inside
     * the available box.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Id of the ancestor whose size caps this view; View.NO_ID turns the cap off.
     */
    private final int parentId;
    /**
     * Both ratios default to 1, and the cap is skipped entirely while both stay at 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        // Attribute 0 holds flags: bit 1 adjusts the width, bit 2 adjusts the height.
        this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
        this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // Every value has already been copied into a final field, so the array can be returned to
        // the pool here.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        @SuppressWarnings("unused")
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int hpadding = this.getPaddingLeft() + this.getPaddingRight();
        final int vpadding = this.getPaddingTop() + this.getPaddingBottom();

        // These sizes exclude padding, so a spec size of 0 makes them negative.
        double widthAvailable = MeasureSpec.getSize(widthMeasureSpec) - hpadding;
        double heightAvailable = MeasureSpec.getSize(heightMeasureSpec) - vpadding;

        // A set ancestor id with both ratios at 1 is ignored, because the cap would equal the
        // ancestor's full size.
        if (this.parentId != View.NO_ID && (widthRatio != 1f || heightRatio != 1f)) {
            double width;
            double height;
            double myWidth;
            double myHeight;

            // Walks upward from the direct parent and stops at the first ancestor whose id
            // matches.
            View view = (View) this.getParent();
            while (view != null) {
                if (view.getId() == this.parentId) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    if (lp != null) {
                        // A positive fixed layout size wins; MATCH_PARENT and WRAP_CONTENT are
                        // negative constants, so they fall back to the ancestor's last measured
                        // size.
                        if (lp.width > 0)
                            width = lp.width;
                        else
                            width = view.getMeasuredWidth();

                        if (lp.height > 0)
                            height = lp.height;
                        else
                            height = view.getMeasuredHeight();

                        // Example: ancestor width 400, widthRatio 0.5 and hpadding 20 give myWidth
                        // 180, so an available 300 shrinks to 180 while an available 150 stays.
                        myWidth = width * widthRatio - hpadding;
                        myHeight = height * heightRatio - vpadding;

                        // The cap only ever shrinks the available size, and a non-positive cap is
                        // ignored.
                        if (myWidth > 0d && widthAvailable > myWidth)
                            widthAvailable = myWidth;

                        if (myHeight > 0d && heightAvailable > myHeight)
                            heightAvailable = myHeight;
                    }
                    // The walk ends at the matching ancestor even when it has no layout params, so
                    // ancestors further up are never checked.
                    break;
                } else {
                    // The walk ends at the root, whose parent is not a View.
                    view = view.getParent() instanceof View ? (View) view.getParent() : null;
                }
            }
        }

        Drawable d = this.getDrawable();
        if (d != null) {
            // Both flags set: scales by the smaller factor so the drawable fits both ways;
            // available 300x200 with a 100x100 drawable gives factors 3 and 2, so the view becomes
            // 200x200 plus padding.
            if (this.adjustWidth && this.adjustHeight) {
                double drwWidth = d.getIntrinsicWidth();
                double drwHeight = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall back to the plain
                // measure.
                if (drwWidth > 0d && drwHeight > 0d) {
                    double widthFactor = Math.abs(widthAvailable / drwWidth);
                    double heightFactor = Math.abs(heightAvailable / drwHeight);
                    double minFactor = Math.min(widthFactor, heightFactor);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    ((int) (drwWidth * minFactor + 0.5d)) + hpadding,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                    ((int) (drwHeight * minFactor + 0.5d)) + vpadding,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustWidth) {
                // Width flag only: the width spec is kept and the height is forced from the
                // available width; width 300 with a 200x100 drawable gives height 150 plus
                // vpadding.
                double dw = d.getIntrinsicWidth();
                if (dw > 0d) {
                    double dh = d.getIntrinsicHeight();
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    ((int) (widthAvailable * dh / dw + 0.5d)) + vpadding,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustHeight) {
                // Height flag only: the height spec is kept and the width is derived from the
                // available height by the drawable's width-to-height ratio.
                double dh = d.getIntrinsicHeight();
                if (dh > 0d) {
                    double dw = d.getIntrinsicWidth();
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    ((int) (heightAvailable * dw / dh + 0.5d)) + hpadding,
                                    MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
