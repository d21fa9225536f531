package com.ixdaren.jah.khalib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that adjusts its bounds to preserve the aspect ratio of its
 * drawable.
 *
 * <p>If only the fitWidth attribute is TRUE, this ImageView keeps the width
 * of its measure spec and sets its height from the intrinsic width and
 * height of its drawable. Otherwise, the usual measure method is called as
 * in the superclass.</p>
 *
 * <p>If only the fitHeight attribute is TRUE, this ImageView keeps the height
 * of its measure spec and sets its width from the intrinsic width and
 * height of its drawable. Otherwise, the usual measure method is called as
 * in the superclass.</p>
 *
 * <p>If fitWidth and fitHeight attributes are both TRUE, this ImageView sets
 * both of its dimensions so that the drawable displays in full without
 * clipping scaled to fit the view. Otherwise, the usual measure method is
 * called as in the superclass.</p>
 *
 * <p>The available size may be capped by an ancestor view with the target
 * id, scaled by the target width and height ratios.</p>
 */
public class AspectRatioImageView extends ImageView
{
	// Fit viewport 
	// - width if fitWidth is TRUE
	// - height if fitHeight is TRUE
	// - or both width and height, to contain the whole drawable 
	//   if fitWidth and fitHeight are TRUE.
	private final boolean fitWidth;
	private final boolean fitHeight;

	// TargetViewId: A target ancestor view Id to fit, such as the parent
	// ScrollView. -1 if there is none.
	private final int targetViewId;
	
	// Target view width factor and height factor.
	private final double widthRatio;
	private final double heightRatio;
	
	/**
	 * <p>Standard View constructor.</p>
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * <p>Standard View constructor.</p>
	 *
	 * @param context the context
	 * @param attrs the attributes of the XML tag that is inflating the view
	 * @param defStyle the default style to apply to this view.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
	
		fitWidth = ((array.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1);
		// Bit 1 of the flags enables fitWidth and bit 2 enables fitHeight, so a flags value of 3
		// enables both.
		fitHeight = ((array.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2);
		// -1 means no target attribute was given, and onMeasure then skips the ancestor search.
		targetViewId = array.getResourceId(R.styleable.AspectRatioImageView_targetId, -1);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_targetWidthRatio, 1);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_targetHeightRatio, 1);
		
		// Recycling hands the TypedArray back, so every attribute must be read before this line.
		array.recycle();
	}

	/**
	 * Measures content size (spec size minus padding), optionally caps it by a scaled ancestor,
	 * then scales the drawable to it and adds the padding back.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		double w;
		double h;
		
		// Get paddings and adjust final size.
		int hPadding = getPaddingLeft() + getPaddingRight(); 
		int vPadding = getPaddingTop() + getPaddingBottom(); 
		w = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		h = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
		
		if (targetViewId != -1)
		{
			// Cap the available size at the scaled size of the closest
			// ancestor with the target id, if there is one.
			for (ViewParent p = getParent(); p instanceof View; 
				p = p.getParent())
			{
				View v = (View) p;
				if (v.getId() == targetViewId)
				{
					ViewGroup.LayoutParams lp = v.getLayoutParams(); 
					if (lp != null)
					{
						double target;
						double dim;
						
						// Width.
						dim = lp.width > 0 ? lp.width : v.getMeasuredWidth();
						// A positive layout width wins because MATCH_PARENT and WRAP_CONTENT are
						// negative; zero means no size is known yet and leaves w uncapped.
						if (dim > 0)
						{
							// Example: target width 1000, widthRatio 0.5 and hPadding 20 cap the
							// content width at 480.
							target = dim * widthRatio - hPadding;
							if (target > 0 && w > target)
								w = target;
						}
						
						// Height.
						dim = lp.height > 0 ? lp.height : v.getMeasuredHeight();
						if (dim > 0)
						{
							target = dim * heightRatio - vPadding;
							if (target > 0 && h > target)
								h = target;
						}
					}
					// Only the closest ancestor with the id is used, even when it has no layout
					// params.
					break;
				}
			}
		}
			
		Drawable drawable = getDrawable();
		if (drawable !=  null)
		{
			if (fitWidth && fitHeight)
			{
				// Logic to make the whole drawable fit so no clipping happens.
				// Collect intrinsic height and width of drawable.
				double dw = drawable.getIntrinsicWidth();
				double dh = drawable.getIntrinsicHeight();
				
				if (dw > 0 && dh > 0)
				{
					// The smaller scale keeps both sides within bounds. Example: content 400x300
					// and drawable 200x100 give scales 2 and 1.5, so 1.5 gives 300x150 plus
					// padding.
					double dRatio = Math.min(Math.abs(w / dw), Math.abs(h / dh));
	
					// Adding .5 before the int cast rounds a non-negative size to the nearest
					// pixel.
					w = (int) (dw * dRatio + .5) + hPadding;
					h = (int) (dh * dRatio + .5) + vPadding;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) w, 
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) h,
									MeasureSpec.EXACTLY));
				}
				else
					// Fall through using standard super implementation.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					
			}
			else if (fitWidth)
			{
				// Logic to use current width size and determine height based on
				// width view size and drawable intrinsic height and width.
				double dw = drawable.getIntrinsicWidth();
				// The width spec passes through unchanged, so the target cap only shapes the
				// height. Example: w 300 and drawable 600x400 give height 200 plus vPadding.
				if (dw > 0)
					// Successful in getting width.
					// Reset height to match width/height ratio of drawable.
					super.onMeasure(widthMeasureSpec, 
						MeasureSpec.makeMeasureSpec((int) 
							(w * drawable.getIntrinsicHeight() / dw + .5) 
							+ vPadding,
							MeasureSpec.EXACTLY));
				else
					// Fall through using standard super implementation.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (fitHeight)
			{
				// Logic to use current height size and determine width based on
				// height view size and drawable intrinsic height and width.
				double dh = drawable.getIntrinsicHeight();
				// The height spec passes through unchanged. Example: h 200 and drawable 600x400
				// give width 300 plus hPadding.
				if (dh > 0)
					// Successful in getting height.
					// Reset width to match width/height ratio of drawable.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) 
								(h * drawable.getIntrinsicWidth() / dh + .5) 
								+ hPadding,
							MeasureSpec.EXACTLY), heightMeasureSpec);
				else
					// Fall through using standard super implementation.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				// Not supported, fall through using standard super implementation.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			// No drawable, fall through using standard super implementation.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
