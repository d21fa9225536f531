/*
 * Tests Audio271328_PlaylistManager by sending its LOAD, EXPAND, SAVE and CANCEL intents through
 * AppHost and recording its local broadcasts. The shared current playlist and
 * AudioService.playlist are static, so both are cleared before each test, with the broadcast
 * manager instance. Saved files are written by hand in the format load reads. Each check then
 * compares the broadcast, the stored status and the current playlist.
 */
package com.ixdaren.jah.khalib;

import static com.ixdaren.jah.khalib.Audio271328_PlaylistManager.createLoadIntent;
import static com.ixdaren.jah.khalib.Audio271328_PlaylistManager.getActionPrefix;
import static com.ixdaren.jah.khalib.Audio271328_PlaylistManager.getCurrentPlaylist;
import static com.ixdaren.jah.khalib.Audio271328_PlaylistManager.isExpanding;
import static com.ixdaren.jah.khalib.Audio271328_PlaylistManager.isLoadingOrExpanding;
import static com.ixdaren.jah.khalib.Audio271328_PlaylistManager.isSavingOrExpanding;
import static com.ixdaren.jah.khalib.Audio271328_PlaylistManager.readStatus;
import static com.ixdaren.jah.khalib.Audio271328_PlaylistManager.setCurrentPlaylist;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key the playlist service reads and broadcasts.
     */
    private static final String X = "com.ixdaren.jah.khalib.PlaylistManager.extra.";
    private final AppHost host = new AppHost();
    private final List<Intent> got = new ArrayList<>();
    /**
     * Two tracks, one of them river_song.mp3. The expand test relies on that file also being in
     * the playlist resources, so it must not be added twice.
     */
    private final Playlist seed = new Playlist.PlaylistExpander("seed", "/music").withTracks(
        new String[] {"river_song.mp3", "own.mp3"}, new String[] {"River", "Own"},
        new String[] {"d1", "d2"}, new String[] {"audio/mpeg", "audio/ogg"}).build();

    @Before
    public void setUp() {
        // Static state survives between tests in this class, so it is reset here.
        setCurrentPlaylist(null);
        AudioService.playlist = null;
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter f = new IntentFilter();
        for (String a : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            f.addAction(getActionPrefix() + "broadcast." + a);
        }
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, f);
    }

    private Intent action(String a) {
        // Names the service class explicitly, so AppHost.start can find the service from the
        // component.
        return new Intent(getActionPrefix() + "action." + a, null, host.app, Audio271328_PlaylistManager.class);
    }

    private Intent expand() {
        // Passes the resource ids of the four parallel arrays that make up the tracks to add.
        return action("EXPAND").putExtra(X + "FILES_RES_ID", R.array.playlist_files)
            .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
            .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /** Hands the intent to the service and returns its first broadcast, which must be the given one. */
    private Intent send(Intent in, String broadcast) throws Exception {
        // Clearing first makes got.get(0) the first broadcast this intent caused.
        got.clear();
        host.start(in);
        host.run();
        assertEquals(getActionPrefix() + "broadcast." + broadcast, got.get(0).getAction());
        return got.get(0);
    }

    private void fails(Intent in, PlaylistStatus s) throws Exception {
        // A failure must broadcast ERROR with the status name, store the same status and clear
        // both busy flags.
        assertEquals(s.name(), send(in, "ERROR").getStringExtra(X + "STATUS"));
        assertEquals(s, readStatus(host.app));
        assertFalse(isLoadingOrExpanding(host.app) || isSavingOrExpanding(host.app));
    }

    /** Writes the seed playlist in the saved-file format with the given time of writing. */
    private void write(String name, long time) throws Exception {
        // Format read back by LOAD: writing time, playlist id, root path, track count, then file,
        // title, description and type for each track. The count 2 matches the seed.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(name, 0))) {
            out.writeLong(time);
            out.writeUTF(seed.playlistId);
            out.writeUTF(seed.rootPath);
            out.writeInt(2);
            for (int i = 0; i < 2; i++) {
                out.writeUTF(seed.sourceFiles[i]);
                out.writeUTF(seed.titles[i]);
                out.writeUTF(seed.descriptions[i]);
                out.writeUTF(seed.trackTypes[i]);
            }
        }
    }

    private static void same(Playlist a, Playlist b) {
        assertEquals(a.playlistId, b.playlistId);
        assertEquals(a.rootPath, b.rootPath);
        assertArrayEquals(a.sourceFiles, b.sourceFiles);
        assertArrayEquals(a.titles, b.titles);
        assertArrayEquals(a.descriptions, b.descriptions);
        assertArrayEquals(a.trackTypes, b.trackTypes);
    }

    private Intent load(String name) {
        // A file is accepted only if written within the last 60000 ms, so one written 120000 ms
        // ago counts as stale.
        return action("LOAD").putExtra(X + "FILENAME", name).putExtra(X + "MAX_AGE_MILLISECS", 60000L);
    }

    @Test
    public void loadReadsAFreshFileWhole() throws Exception {
        write("pl", System.currentTimeMillis());
        Intent b = send(load("pl"), "PLAYLIST_LOADED");
        assertEquals("pl", b.getStringExtra(X + "FILENAME"));
        assertEquals("seed", b.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, readStatus(host.app));
        same(seed, getCurrentPlaylist());
        // Loading publishes the very same Playlist object to AudioService.
        assertSame(getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        Intent b = send(load("none"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", b.getStringExtra(X + "STATUS"));
        assertEquals("none", b.getStringExtra(X + "FILENAME"));
        write("old", System.currentTimeMillis() - 120000);
        assertEquals("STALE", send(load("old"), "PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.STALE, readStatus(host.app));
        assertNull(getCurrentPlaylist());
        assertNull(AudioService.playlist);
        // An empty file name fails as ERROR_LOADING, unlike a missing file, which gets
        // PLAYLIST_NOT_LOADED with NOT_FOUND.
        fails(load(""), PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void expandAddsOnlyNewTracksAfterTheCurrentOnesAndSavesWhenAsked() throws Exception {
        setCurrentPlaylist(seed);
        // Expanding with SAVE_AFTER_EXPANDING writes the result to "x", so two broadcasts follow:
        // PLAYLIST_EXPANDED, then PLAYLIST_SAVED.
        Intent in = expand().putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILENAME", "x");
        assertEquals("seed", send(in, "PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        Playlist p = getCurrentPlaylist();
        // river_song.mp3 is already there and keeps its title "River". Only the two new files are
        // appended, after the seed's tracks.
        assertArrayEquals(new String[] {"river_song.mp3", "own.mp3", "morning_raga.mp3", "night_drums.mp3"}, p.sourceFiles);
        assertArrayEquals(new String[] {"River", "Own", "Morning Raga", "Night Drums"}, p.titles);
        assertEquals("Percussion", p.descriptions[3]);
        // The seed's own track type stays; only the appended tracks take values from the
        // resources.
        assertEquals("audio/ogg", p.trackTypes[1]);
        assertSame(p, AudioService.playlist);
        assertEquals(2, got.size());
        assertEquals(getActionPrefix() + "broadcast.PLAYLIST_SAVED", got.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        assertFalse(isExpanding(host.app));
        // Reloading "x" must give back the expanded playlist unchanged.
        send(createLoadIntent(host.app, "x"), "PLAYLIST_LOADED");
        same(p, getCurrentPlaylist());
    }

    @Test
    public void expandWithoutPlaylistFails() throws Exception {
        fails(expand(), PlaylistStatus.ERROR_EXPANDING);
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndNeedsAFileName() throws Exception {
        setCurrentPlaylist(seed);
        // SAVE without a file name fails as ERROR_SAVING.
        fails(action("SAVE"), PlaylistStatus.ERROR_SAVING);
        assertEquals("s", send(action("SAVE").putExtra(X + "FILENAME", "s"), "PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        // Cleared so that the match below can only come from the saved file.
        setCurrentPlaylist(null);
        send(createLoadIntent(host.app, "s"), "PLAYLIST_LOADED");
        same(seed, getCurrentPlaylist());
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() throws Exception {
        write("pl", System.currentTimeMillis());
        setCurrentPlaylist(seed);
        // After CANCEL, the later load and expand each end in their CANCELLED status.
        host.start(action("CANCEL"));
        host.run();
        fails(createLoadIntent(host.app, "pl"), PlaylistStatus.CANCELLED_LOADING);
        assertNull(AudioService.playlist);
        fails(expand(), PlaylistStatus.CANCELLED_EXPANDING);
        // Only the ERROR broadcast arrives, and the current playlist is still the seed object.
        assertEquals(1, got.size());
        assertSame(seed, getCurrentPlaylist());
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("e", "/")
            .withTracks(seed.sourceFiles, seed.titles, seed.descriptions, seed.trackTypes);
        // A cancelled expander builds nothing.
        e.cancel();
        assertNull(e.build());
    }
}
