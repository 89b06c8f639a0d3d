/*
 * Tints an image button with a color filter that reflects its state: disabled takes priority, then
 * pressed, then selected, and no filter is applied otherwise. Touch events, setEnabled and
 * setSelected each update the state and call updateVisualState only when something changed.
 * updateVisualState then picks the filter and redraws.
 */
package com.caldafen.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 *	Applies a color filter while disabled.
 *	Applies a color filter while pressed.
 *	Applies a color filter while selected.
 *
 */
public class BetterImageButton extends ImageButton {
	
	private int colorPressed = 0xa0000000;
	private int colorDisabled = 0xa0000000;
	private int colorSelected = 0xa0ffffff;
	
	/**
	 * Set on ACTION_DOWN and cleared on up or cancel, only while the button is enabled.
	 */
	private boolean isDown = false;

	
	public BetterImageButton(Context context) {
		super(context);
	}
	public BetterImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAttrs(attrs);
	}
	public BetterImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setAttrs(attrs);
	}
	
	
	private void setAttrs(AttributeSet attrs) {
		
		
	}
	
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		
		boolean stateChange = false;
		
		if (isEnabled()) {

			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					isDown = true;
					stateChange = true;
					break;
				}
				// A cancelled gesture ends the press as an up event does.
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP: {
					isDown = false;
					stateChange = true;
					break;
				}
				default: {
					break;
				}
			}
		}
		
		if (stateChange)
			updateVisualState();
    	
    	
    	// The base class still handles every event, so normal click handling continues.
    	return super.onTouchEvent(event);
    }
	
	@Override
	public void setEnabled (boolean isEnabled) {
		// XOR is true only when the requested state differs from the current one, so repeated
		// calls with the same value skip the redraw.
		boolean stateChange = (isEnabled() ^ isEnabled);
		
		super.setEnabled(isEnabled);
		
		if (stateChange)
			updateVisualState();
	}
	
	@Override
	public void setSelected (boolean isSelected) {
		boolean stateChange = (isSelected() ^ isSelected);
		
		super.setSelected(isSelected);
		
		if (stateChange)
			updateVisualState();
	}
	

	private void updateVisualState() {
		if (!isEnabled()) {
			setColorFilter( colorDisabled, PorterDuff.Mode.SRC_ATOP );
		}
		else if (isDown) {
			setColorFilter( colorPressed, PorterDuff.Mode.SRC_ATOP );
		}
		else if (isSelected()) {
			setColorFilter( colorSelected, PorterDuff.Mode.SRC_ATOP );
		}
		else {
			clearColorFilter();
		}
		
		invalidate();
	}
	
	

}
