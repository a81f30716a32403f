/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. The constructor reads four
 * settings from styled attributes: which sides are fixed, an optional ancestor id, and width and
 * height ratios. onMeasure turns the incoming specs into a maximum content box, shrinks that box
 * to a fraction of the named ancestor's size if one is set, and derives the other side or sides
 * from the drawable's proportions. It then hands EXACTLY specs to ImageView.onMeasure. The fields
 * are final and set only in the constructor, so a view's behaviour is fixed once it is inflated.
 */
package com.rennono.ChipmunkSounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * AspectRatioImageView calculates its bounds based
 * on the ImageView's drawable's aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Two-argument form used by XML inflation; it delegates with a default style attribute of 0.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // defStyle is passed as the default style attribute and 0 as the default style resource,
        // so unset attributes fall back to the defaults given below.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of fixedSides fixes the width and bit 2 fixes the height, so a value of 3 fixes
        // both.
        fixedWidth = (a.getInt(R.styleable.AspectRatioImageView_fixedSides, 0) & 1) == 1;
        fixedHeight = (a.getInt(R.styleable.AspectRatioImageView_fixedSides, 0) & 2) == 2;
        // NO_ID means no ratio ancestor, and onMeasure then uses only the incoming measure specs.
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioAncestor, NO_ID);
        // Both ratios default to 1.0, and when both stay at 1.0 the ancestor lookup in onMeasure
        // is skipped even if an ancestor id is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every attribute is read before this, because a recycled TypedArray must not be used
        // again.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Only the size part of each spec is used and its mode is ignored; subtracting the padding
        // gives the content area the drawable may fill.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if (ratioParentId != NO_ID && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            ViewParent parent = getParent();
            // walk up the view ancestors until the one with the ratio parent id is found
            while (parent instanceof View) {
                View parentView = (View) parent;
                if (parentView.getId() == ratioParentId) {
                    ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive explicit layout width is preferred; MATCH_PARENT,
                        // WRAP_CONTENT or 0 fall back to the measured width. Example: ancestor
                        // width 600, widthRatio 0.5, padding 20 gives a width limit of 280.
                        double w = (layoutParams.width > 0) ? layoutParams.width : parentView.getMeasuredWidth();
                        double calculatedWidth = (w * widthRatio) - horizontalPadding;
                        double calculatedHeight = ((layoutParams.height > 0) ? (layoutParams.height * heightRatio) : (parentView.getMeasuredHeight() * heightRatio)) - verticalPadding;
                        // The ancestor limits can only shrink the maxima, and non-positive results
                        // are ignored, such as a measured size of 0 before the ancestor has been
                        // measured.
                        if (calculatedWidth > 0) {
                            if (maxWidth > calculatedWidth) {
                                maxWidth = calculatedWidth;
                            }
                        }
                        if (calculatedHeight > 0) {
                            if (maxHeight > calculatedHeight) {
                                maxHeight = calculatedHeight;
                            }
                        }
                    }
                    // The search stops at the first matching id even when its layout params are
                    // null.
                    break;
                }
                parent = parentView.getParent();
            }
        }
        
        Drawable d = getDrawable();
        if (d != null) {
            // Both sides fixed: the drawable is scaled uniformly. Example: drawable 200x100, max
            // 300x300 gives scales 1.5 and 3; the minimum is 1.5, so the result is 300x150 plus
            // padding.
            if (fixedWidth && fixedHeight) {
                double originalWidth = d.getIntrinsicWidth();
                double originalHeight = d.getIntrinsicHeight();
                // A drawable without an intrinsic size reports -1 (a colour drawable, for
                // instance), so default ImageView measuring is used.
                if ((originalWidth <= 0) || (originalHeight <= 0)) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // abs keeps the scale non-negative if padding made a maximum negative.
                double scaleWidth = Math.abs(maxWidth / originalWidth);
                double scaleHeight = Math.abs(maxHeight / originalHeight);
                // use the smallest scale so the resulting image fits into the 
                // given width and height
                double scale = Math.min(scaleWidth, scaleHeight);
                // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel.
                int measuredWidth = (int)(originalWidth * scale + 0.5) + horizontalPadding;
                int measuredHeight = (int)(originalHeight * scale + 0.5) + verticalPadding;
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), 
                    MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
            } else if (fixedWidth) {
                // Width fixed: the height follows from maxWidth. Example: maxWidth 300 with a
                // 200x100 drawable gives 150 plus vertical padding, and the width spec is passed
                // through unchanged.
                double originalWidth = d.getIntrinsicWidth();
                if (originalWidth <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double originalHeight = d.getIntrinsicHeight();
                int measuredHeight = (int)(maxWidth * originalHeight / originalWidth + 0.5) + verticalPadding;
                super.onMeasure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
            } else if (fixedHeight) {
                // Height fixed: the same rule is applied the other way round, so the width follows
                // from maxHeight and the height spec is passed on unchanged.
                double originalHeight = d.getIntrinsicHeight();
                if (originalHeight <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double originalWidth = d.getIntrinsicWidth();
                int measuredWidth = (int)(maxHeight * originalWidth / originalHeight + 0.5) + horizontalPadding;
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                    heightMeasureSpec);
            } else {
                // With no fixed side the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Decoded from the fixedSides bit flags.
     */
    private final boolean fixedWidth;
    private final boolean fixedHeight;
    /**
     * Id of the ancestor used as the ratio reference, or NO_ID.
     */
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;
}
