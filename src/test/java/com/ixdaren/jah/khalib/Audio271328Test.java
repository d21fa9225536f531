/*
 * Drives the launched activity through AppHost and checks the track list it shows and what picking
 * a track does. After a launch, host.run fills the list. A click on the second item must show
 * progress dialog 3 at once. TrackLoader then reads the file on its own thread, so the tests poll
 * with waitFor until trackReady is set or a toast appears. Tags and open failures are seeded in
 * ShadowMediaMetadataRetriever under the item's path before the click, because the loader reads
 * them when it runs.
 */
package com.ixdaren.jah.khalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio271328Test {
    private final AppHost host = new AppHost();

    /**
     * Joins each adapter item's string form with a trailing newline, for example "Morning
     * Raga\nRiver Song\nNight Drums\n". It returns "" while no adapter is set, so a list that is
     * not yet filled fails the comparison instead of throwing.
     */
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
        // Idles the started services and the main looper until no further service is started, so
        // the playlist is listed before it is read.
        host.run();
        String titles = titles(activity);
        System.out.print(titles);
        assertEquals("Morning Raga\nRiver Song\nNight Drums\n", titles);

        // The second launch reads the playlist the first run wrote, so the status must be FRESH
        // and the titles identical.
        Audio271328 second = host.launch();
        host.run();
        assertEquals(PlaylistStatus.FRESH, Audio271328_PlaylistManager.readStatus(second));
        assertEquals(titles, titles(second));
    }

    private AudioItem secondTrack(Audio271328 activity) throws Exception {
        host.run();
        // Index 1 is "River Song", the item the track dialog checks expect.
        return (AudioItem) activity.getListAdapter().getItem(1);
    }

    private static void pick(Audio271328 activity) {
        // Clicks position 1 with no view; dialog 3 must already be a ProgressDialog before the
        // loader thread reports.
        activity.getListView().performItemClick(null, 1, 1);
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
    }

    private static String field(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Waits for the track dialog, which replaces dialog 3 and shows the item's title and path. */
    private Dialog trackDialog(Audio271328 activity, AudioItem item) throws Exception {
        // TrackLoader runs on a plain thread that host.run does not idle, so this polls until the
        // activity marks the track ready. Dialog 2 must then have replaced dialog 3.
        host.waitFor(() -> activity.trackReady);
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertNull(shadowOf(activity).getDialogById(3));
        assertTrue(dialog.isShowing());
        assertEquals("River Song", field(dialog, R.id.track_title));
        assertEquals(item.path, field(dialog, R.id.track_path));
        return dialog;
    }

    @Test
    public void pickingATrackShowsItsTags() throws Exception {
        Audio271328 activity = host.launch();
        AudioItem item = secondTrack(activity);
        // Registered before the click so that the retriever opened on the loader thread returns
        // these three values.
        ShadowMediaMetadataRetriever.addMetadata(item.path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asha");
        ShadowMediaMetadataRetriever.addMetadata(item.path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Rivers");
        ShadowMediaMetadataRetriever.addMetadata(item.path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        pick(activity);

        Dialog dialog = trackDialog(activity, item);
        assertEquals("Asha", field(dialog, R.id.track_artist));
        assertEquals("Rivers", field(dialog, R.id.track_album));
        assertEquals("1999", field(dialog, R.id.track_year));
        assertTrue(item.path.endsWith("river_song.mp3"));
    }

    @Test
    public void aTrackWithoutTagsShowsTitleAndPathOnly() throws Exception {
        Audio271328 activity = host.launch();
        AudioItem item = secondTrack(activity);
        pick(activity);

        // With nothing seeded, all three keys come back null. The loader reports error -3 ("no
        // tags") and still delivers an opened result, so the dialog shows an empty artist.
        assertEquals("", field(trackDialog(activity, item), R.id.track_artist));
        assertTrue(activity.errorMessage.contains("no tags"));
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsAToast() throws Exception {
        Audio271328 activity = host.launch();
        AudioItem item = secondTrack(activity);
        // setDataSource then throws this IllegalArgumentException, which is a RuntimeException, so
        // the loader reports error -1 with the exception in its message and a result that was not
        // opened.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.path), new IllegalArgumentException("unreadable"));
        pick(activity);
        // Only the toast marks the end of the failed load, because no track dialog appears and
        // trackReady stays false.
        host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertFalse(activity.trackReady);
        assertTrue(activity.errorMessage.contains("unreadable"));
    }
}
