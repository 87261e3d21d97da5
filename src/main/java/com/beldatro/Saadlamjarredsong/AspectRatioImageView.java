package com.beldatro.Saadlamjarredsong;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to its drawable's aspect ratio, optionally
 * limited to a fraction of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {

  final private boolean adjustWidth;
  final private boolean adjustHeight;
  final private double heightRatio;
  final private int targetViewId;
  final private double widthRatio;

 
  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

 
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    final TypedArray typedArray = 
    	context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // Bit 0 of the adjust flags turns on width adjustment and bit 1 turns on height
    // adjustment, so a value of 3 enables both.
    adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
    adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
    // A target id of NO_ID means no ancestor limit, and onMeasure skips the ancestor walk.
    this.targetViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
    this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
    this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
    typedArray.recycle();
  }

  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int horizontalPadding = getPaddingLeft() + getPaddingRight();
    final int verticalPadding = getPaddingTop() + getPaddingBottom();
    // The spec sizes are measured without padding, so the fitted content size can be scaled and
    // then have padding added back.
    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
    
    // Limit maxWidth and maxHeight to a fraction of the target ancestor's size
    if (this.targetViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
      ViewParent viewParent = getParent();
      View targetView;
      // Walks up the parent views until one has the target id, and stops at the first match or at the
      // window root, which is no View.
      while (viewParent instanceof View && null != (targetView = (View) viewParent)) {
        if (targetView.getId() == this.targetViewId) {
          ViewGroup.LayoutParams lp = targetView.getLayoutParams();
          if (null != lp) {
            // A positive layout width is a fixed size in pixels; match_parent and wrap_content are
            // negative, so the measured width is used then.
            final double targetWidth = lp.width > 0 ? lp.width : targetView.getMeasuredWidth();
            final double targetHeight = lp.height > 0 ? lp.height : targetView.getMeasuredHeight();
            // For example, a widthRatio of 0.5 on a 1000px target with 20px of padding gives a
            // content width of 480.
            double w = this.widthRatio * targetWidth - horizontalPadding;
            double h = this.heightRatio * targetHeight - verticalPadding;
            // A limit only ever shrinks the maximum, and a zero or negative result is ignored.
            if (w > 0.0 && maxWidth > w) {
              maxWidth = w;
            }
            if (h > 0.0 && maxHeight > h) {
              maxHeight = h;
            }
          }
          break;
        }
        viewParent = targetView.getParent();
      }
    }

    if (null != getDrawable()) {
      if (adjustWidth && adjustHeight) {
        final double w = getDrawable().getIntrinsicWidth();
        final double h = getDrawable().getIntrinsicHeight();
        if (w > 0.0 && h > 0.0) {
          // The smaller scale keeps the drawable's aspect ratio and fits both sides; a 200x100
          // drawable inside 400x400 scales by 2 to 400x200.
          final double ratio = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
          // Adding 0.5 before the cast rounds to the nearest pixel, and then the padding is added
          // back.
          super.onMeasure(MeasureSpec.makeMeasureSpec((int)(ratio * w + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec((int)(ratio * h + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustWidth) {
        final double w = getDrawable().getIntrinsicWidth();
        final double h = getDrawable().getIntrinsicHeight();
        // Only the height is forced; the width keeps the incoming spec while the height follows
        // maxWidth scaled by the drawable's ratio.
        if (w > 0.0) {
          final double ratio = maxWidth / w;
          super.onMeasure(
              widthMeasureSpec,
              MeasureSpec.makeMeasureSpec((int)(0.5 + ratio * h) + verticalPadding, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustHeight) {
        final double w = getDrawable().getIntrinsicWidth();
        final double h = getDrawable().getIntrinsicHeight();
        // Only the width is forced; the height keeps the incoming spec while the width follows
        // maxHeight scaled by the drawable's ratio.
        if (h > 0.0) {
          final double ratio = maxHeight / h;
          super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + ratio * w) + horizontalPadding, MeasureSpec.EXACTLY),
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
