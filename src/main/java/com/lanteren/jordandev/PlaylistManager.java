/*
 * Serves LOAD, EXPAND and SAVE intents on one worker thread in arrival order, while CANCEL is
 * acted on in onStartCommand on the main thread. LOAD reads a saved playlist through
 * Playlist.PlaylistLoader, EXPAND rebuilds the current playlist with tracks from string-array
 * resources through Playlist.PlaylistExpander, and SAVE writes the current playlist. Every step
 * records a PlaylistStatus in a field and in shared preferences, so other components can poll it
 * through the static read methods, and results go out as local broadcasts. The current playlist is
 * a static field shared by all three actions and with outside callers.
 */
package com.lanteren.jordandev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    /**
     * ACTION_PREFIX, EXTRA_PREFIX and STATUS_SHARED_PREFERENCES are not built from one another.
     * Changing one does not change the others, and receivers and senders must use the same
     * strings.
     */
    private static final String ACTION_PREFIX = "com.lanteren.jordandev.Audioplayer_1605624807_14cd545871.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.lanteren.jordandev.PlaylistManager.extra.";
    private static final String STATUS_SHARED_PREFERENCES = "com.lanteren.jordandev.Audioplayer_1605624807_14cd545871.PlaylistManager";
    /**
     * Key of the single entry in the preferences file; every shown call of saveStatus passes it as
     * category.
     */
    private static final String STATUS_SHARED_PREFERENCES_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this process
     * that register for these actions get them.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Names a file in app-private storage; LOAD reads it and SAVE writes it.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A long in milliseconds; 0 or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Carried by LOADED, EXPANDED and EXPAND's error broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Ids of string-array resources that EXPAND reads to build tracks, one per index.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A boolean; with it, EXPAND also saves the result to the file named by EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * The name() of a PlaylistStatus, carried by ERROR and NOT_LOADED broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Used only when a LOAD intent has no max-age extra. createLoadIntent always puts 0, which
     * turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true in the shown code, so once a CANCEL reaches this instance, any later
     * LOAD or EXPAND it handles also ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The latest loader, from load or save; onStartCommand and onDestroy mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The latest expander; replaced on each EXPAND that gets past the cancel check.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * This is static so the playlist outlives the service instance, which IntentService stops once
     * its queue is empty.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * An explicit intent aimed at this service; the caller still has to start it.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 means no age limit: load() checks age only when maxAgeMillisecs > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * EXPAND and SAVE act on whatever playlist is here when their intent is handled, including one
     * set through setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /* Helper methods */

    private Playlist load(final String filename, final long maxAgeMillisecs) {
        // Returns null when the load is cancelled, has FAILED, is stale, or throws. A cancelled
        // load leaves status as the caller left it; a FAILED one sets ERROR_LOADING.
        Playlist playlist = null;

        // Stored in the field before loading so a CANCEL arriving on the main thread can mark this
        // very loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus;
            try {
                // The clock is read before loading, so time spent loading does not count toward
                // the age. Example: max 86,400,000 ms (one day) and a timestamp 172,800,000 ms old
                // gives STALE. A negative age, meaning a timestamp in the future, is also STALE.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    long age = currentTime - loader.timestamp;
                    // Example: max 86,400,000 ms and a timestamp 3,600,000 ms old gives FRESH;
                    // with max 0 any age, even a negative one, gives FRESH.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The constructor reads the JSON the loader just parsed.
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, inside load, before onHandleIntent
                        // checks for a cancel or sets currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // This catch must stay above the IOException one, since FileNotFoundException is a
                // subclass and Java rejects the other order.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from a catch; the other paths returned inside the try.
            setStatus(errorStatus);
        }

        return playlist;
    }

    private void save(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // ACTION_SAVE has already set SAVING, but the save that follows EXPAND arrives here
            // from EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field. onDestroy leaves the loader alone while status is
            // SAVING, so a save in progress is not marked cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver calling readStatus sees it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Also reached when writing threw; a null filename makes broadcastError leave FILENAME
        // out.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        // The field feeds this instance's broadcasts; the preference entry outlives the service
        // and serves the static readers.
        this.status = status;
        saveStatus(STATUS_SHARED_PREFERENCES_STATUS, status);
    }

    private void saveStatus(final String category, final PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(STATUS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                // Stored by name(), which readStatus turns back with valueOf.
                editor.putString(category, status.name());
                // commit() writes synchronously, so a readStatus right after setStatus sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Static so callers need no running service; with nothing stored it gives UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Uses the same preferences file name and mode as saveStatus, so both sides see one entry.
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(STATUS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(STATUS_SHARED_PREFERENCES_STATUS)) {
            // valueOf throws IllegalArgumentException for a stored name that is not a
            // PlaylistStatus constant. Renaming a constant breaks values already stored.
            status = PlaylistStatus.valueOf(sharedPref.getString(STATUS_SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        // These checks read the stored value, so they report the last status written, whichever
        // instance wrote it.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /* Broadcasts */

    private void broadcastError(final String filename, final String playlistId) {
        // Error broadcasts always carry the current status, for example CANCELLED_LOADING or
        // ERROR_SAVING.
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // This sends the status field as it is now, so setStatus must be called before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        // LOAD errors carry FILENAME and EXPAND errors carry PLAYLIST_ID; SAVE errors carry
        // FILENAME when it is not null.
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /* Service implementation */

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled; every broadcast method dereferences it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a PENDING or RUNNING loader is marked, so the finished states LOADED and FAILED
        // survive for onHandleIntent's checks.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.state == Playlist.PlaylistLoader.LoadState.PENDING
                    || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Same rule for the expander: PENDING or RUNNING becomes CANCELLED, EXPANDED stays.
        if (expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
                        || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }

        // The flags are set before super.onDestroy, which shuts down the IntentService worker
        // looper.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // An intent with none of the four actions is ignored.
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set LOADING first so isLoadingOrExpanding reports true for the whole request,
                // including the empty-filename path.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // An empty or missing filename ends at ERROR_LOADING without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load sets the outcome status itself: FRESH, STALE, NOT_FOUND or ERROR_LOADING,
                // or leaves LOADING when cancelled.
                Playlist playlist = load(filename, maxAgeMillisecs);

                // Cancellation is checked after load() and before any success broadcast, so a
                // cancel wins even if a playlist was built.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A playlist is non-null only when load ended FRESH.
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Assigned before the broadcast so receivers calling getCurrentPlaylist()
                        // see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        // playlist.id comes from optString, so it is an empty string when the file
                        // had no id.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Carries whatever status load() left, for example STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is set before any check, so every EXPAND ends with one of EXPANDED,
                // CANCELLED_EXPANDING or ERROR_EXPANDING, then possibly a save status.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist;
                // Read once into a local, so a setCurrentPlaylist from another thread mid-request
                // does not change which playlist is expanded.
                final Playlist currentPlaylist = PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (currentPlaylist != null) {
                    // Kept for the error broadcasts below, which run even when no expander was
                    // built.
                    playlistId = currentPlaylist.id;

                    // Callers must supply all four array resource ids; 0 is not a valid resource
                    // id for getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving. A missing (null) filename with the
                    // flag set reaches save(), which reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Tested before reading any resources, so a CANCEL already seen skips the
                    // work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        playlist = null;
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {

                            // Stored in the field before tracks are added, so a CANCEL on the main
                            // thread can stop addTracks partway.
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);

                                // The expander constructor takes only id and title, so the
                                // remaining metadata is copied by hand.
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.category = currentPlaylist.category;

                                // The expanded playlist gets only the resource tracks; from
                                // currentPlaylist only its metadata is copied, not its tracks.
                                playlist = expander
                                        .addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // Cancellation is checked before success, so a cancelled expansion never
                    // replaces currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        // An expander cancelled during addTracks makes build return null, so this
                        // check catches it before the null playlist would be reported as
                        // ERROR_EXPANDING.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist before the broadcast and before
                        // currentPlaylist changes.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Assigned before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the expanded playlist.
                            PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so status moves EXPANDED, then
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // A save failure here sends its own ERROR broadcast after EXPANDED was
                            // already sent.
                            save(playlist, saveFilename);
                        }

                        return;
                    }
                } else {
                    playlist = null;
                }

                // Reached when no current playlist exists or no expanded playlist was built.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // save sets SAVING again itself; a null currentPlaylist or filename ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at the time this intent is handled.
                save(currentPlaylist, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every startService call, before the intent is queued for the
        // worker.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Handled here on the calling thread because onHandleIntent takes intents one at a
                // time and would see CANCEL only after the current load or expand finished.
                cancelled = true;

                // Marks the loader and expander stored right now, which the worker may be using.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf asks for the service to stop; the onDestroy that follows applies its
                // own cancellation rules.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
