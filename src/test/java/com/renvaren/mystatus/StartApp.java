/*
 * Prints what the main screen shows when started over three prepared status files: the action bar
 * title, each tab's label, how many items the first tab's list holds, and the file name of each
 * entry in Global.statusImagesList. It asserts nothing; the output is meant to be read.
 */
package com.renvaren.mystatus;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.renvaren.mystatus.Activites.MainActivity;
import com.renvaren.mystatus.Common.Global;
import com.renvaren.mystatus.Model.ImagesM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** The README's start command: the main screen in its host, and what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws IOException {
        Device.prepare("sunset.jpg", "party.png", "clip.mp4");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.waitFor(() -> true);

        System.out.println(activity.getSupportActionBar().getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("tab: " + tabs.getTabAt(i).getText());
        }
        RecyclerView images = Device.tab(activity, 0).findViewById(R.id.imagesRec);
        System.out.println("Images tab: " + images.getAdapter().getItemCount() + " items");
        for (ImagesM item : Global.statusImagesList) {
            System.out.println("  " + item.file.getName());
        }
        // Device.STORAGE is only removed when every step above completes, since an exception ends
        // the test before this line.
        Device.delete(Device.STORAGE);
    }
}
