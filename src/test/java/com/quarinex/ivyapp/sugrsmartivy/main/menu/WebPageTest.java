/*
 * Robolectric test of the web page screen. It opens WebActivity with the intent from getWebIntent
 * and checks on the shadow WebView that the URL was loaded with JavaScript enabled. It then pushes
 * two history entries and sends the back key: the first press must go back one page and keep the
 * screen open, and the second must finish it.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.menu;

import android.view.KeyEvent;
import android.webkit.WebView;

import com.quarinex.ivyapp.sugrsmartivy.AppReset;
import com.quarinex.ivyapp.sugrsmartivy.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7: WebActivity.getWebIntent loads its URL; back walks the page history before closing. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    @Rule
    public final AppReset reset = new AppReset();

    private static void back(WebActivity web) {
        // A full key press is sent, down and then up, so back is seen whichever event the screen
        // acts on.
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void loadsTheUrlAndBackWalksHistoryFirst() {
        String url = "https://brand-help.example/hc/en-us";
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                WebActivity.getWebIntent(RuntimeEnvironment.getApplication(), url)).setup().get();
        WebView view = web.findViewById(R.id.web_view);
        ShadowWebView shadow = shadowOf(view);
        assertEquals(url, shadow.getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        // The history is built by hand on the shadow, with the base URL first and an article under
        // it as the current page.
        shadow.pushEntryToHistory(url);
        shadow.pushEntryToHistory(url + "/articles/1");
        back(web);
        assertEquals(1, shadow.getGoBackInvocations());
        // One goBack must leave the base URL current and the activity still open.
        assertEquals(url, view.getOriginalUrl());
        assertFalse(web.isFinishing());
        back(web);
        assertTrue(web.isFinishing());
    }
}
