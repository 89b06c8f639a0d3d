/*
 * Checks the TextProgressBar widget under Robolectric. Built from an attribute set, it must read
 * its label, colour and text size. Built in code with only a label, it must lay out and draw to a
 * bitmap without throwing.
 */
package com.pelrivo.toyfimessaging;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.caldafen.widget.TextProgressBar;
import com.pelrivo.toyfi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Test
    public void textProgressBarReadsItsAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.label, "Uploading")
                .addAttribute(R.attr.textColor, "#ff123456")
                .addAttribute(R.attr.textSize, "20px")
                .build();
        TextProgressBar bar = new TextProgressBar(activity, attrs);
        assertEquals("Uploading", bar.getLabel());
        // The colour string is read as ARGB, so "#ff123456" gives 0xff123456.
        assertEquals(0xff123456, bar.getTextColor());
        // A px size is taken unscaled: 20px gives 20.
        assertEquals(20f, bar.getTextSize(), 0.01f);
    }

    @Test
    public void textProgressBarBuiltInCodeDraws() {
        TextProgressBar bar = new TextProgressBar(Robolectric.buildActivity(Activity.class).setup().get());
        bar.setLabel("Uploading");
        bar.layout(0, 0, 200, 20);
        bar.draw(new Canvas(Bitmap.createBitmap(200, 20, Bitmap.Config.ARGB_8888)));
    }
}
