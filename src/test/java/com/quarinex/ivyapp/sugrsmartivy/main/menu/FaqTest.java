/*
 * Robolectric tests of the FAQ screen. openFaq builds the activity, idles the looper and collects
 * every FaqLayout child of the scroll view's content into entries, in layout order. tap() clicks
 * one entry's title and asserts which entry, if any, is open afterwards, judged by the visibility
 * of its ll_faq_layout body. The tests check the one-open-at-a-time rule, the scroll-to-top
 * button, which only moves while frames are drawn, the footer's version text and coloured span,
 * and the vertical placement of the plus icon span.
 */
package com.quarinex.ivyapp.sugrsmartivy.main.menu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarinex.ivyapp.sugrsmartivy.AppReset;
import com.quarinex.ivyapp.sugrsmartivy.R;
import com.quarinex.ivyapp.sugrsmartivy.widget.Utils;
import com.quarinex.ivyapp.sugrsmartivy.widget.faq.CustomImageSpan;
import com.quarinex.ivyapp.sugrsmartivy.widget.faq.FaqLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J6: the FAQ list opens one entry at a time, scrolls back to the top and ends with the footer. */
@RunWith(RobolectricTestRunner.class)
public class FaqTest {
    @Rule
    public final AppReset reset = new AppReset();

    private static void settle() {
        // Two seconds of looper time lets open and close animations and posted layout finish
        // before visibility or heights are read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Draws frames for a second, as the screen does: a scroller moves on each drawn frame. */
    private static void frames(View root) {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Sixty steps of 16 ms make about 0.96 s of frames, each idling the looper and then
        // drawing into a bitmap the size of the root.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            root.draw(new Canvas(bitmap));
        }
    }

    private static boolean isOpen(FaqLayout entry) {
        return entry.findViewById(R.id.ll_faq_layout).getVisibility() == View.VISIBLE;
    }

    private FAQActivity faq;
    private final List<FaqLayout> entries = new ArrayList<>();

    @Before
    public void openFaq() {
        faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        settle();
        // The scroll view's single child holds the entries alongside other views, and only the
        // FaqLayout children are kept.
        ViewGroup list = (ViewGroup) ((ViewGroup) faq.findViewById(R.id.ns_faq)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof FaqLayout) {
                entries.add((FaqLayout) list.getChildAt(i));
            }
        }
    }

    /** Taps entry i and checks that only the entry open (or none, -1) is open. */
    private void tap(int i, int open) {
        entries.get(i).findViewById(R.id.tv_faq_title).performClick();
        settle();
        for (int j = 0; j < entries.size(); j++) {
            // A value of -1 for open matches no j, so that call asserts that every entry is
            // closed.
            assertEquals("entry " + j + " after tapping " + i, j == open, isOpen(entries.get(j)));
        }
    }

    @Test
    public void entriesOpenOneAtATimeTheButtonScrollsUpAndTheFooterNamesTheVersion() {
        // Nineteen entries are expected; tapping each in turn must close the one before it, and
        // the last, index 18, must have a laid-out body of nonzero height.
        assertEquals(19, entries.size());
        for (int i = 0; i < 19; i++) {
            tap(i, i);
        }
        assertTrue(entries.get(18).findViewById(R.id.ll_faq_layout).getHeight() > 0);

        View scroll = faq.findViewById(R.id.ns_faq);
        // The view is scrolled down first, so the button has an offset to bring back to 0.
        scroll.scrollTo(0, 600);
        assertTrue(scroll.getScrollY() > 0);
        faq.findViewById(R.id.fb_faq).performClick();
        frames(faq.getWindow().getDecorView());
        assertEquals(0, scroll.getScrollY());

        CharSequence footer = ((TextView) faq.findViewById(R.id.tv_faq_bottom)).getText();
        // The footer is for_settings filled with the app's version name; its first foreground span
        // must cover exactly Contact Us and use green_2A9B2E.
        assertEquals(faq.getString(R.string.for_settings, Utils.getVersionName(faq)), footer.toString());
        Spanned spanned = (Spanned) footer;
        ForegroundColorSpan green = spanned.getSpans(0, footer.length(), ForegroundColorSpan.class)[0];
        assertEquals("Contact Us", footer.subSequence(spanned.getSpanStart(green), spanned.getSpanEnd(green)).toString());
        assertEquals(faq.getColor(R.color.green_2A9B2E), green.getForegroundColor());
    }

    @Test
    public void thePlusSignIsCentredOnTheTitleText() {
        TextView title = entries.get(0).findViewById(R.id.tv_faq_title);
        Spanned text = (Spanned) title.getText();
        // The title ends with the plus icon span, drawn here over the last character.
        CustomImageSpan plus = text.getSpans(0, text.length(), CustomImageSpan.class)[0];
        Paint.FontMetricsInt font = title.getPaint().getFontMetricsInt();
        float[] shift = new float[1];
        // This Canvas subclass records the dy passed to translate, which is how the span places
        // its drawable vertically; it is drawn with top 0, baseline 100 and bottom 100 plus
        // font.bottom.
        plus.draw(new Canvas(Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void translate(float dx, float dy) {
                shift[0] = dy;
                super.translate(dx, dy);
            }
        }, text, text.length() - 1, text.length(), 0, 0, 100, 100 + font.bottom, title.getPaint());
        // The icon's middle sits halfway between the glyphs' ascent and descent.
        assertEquals(100 + (font.ascent + font.descent) / 2f, shift[0] + plus.getDrawable().getBounds().height() / 2f, 1);
    }

    @Test
    public void tappingTheOpenEntryClosesItAndTheNextOpensAlone() {
        // Tapping the open entry 3 leaves none open; opening 7 and then 3 shows that each new
        // entry closes the previous one.
        tap(3, 3);
        tap(3, -1);
        tap(7, 7);
        tap(3, 3);
    }
}
