/*
 * Drives PlaylistManager by building it as a service with load, expand, save and cancel intents.
 * It then reads the outcome from the local broadcasts it sends and from the current playlist it
 * holds statically. Each test writes its input files with savedPlaylist into the application's
 * private files. It awaits the broadcasts in the order it expects them, because await consumes
 * each matched one. tearDown clears the static playlist so that no test sees another's state.
 */
package com.lanteren.jordandev;

import static com.lanteren.jordandev.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * JUnit builds a new instance per test, so the receiver is registered before each test's first
     * start and records every reply.
     */
    private final LocalBroadcasts broadcasts = new LocalBroadcasts(BROADCAST_ERROR, BROADCAST_PLAYLIST_LOADED,
            BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED);

    @After
    public void tearDown() {
        broadcasts.unregister();
        // The current playlist is static and would otherwise outlive the test.
        setCurrentPlaylist(null);
    }

    private static Intent intent(String action) {
        // An explicit intent whose action is the manager's prefix, then "action.", then the
        // command name, such as "action.SAVE".
        return new Intent(getActionPrefix() + "action." + action, null,
                RuntimeEnvironment.getApplication(), PlaylistManager.class);
    }

    private ServiceController<PlaylistManager> start(Intent intent) {
        // Each call builds a new service instance, created and given the intent with start id 1.
        return Robolectric.buildService(PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    private Playlist savedPlaylist(String filename) throws IOException {
        // A two-track playlist with id "saved-id" and title "Saved", written under the given
        // filename and also returned so that a test can make it current.
        Playlist playlist = new Playlist.PlaylistExpander("saved-id", "Saved")
                .addTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"},
                        new String[]{"first", "second"}, new String[]{"audio", "audio"})
                .build();
        new Playlist.PlaylistLoader(playlist).save(broadcasts.app, filename);
        return playlist;
    }

    @Test
    public void loadMakesSavedPlaylistCurrent() throws IOException {
        savedPlaylist("saved.json");

        start(createLoadIntent(broadcasts.app, "saved.json"));

        assertEquals("saved-id", broadcasts.await(BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist current = getCurrentPlaylist();
        assertEquals("Saved", current.title);
        assertEquals(2, current.tracks.size());
        assertEquals("b.mp3", current.tracks.get(1).file);
        // A load also hands the same Playlist object to AudioService.
        assertSame(current, AudioService.playlist);
    }

    @Test
    public void loadReportsMissingStaleBrokenAndUnnamedFiles() throws Exception {
        start(createLoadIntent(broadcasts.app, "missing.json"));
        assertEquals("NOT_FOUND", broadcasts.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));

        savedPlaylist("old.json");
        // Sleeping 5 ms makes the file older than the 1 ms maximum age passed below, which gives
        // STALE rather than a load.
        Thread.sleep(5);
        start(createLoadIntent(broadcasts.app, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("STALE", broadcasts.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));

        try (OutputStream out = broadcasts.app.openFileOutput("broken.json", 0)) {
            out.write("not json".getBytes("UTF-8"));
        }
        start(createLoadIntent(broadcasts.app, "broken.json"));
        assertEquals("ERROR_LOADING", broadcasts.await(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));

        // An empty filename is answered on the error broadcast, not on the not-loaded one that the
        // unreadable file used.
        start(createLoadIntent(broadcasts.app, ""));
        assertEquals("ERROR_LOADING", broadcasts.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandHandsExpandedPlaylistOnAndSavesIt() throws IOException {
        start(intent("EXPAND"));
        // With no current playlist there is nothing to expand.
        assertEquals("ERROR_EXPANDING", broadcasts.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));

        setCurrentPlaylist(savedPlaylist("before.json"));
        start(intent("EXPAND")
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_FILENAME, "expanded.json")
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

        // The expanded playlist keeps the id of the one it started from.
        assertEquals("saved-id", broadcasts.await(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist expanded = getCurrentPlaylist();
        String[] titles = broadcasts.app.getResources().getStringArray(R.array.playlist_track_titles);
        // The count equals the resource's title count, so the two earlier tracks are not kept on
        // top of it.
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[0], expanded.tracks.get(0).title);
        assertSame(expanded, AudioService.playlist);
        assertEquals("expanded.json", broadcasts.await(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(broadcasts.app, "expanded.json");
        // Reads the saved file back from disk to check that the save holds the expanded tracks.
        assertEquals(titles.length, new Playlist(loader, broadcasts.app).tracks.size());
    }

    @Test
    public void saveWritesCurrentPlaylistThatLoadReadsBack() throws IOException {
        start(intent("SAVE").putExtra(EXTRA_FILENAME, "none.json"));
        // With no current playlist a save fails before any file is written.
        assertEquals("ERROR_SAVING", broadcasts.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));

        setCurrentPlaylist(savedPlaylist("first.json"));
        start(intent("SAVE").putExtra(EXTRA_FILENAME, "copy.json"));
        assertEquals("copy.json", broadcasts.await(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));

        start(createLoadIntent(broadcasts.app, "copy.json"));
        broadcasts.await(BROADCAST_PLAYLIST_LOADED);
        assertEquals(2, getCurrentPlaylist().tracks.size());
    }

    @Test
    public void cancelEndsLoadAsCancelled() throws IOException {
        savedPlaylist("cancelled.json");
        ServiceController<PlaylistManager> controller = start(intent("CANCEL"));

        // The load is delivered to the same instance that already took the cancel, with start id
        // 2, so the earlier cancel must still stop it.
        controller.withIntent(createLoadIntent(broadcasts.app, "cancelled.json")).startCommand(0, 2);

        assertEquals("CANCELLED_LOADING", broadcasts.await(BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        // A cancelled load leaves no playlist current.
        assertEquals(null, getCurrentPlaylist());
    }

    @Test
    public void statusHelpersReadStoredStatus() throws IOException {
        // Before any command runs, no status is stored and it reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(broadcasts.app));

        setCurrentPlaylist(savedPlaylist("status.json"));
        start(intent("SAVE").putExtra(EXTRA_FILENAME, "status.json"));
        broadcasts.await(BROADCAST_PLAYLIST_SAVED);

        // After a completed save the stored status is SAVED, and none of the in-progress helpers
        // reports work under way.
        assertEquals(PlaylistStatus.SAVED, readStatus(broadcasts.app));
        assertFalse(isSavingOrExpanding(broadcasts.app));
        assertFalse(isLoadingOrExpanding(broadcasts.app));
        assertFalse(isExpanding(broadcasts.app));
    }
}
