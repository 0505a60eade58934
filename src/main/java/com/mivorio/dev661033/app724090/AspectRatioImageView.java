/*
 * Sizes the image view from its drawable's intrinsic aspect ratio inside the space the measure
 * specs offer. The constructor reads the layout attributes once into final fields. Before fitting,
 * onMeasure can shrink that space to a fraction of a named ancestor's size. Without a drawable or
 * an enabled ratio flag, measuring falls back to the plain ImageView behaviour.
 */
package com.mivorio.dev661033.app724090;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Fractions of the ratio parent's width and height, both 1.0 by default; the ancestor search
     * runs only if at least one of them differs from 1.
     */
    private final double widthRatio;
	private final double heightRatio;
	/**
	 * Bit 1 of aspectFlags sets keepWidthRatio and bit 2 sets keepHeightRatio, so aspectFlags 3
	 * keeps both and 0 keeps neither.
	 */
	private final boolean keepWidthRatio;
	private final boolean keepHeightRatio;
	/**
	 * -1 when no ratioParent attribute is given, which turns off the ancestor limit entirely.
	 */
	private final int ratioParentId; 
    

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
	    this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) 
	{
	    super(context, attrs, defStyle);
	    TypedArray typedArray=context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        keepWidthRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
        keepHeightRatio = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
        ratioParentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);

		typedArray.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Padding is taken out so scaling applies only to the content area, then added back when
		// the exact specs are built.
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// Convert widths and heights to doubles for calculation later
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		if (ratioParentId != -1) // if a parent was specified with a scale factor
		{
	        if (widthRatio != 1 || heightRatio != 1)
	        {
	            View parentView = (View)getParent();
	            
	            // keep going up the view tree until parent view found, otherwise use our size
	            while (parentView != null)
	            {
	                if (parentView.getId() == ratioParentId)
	                {
	                    // Both limits stay 0 when the ancestor has no layout params, and a zero
	                    // limit never caps the size.
	                    double limitWidth = 0;
	                    double limitHeight = 0;
	                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
	                    if (params != null)
	                    {
	                        // A positive fixed layout size is used directly; MATCH_PARENT,
	                        // WRAP_CONTENT or 0 fall back to the ancestor's measured size, e.g.
	                        // measured width 400, widthRatio 0.5 and padding 20 give limitWidth
	                        // 180.
	                        if (params.width > 0)
	                        {
	                            // if there are padding values on the image view, these need
	                            // to be subtracted from the limit since the padding is included
	                            // in the supplied size (width/height).  If there are no padding
	                            // values, the subtracted amount is 0 and validates the max size
                                limitWidth = params.width * widthRatio - paddingWidth;
	                        } else
	                        {
	                            limitWidth = parentView.getMeasuredWidth() * widthRatio - paddingWidth;
	                        }
	                        if (params.height > 0)
	                        {
	                            limitHeight = params.height * heightRatio - paddingHeight;
	                        } else
	                        {
	                            limitHeight = parentView.getMeasuredHeight() * heightRatio - paddingHeight;
	                        }
	                    }
                        // A limit can only shrink the available size, never enlarge it, and a
                        // non-positive limit is ignored.
                        if (limitWidth > 0 && maxWidth > limitWidth)
                        {
                            maxWidth = limitWidth;
                        }
                        if (limitHeight > 0 && maxHeight > limitHeight)
                        {
                            maxHeight = limitHeight;
                        }
	                    // Only the nearest ancestor with the matching id is used.
	                    break;
	                }
	                // The climb ends once a parent is not a View, such as the root of the window.
	                parentView = parentView.getParent() instanceof View ? (View)parentView.getParent() : null;
	            }	        	
	        }		    
		}
		
        Drawable drawable = getDrawable();
        if (drawable != null)
        {
            // With both flags set, the drawable is scaled by the smaller factor so it fits inside
            // the box: 200x100 in 300x300 gives scaleW 1.5, scaleH 3, scale 1.5, hence 300x150
            // plus padding, both EXACTLY.
            if (keepWidthRatio && keepHeightRatio)
            {
                double imageWidth = drawable.getIntrinsicWidth();
                double imageHeight = drawable.getIntrinsicHeight();
                double scale = 1.0;
                
                // Drawables reporting no intrinsic size (e.g. -1) skip scaling and measure
                // normally.
                if (imageWidth > 0 && imageHeight > 0)
                {
                    double scaleW = Math.abs(maxWidth / imageWidth);
                    double scaleH = Math.abs(maxHeight / imageHeight);
                    
                    scale = Math.min(scaleW, scaleH);
                    
                    imageWidth = imageWidth * scale;
                    imageHeight = imageHeight * scale;
                
                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(imageWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(imageHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (keepWidthRatio)
            {
                // The width spec passes through unchanged and only the height is forced: a 200x100
                // drawable with maxWidth 300 gives height 150 plus padding.
                double imageWidth = drawable.getIntrinsicWidth();
                
                if (imageWidth > 0)
                {
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(drawable.getIntrinsicHeight() *
                            maxWidth / drawable.getIntrinsicWidth() + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (keepHeightRatio)
            {
                double imageHeight = drawable.getIntrinsicHeight();

                if (imageHeight > 0)
                {
                    // Mirror of the width case: the height spec is kept and the width is forced to
                    // intrinsicWidth times maxHeight over intrinsicHeight.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(drawable.getIntrinsicWidth() * 
                            maxHeight / drawable.getIntrinsicHeight() + 0.5) + paddingWidth, MeasureSpec.EXACTLY), 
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
