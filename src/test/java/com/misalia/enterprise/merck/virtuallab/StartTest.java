package com.misalia.enterprise.merck.virtuallab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsWebViewAndOpensContentManager() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(activity.findViewById(R.id.webView) instanceof WebView);
        assertNotNull(activity.findViewById(R.id.back_button));
        MainDialogFragment dialog = activity.getDialogFragment();
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.layout_checkupdate).getVisibility());
    }
}
