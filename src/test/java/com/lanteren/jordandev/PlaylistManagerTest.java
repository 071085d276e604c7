package com.lanteren.jordandev;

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

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<Audioplayer_1605624807_14cd545871_PlaylistManager> SERVICE =
            Audioplayer_1605624807_14cd545871_PlaylistManager.class;
    private static final String ERROR = Audioplayer_1605624807_14cd545871_PlaylistManager.BROADCAST_ERROR;
    private static final String LOADED = Audioplayer_1605624807_14cd545871_PlaylistManager.BROADCAST_PLAYLIST_LOADED;
    private static final String NOT_LOADED = Audioplayer_1605624807_14cd545871_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED;
    private static final String EXPANDED = Audioplayer_1605624807_14cd545871_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED;
    private static final String SAVED = Audioplayer_1605624807_14cd545871_PlaylistManager.BROADCAST_PLAYLIST_SAVED;
    private static final String STATUS = Audioplayer_1605624807_14cd545871_PlaylistManager.EXTRA_STATUS;

    private final LocalBroadcasts broadcasts = new LocalBroadcasts(ERROR, LOADED, NOT_LOADED, EXPANDED, SAVED);

    @After
    public void tearDown() {
        broadcasts.unregister();
        Audioplayer_1605624807_14cd545871_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Intent intent(String action) {
        return new Intent(Audioplayer_1605624807_14cd545871_PlaylistManager.getActionPrefix() + "action." + action,
                null, RuntimeEnvironment.getApplication(), SERVICE);
    }

    private ServiceController<Audioplayer_1605624807_14cd545871_PlaylistManager> start(Intent intent) {
        return Robolectric.buildService(SERVICE, intent).create().startCommand(0, 1);
    }

    private Playlist savedPlaylist(String filename) throws IOException {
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

        start(Audioplayer_1605624807_14cd545871_PlaylistManager.createLoadIntent(broadcasts.app, "saved.json"));

        assertEquals("saved-id", broadcasts.await(LOADED).getStringExtra(Audioplayer_1605624807_14cd545871_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist current = Audioplayer_1605624807_14cd545871_PlaylistManager.getCurrentPlaylist();
        assertEquals("Saved", current.title);
        assertEquals(2, current.tracks.size());
        assertEquals("b.mp3", current.tracks.get(1).file);
        assertSame(current, AudioService.playlist);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        start(Audioplayer_1605624807_14cd545871_PlaylistManager.createLoadIntent(broadcasts.app, "missing.json"));
        assertEquals("NOT_FOUND", broadcasts.await(NOT_LOADED).getStringExtra(STATUS));

        savedPlaylist("old.json");
        Thread.sleep(5);
        start(Audioplayer_1605624807_14cd545871_PlaylistManager.createLoadIntent(broadcasts.app, "old.json")
                .putExtra(Audioplayer_1605624807_14cd545871_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals("STALE", broadcasts.await(NOT_LOADED).getStringExtra(STATUS));

        start(Audioplayer_1605624807_14cd545871_PlaylistManager.createLoadIntent(broadcasts.app, ""));
        assertEquals("ERROR_LOADING", broadcasts.await(ERROR).getStringExtra(STATUS));
    }

    @Test
    public void expandHandsExpandedPlaylistOnAndSavesIt() throws IOException {
        start(intent("EXPAND"));
        assertEquals("ERROR_EXPANDING", broadcasts.await(ERROR).getStringExtra(STATUS));

        Audioplayer_1605624807_14cd545871_PlaylistManager.setCurrentPlaylist(savedPlaylist("before.json"));
        start(intent("EXPAND")
                .putExtra(Audioplayer_1605624807_14cd545871_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_track_files)
                .putExtra(Audioplayer_1605624807_14cd545871_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_track_titles)
                .putExtra(Audioplayer_1605624807_14cd545871_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_track_descriptions)
                .putExtra(Audioplayer_1605624807_14cd545871_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(Audioplayer_1605624807_14cd545871_PlaylistManager.EXTRA_FILENAME, "expanded.json")
                .putExtra(Audioplayer_1605624807_14cd545871_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));

        assertEquals("saved-id", broadcasts.await(EXPANDED).getStringExtra(Audioplayer_1605624807_14cd545871_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist expanded = Audioplayer_1605624807_14cd545871_PlaylistManager.getCurrentPlaylist();
        String[] titles = broadcasts.app.getResources().getStringArray(R.array.playlist_track_titles);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[0], expanded.tracks.get(0).title);
        assertSame(expanded, AudioService.playlist);
        assertEquals("expanded.json", broadcasts.await(SAVED).getStringExtra(Audioplayer_1605624807_14cd545871_PlaylistManager.EXTRA_FILENAME));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(broadcasts.app, "expanded.json");
        assertEquals(titles.length, new Playlist(loader, broadcasts.app).tracks.size());
    }

    @Test
    public void saveWritesCurrentPlaylistThatLoadReadsBack() throws IOException {
        start(intent("SAVE").putExtra(Audioplayer_1605624807_14cd545871_PlaylistManager.EXTRA_FILENAME, "none.json"));
        assertEquals("ERROR_SAVING", broadcasts.await(ERROR).getStringExtra(STATUS));

        Audioplayer_1605624807_14cd545871_PlaylistManager.setCurrentPlaylist(savedPlaylist("first.json"));
        start(intent("SAVE").putExtra(Audioplayer_1605624807_14cd545871_PlaylistManager.EXTRA_FILENAME, "copy.json"));
        assertEquals("copy.json", broadcasts.await(SAVED).getStringExtra(Audioplayer_1605624807_14cd545871_PlaylistManager.EXTRA_FILENAME));

        start(Audioplayer_1605624807_14cd545871_PlaylistManager.createLoadIntent(broadcasts.app, "copy.json"));
        broadcasts.await(LOADED);
        assertEquals(2, Audioplayer_1605624807_14cd545871_PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void cancelEndsLoadAsCancelled() throws IOException {
        savedPlaylist("cancelled.json");
        ServiceController<Audioplayer_1605624807_14cd545871_PlaylistManager> controller = start(intent("CANCEL"));

        controller.withIntent(Audioplayer_1605624807_14cd545871_PlaylistManager.createLoadIntent(broadcasts.app, "cancelled.json")).startCommand(0, 2);

        assertEquals("CANCELLED_LOADING", broadcasts.await(ERROR).getStringExtra(STATUS));
        assertEquals(null, Audioplayer_1605624807_14cd545871_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void statusHelpersReadStoredStatus() throws IOException {
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1605624807_14cd545871_PlaylistManager.readStatus(broadcasts.app));

        Audioplayer_1605624807_14cd545871_PlaylistManager.setCurrentPlaylist(savedPlaylist("status.json"));
        start(intent("SAVE").putExtra(Audioplayer_1605624807_14cd545871_PlaylistManager.EXTRA_FILENAME, "status.json"));
        broadcasts.await(SAVED);

        assertEquals(PlaylistStatus.SAVED, Audioplayer_1605624807_14cd545871_PlaylistManager.readStatus(broadcasts.app));
        assertFalse(Audioplayer_1605624807_14cd545871_PlaylistManager.isSavingOrExpanding(broadcasts.app));
        assertFalse(Audioplayer_1605624807_14cd545871_PlaylistManager.isLoadingOrExpanding(broadcasts.app));
        assertFalse(Audioplayer_1605624807_14cd545871_PlaylistManager.isExpanding(broadcasts.app));
    }
}
