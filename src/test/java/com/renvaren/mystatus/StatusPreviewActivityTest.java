/*
 * Checks how StatusPreviewActivity uses the static Global.IMAGES_M_LIST and the "p" extra. With a
 * two-item list, the pager gets both items, opens at index p and shows no toast. With a null list,
 * the pager gets no adapter and a "Please try Again" toast appears. Each test sets the static list
 * before building the activity, because the activity reads it during setup and the value would
 * otherwise carry over from whichever test ran before.
 */
package com.renvaren.mystatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.renvaren.mystatus.Activites.StatusPreviewActivity;
import com.renvaren.mystatus.Common.Global;
import com.renvaren.mystatus.Model.ImagesM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StatusPreviewActivityTest {

    private StatusPreviewActivity open(int p) {
        // "p" is the index of the item the pager should open at.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatusPreviewActivity.class).putExtra("p", p);
        return Robolectric.buildActivity(StatusPreviewActivity.class, intent).setup().get();
    }

    @Test
    public void opensThePagerAtTheGivenItem() {
        ImagesM first = new ImagesM();
        first.file = new File("/storage/emulated/0/a.jpg");
        ImagesM second = new ImagesM();
        second.file = new File("/storage/emulated/0/b.jpg");
        // Wrapping in an ArrayList gives a resizable list, since Arrays.asList alone is
        // fixed-size.
        Global.IMAGES_M_LIST = new ArrayList<>(Arrays.asList(first, second));

        ViewPager pager = open(1).findViewById(R.id.viewPager);

        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void withoutAListOnlyToasts() {
        Global.IMAGES_M_LIST = null;

        ViewPager pager = open(0).findViewById(R.id.viewPager);

        assertNull(pager.getAdapter());
        assertEquals("Please try Again", ShadowToast.getTextOfLatestToast());
    }
}
