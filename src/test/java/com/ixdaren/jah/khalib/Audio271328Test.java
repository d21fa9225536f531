package com.ixdaren.jah.khalib;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio271328Test {
    private final AppHost host = new AppHost();

    private static String titles(Audio271328 activity) {
        ListAdapter adapter = activity.getListAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.append(adapter.getItem(i)).append('\n');
        }
        return titles.toString();
    }

    @Test
    public void startListsTracksAndASecondStartLoadsThemFromTheSavedFile() throws Exception {
        Audio271328 activity = host.launch();
        host.run();
        String titles = titles(activity);
        System.out.print(titles);
        assertEquals("Morning Raga\nRiver Song\nNight Drums\n", titles);

        Audio271328_PlaylistManager.setCurrentPlaylist(null);
        Audio271328 second = host.launch();
        host.run();
        assertEquals(titles, titles(second));
    }
}
