/*
 * Draws a text label centered over a progress bar. Setters and size changes mark the cached
 * drawing info dirty and request a redraw. onDraw then recomputes paint color, size and text
 * position once before drawing, so this work runs only after a change. Label, color and size can
 * also come from XML attributes read at construction.
 */
package com.caldafen.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.pelrivo.toyfi.R;

public class TextProgressBar extends ProgressBar {
	
	private String label = "";
	private Paint textPainter = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Rect textRect = new Rect();
	private int textColor = 0xff000000;
	private float textSize = 15.0f;
	/**
	 * Starts true so the first draw computes the position.
	 */
	private boolean dirty = true;

	private int textX = 0; 
	private int textY = 0;
	

	public TextProgressBar(Context context) {
		super(context);
	}
	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAttrs(attrs);
	}
	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setAttrs(attrs);
	}
	
	public String getLabel() { return label; }
	public void setLabel(String inLabel) {
		label = inLabel;
		// A null label becomes empty, so drawText and length() always get a string.
		if (label==null) {label="";}
		dirty = true;
		postInvalidate();						// threadsafe redraw request
	}
	
	public int getTextColor() { return textColor; }
	public void setTextColor(int inColor) {
		textColor = inColor;
		dirty = true;
		postInvalidate();						// threadsafe redraw request
	}
	
	public float getTextSize() { return textSize; }
	public void setTextSize(float inTextSize) {
		textSize = inTextSize;
		dirty = true;
		postInvalidate();						// threadsafe redraw request
	}
	
		
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// A bar built in code isn't inflated and keeps the paint and rect made with its fields.
		textPainter = new Paint();
		textPainter.setAntiAlias(true);
		textRect = new Rect();
		dirty = true;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    
	    if (dirty) {
	    	refreshTextDrawInfo();
	    }
	    
	    canvas.drawText(label, textX, textY, textPainter);

	}
	
	
	private void setAttrs(AttributeSet attrs) {
		if (attrs!=null) {
			// Attributes missing from XML fall back to black and 15, the same values as the field
			// defaults. A missing label reads as null and becomes an empty label.
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TextProgressBar, 0, 0);
		
			setLabel( a.getString(R.styleable.TextProgressBar_label) );
			setTextColor( a.getColor(R.styleable.TextProgressBar_textColor, 0xff000000) );
			setTextSize( a.getDimension(R.styleable.TextProgressBar_textSize, 15.0f) );
			
			a.recycle();
		}
	}
	

	private void refreshTextDrawInfo() {
		
		// re-calculate the drawing info
		textPainter.setColor(textColor);
		textPainter.setTextSize(textSize);
		textPainter.getTextBounds(label, 0, label.length(), textRect);

		
		// Centers the text bounds rather than the baseline. For a 200x40 view with bounds centered
		// at (50, -6), the text is drawn at x 50, y 26.
		textX = (getWidth()>>1) - textRect.centerX();
		textY = (getHeight()>>1) - textRect.centerY();
		
		// Cleared only here; setters and size changes set it again.
		dirty = false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		dirty = true;
	}
	
	

}
