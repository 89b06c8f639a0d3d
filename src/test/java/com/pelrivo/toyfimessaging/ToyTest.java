package com.pelrivo.toyfimessaging;

import static com.pelrivo.toyfimessaging.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.pelrivo.toyfi.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import toystub.StandInToy;

@RunWith(RobolectricTestRunner.class)
@Config(application = BleHostApp.class)
public class ToyTest {
    private StandInToy toy;

    @Before
    public void setUp() {
        grantNetwork();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        if (toy != null) {
            toy.powerOff();
        }
    }

    private StandInToy toyInRange(String name) {
        toy = new StandInToy(name, "v1.43");
        toy.powerOn();
        return toy;
    }

    private static int statusImage(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.iconStatus)).getDrawable()).getCreatedFromResId();
    }

    /** Links the toy on the link screen and goes on to the send screen. */
    private static ActivityController<ActivityToyLink> link() {
        ActivityController<ActivityToyLink> controller = Robolectric.buildActivity(ActivityToyLink.class).setup();
        ActivityToyLink link = controller.get();
        link.findViewById(R.id.btnConnect).performClick();
        waitFor(() -> link.findViewById(R.id.btnContinue).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.toyfound, statusImage(link));
        return controller;
    }

    @Test
    public void linkFindsTheToyOrReportsNotFoundAndCancelsOnLeaving() {
        ActivityController<ActivityToyLink> controller = Robolectric.buildActivity(ActivityToyLink.class).setup();
        ActivityToyLink link = controller.get();
        link.findViewById(R.id.btnConnect).performClick();
        assertEquals(R.drawable.findingtoy_text, statusImage(link));
        assertFalse(link.findViewById(R.id.btnConnect).isEnabled());
        waitFor(() -> link.findViewById(R.id.btnConnect).isEnabled());
        assertEquals(R.drawable.oops_no_toy, statusImage(link));
        assertFalse(ToyApp.getInstance().toyManager.hasDevice());

        link.findViewById(R.id.btnConnect).performClick();
        controller.pause();
        assertEquals(R.drawable.oops_no_toy, statusImage(link));
        assertFalse(ToyApp.getInstance().toyManager.hasActiveTask());
        controller.resume();

        toyInRange("TOYFI_B v1.43");
        link.findViewById(R.id.btnConnect).performClick();
        waitFor(() -> link.findViewById(R.id.btnContinue).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.toyfound, statusImage(link));
        assertTrue(ToyApp.getInstance().toyManager.isConnected());
        assertTrue(toy.isConnected());
        link.findViewById(R.id.btnContinue).performClick();
        assertEquals(ActivityToySendMessage.class.getName(), nextScreen(link));
    }
}
