/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in the static currentPlaylist. Load reads a file through PlaylistLoader and
 * rejects it if it is older than the given age. Expand builds a new playlist from string-array
 * resources using the current playlist's settings. Save writes a playlist through PlaylistLoader.
 * Each step is stored as a LoadStatus in shared preferences and announced by local broadcast. A
 * cancel acts at once in onStartCommand on the main thread, by flagging the loader, the expander
 * and the service and then stopping the service.
 */
package net.talvivex.bellangel.adam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands each started intent to onHandleIntent in arrival order on one worker thread,
 * and stops the service when none are left.
 */
public class PlaylistManager extends IntentService {

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, by a cancel, so it holds for every later request in this instance; a
     * new service instance starts with false.
     */
    private volatile boolean cancelled;
    /**
     * This is static so the playlist outlives the service instance, which stops once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate, which runs before any intent is handled; LocalBroadcastManager keeps every
     * broadcast inside the app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The last status set, read back by broadcastError, the NOT_LOADED broadcast and onDestroy.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * This equals getPackagePrefix() plus broadcast., so actions and broadcasts share one prefix;
     * receivers must filter on these exact constants.
     */
    public static final String BROADCAST_PACKAGE_PREFIX =
            "net.talvivex.bellangel.adam." +
                    "Audioplayer_1577337952_e2c35cb565_10d25e694b.PlaylistManager.broadcast.";

    /**
     * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PACKAGE_PREFIX +
            "PLAYLIST_LOADED";

    /**
     * Carries EXTRA_FILENAME and the status name in EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PACKAGE_PREFIX +
            "PLAYLIST_NOT_LOADED";

    /**
     * Carries only EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PACKAGE_PREFIX +
            "PLAYLIST_EXPANDED";
    
    /**
     * Carries only EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PACKAGE_PREFIX +
            "PLAYLIST_SAVED";
    
    /**
     * Always carries EXTRA_STATUS; EXTRA_FILENAME and EXTRA_PLAYLIST_ID are present only when
     * non-null.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PACKAGE_PREFIX +
            "ERROR";

    // action: load or expand a playlist
    public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";

    /**
     * getPackagePrefix is a static method returning a literal, so the ACTION constants can call it
     * in their static initializers whatever order the fields come in.
     */
    public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";

    // action: save the current playlist
    public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";

    // action: cancel current loading/expanding/saving operation
    public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    /**
     * Extras use a shorter prefix than actions and broadcasts, so extra keys cannot be built from
     * getPackagePrefix().
     */
    private static final String EXTRA_PREFIX = "net.talvivex.bellangel.adam.PlaylistManager.extra.";

    // file names given for loading, expanding, or saving operations
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    // the ID of the playlist
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // for playlist expansion: resource ID of the string array of files
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    // for playlist expansion: resource ID of the string array of titles
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    // for playlist expansion: resource ID of the string array of descriptions
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    // for playlist expansion: resource ID of the string array of track types
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // after expansion, should the playlist be saved? boolean property,
    // true if the playlist is saved, false otherwise;
    // if set, the target file should be set in EXTRA_FILENAME
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // read-only: the current status (LoadStatus) of either loading or expanding the playlist
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // maximum age for using a file: if the file is older than this, it is not loaded
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * 24 * 3600 * 1000 = 86,400,000 fits in an int, so the int multiplication does not overflow
     * before it is widened to long.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 24 * 3600 * 1000; // 24 hours

    /**
     * putStatus and readStatus must use this same file name, or readers see UNKNOWN.
     */
    private static final String PREFS_NAME = "net.talvivex.bellangel.adam.Audioplayer_1577337952_e2c35cb565_10d25e694b.PlaylistManager";

    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * The name IntentService gives its worker thread.
     */
    private static final String NAME = "PlaylistManager";

    public PlaylistManager() {
        super(NAME);
    }

    /** Create an intent for (pre)loading a playlist */
    static Intent createLoadIntent(final Context context, final String filename) {
        // An explicit intent for this class, ready to pass to startService.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a preload accepts a saved
        // file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The prefix ends with a dot, so suffixes such as action.LOAD append directly.
     */
    public static String getPackagePrefix() {
        return "net.talvivex.bellangel.adam.Audioplayer_1577337952_e2c35cb565_10d25e694b.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if the service is destroyed, mark a pending or running loader as cancelled
        if (status != LoadStatus.SAVING &&
                playlistLoader != null && (
                playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING ||
                playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            // Only a PENDING or RUNNING loader is marked, so load and save then skip setting DONE
            // and load also skips ERROR; a finished loader keeps its state.
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // if the service is destroyed, try to stop the expander, if any
        if (playlistExpander != null && (
                playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            // cancel makes addTracks stop between tracks and build return null, if they have not
            // finished yet.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so isLoading turns true even for a
                // request that fails at once.
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 24 hours.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                final Playlist newPlaylist;

                // No loader is made for a null or empty name; the error broadcast omits a null
                // filename but carries an empty one.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // By the time this returns, loadPlaylist has stored FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING, and on success it has already called
                    // AudioService.onPlaylistLoaded, all before the cancel check below.
                    newPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // The flags are checked after loadPlaylist returns, so a cancel that arrives
                    // during loading still discards the result and reports CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers NOT_FOUND, STALE and ERROR_LOADING, so the status
                        // name goes into the broadcast for receivers to tell them apart.
                        if (newPlaylist == null) {
                            final Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadIntent.putExtra(EXTRA_STATUS, status.name());
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(loadIntent);
                        } else {
                            // currentPlaylist is replaced only on success, so a failed or stale
                            // load keeps the previous playlist.
                            currentPlaylist = newPlaylist;
                            if (currentPlaylist != null) {
                                final Intent loadIntent = new Intent();
                                loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadIntent.putExtra(EXTRA_FILENAME, filename);
                                loadIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                                broadcastManager.sendBroadcast(loadIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isExpanding, isLoading and isSaving all return
                // true until an outcome replaces it.
                setStatus(LoadStatus.EXPANDING);
                // The static is read once, so a concurrent setCurrentPlaylist cannot swap the
                // source partway through expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                final Playlist finalPlaylist;

                if (sourcePlaylist != null) {
                    final String currentPlaylistId = sourcePlaylist.id;
                    // read in the parameters for expanding the playlist
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // With no EXTRA_FILENAME the name is null, "".equals(null) is false, and the
                    // save flag is still read. savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel from earlier in this instance is seen here and nothing is built;
                    // since the flag is never cleared, every later expansion of this instance
                    // stops here too.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        finalPlaylist = null;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is kept in the field so that onStartCommand and
                            // onDestroy can cancel it while addTracks runs.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                // All four ids must name string arrays; a missing extra reads as
                                // 0.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // copy the settings of the current playlist to the expander,
                                // add the tracks given by the parameters and build the expanded playlist
                                playlistExpander.position = sourcePlaylist.position;
                                playlistExpander.repeat = sourcePlaylist.repeat;
                                playlistExpander.shuffle = sourcePlaylist.shuffle;
                                playlistExpander.autoPlay = sourcePlaylist.autoPlay;
                                // The result holds only the resource tracks, because the source's
                                // tracks are not copied to the expander. Example: a current
                                // playlist of 5 tracks expanded with arrays of 3 files becomes a
                                // playlist of 3 tracks, with the source's id, title, position and
                                // flags.
                                finalPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                finalPlaylist = null;
                            }
                        } else {
                            finalPlaylist = null;
                        }
                    } else {
                        finalPlaylist = null;
                    }

                    // Cancellation is tested before the null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (finalPlaylist == null) {
                        // A null result that was not cancelled ends here, with the source
                        // playlist's id in the error broadcast.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        // EXPANDED is stored before the callback and the broadcast, and
                        // savePlaylist may replace it right after.
                        setStatus(LoadStatus.EXPANDED);
                        // The callback receives the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(finalPlaylist);
                        currentPlaylist = finalPlaylist;
                        if (currentPlaylist != null) {
                            final Intent expandIntent = new Intent();
                            expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded broadcast carries the playlist id but not the filename.
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(expandIntent);
                        }
                        // if the playlist should now be saved, do it
                        if (saveAfterExpanding) {
                            // This moves status on from EXPANDED to SAVED, or to ERROR_SAVING.
                            savePlaylist(finalPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before savePlaylist checks its arguments, and savePlaylist may
                // replace it at once with ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                // save the current playlist as the file given
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // currentPlaylist may be null here, and savePlaylist then reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /** Load the file given as playlist */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        // The result is non-null only when the file parsed, was not cancelled and is fresh enough.
        // Each outcome leaves its LoadStatus in status, except a cancel, which the caller reports.
        Playlist newPlaylist = null;
        // the current time is used to decide if a saved playlist is too old for loading
        final long currentTime = System.currentTimeMillis();

        // A new loader is made for each request and kept in the field, so a cancel on the main
        // thread can reach it during load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                playlistLoader.load(this, filename);
                // no playlist is created if loading was cancelled or failed
                if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.LoadState.ERROR) {
                    // Example: with the default 86,400,000 ms, a file stamped 25 hours ago (age
                    // 90,000,000) is STALE. A timestamp in the future gives a negative age and is
                    // rejected too, unless maxAgeMilliseconds is 0 or less.
                    final long playlistAge = currentTime - playlistLoader.timestamp;
                    // is the playlist expired?
                    if (maxAgeMilliseconds <= 0 ||
                            playlistAge >= 0 && playlistAge <= maxAgeMilliseconds) {
                        // The playlist is built from the loader's parsed one, and AudioService
                        // hears of it before onHandleIntent decides what to broadcast.
                        newPlaylist = new Playlist(playlistLoader, this, (byte) 0);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        // the loaded playlist is too old to be used
                        setStatus(LoadStatus.STALE);
                    }
                } else if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.ERROR) {
                    // A loader in ERROR means the file was read but its JSON did not parse; an
                    // unreadable file throws instead and reaches the catch clauses.
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // This must stay before the IOException clause, its superclass, so a missing file
                // reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        // A cancelled loader reaches no status branch above, so status is still LOADING when this
        // returns null.
        return newPlaylist;
    }

    /** Save the given playlist to the file given */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Reports SAVED or ERROR_SAVING both as a status and as a broadcast; nothing is thrown to
        // the caller.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Status SAVING also tells onDestroy to leave this loader alone.
            setStatus(LoadStatus.SAVING);
            // Saving reuses the playlistLoader field, so a cancel during a save changes this
            // loader's state.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                // save does not throw on a cancel, so a write that completes reports SAVED even if
                // a cancel arrived meanwhile.
                playlistLoader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This is reached on a null playlist, a null or empty name, or an IOException.
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent saveIntent = new Intent();
        saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saveIntent);
    }

    /**
     * Reads the status field, so callers must call setStatus before this; every caller here does.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is sent as a string, so receivers turn it back with LoadStatus.valueOf.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Every change is persisted with commit, which writes synchronously, so readStatus in other
     * components sees it at once.
     */
    private void setStatus(final LoadStatus status) {
        // The field is written before the preferences, so a broadcast built right after sees the
        // same value as readStatus.
        this.status = status;
        putStatus(PREFS_STATUS_KEY, status);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread for every start, before the intent is queued.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread before the cancel intent is queued, so it reaches
                // work still running on the worker thread. Waiting for onHandleIntent would only
                // happen after that work ends.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service, and onDestroy then runs with the cancel flags already
                // set.
                stopSelf();
            }
        }

        // super queues every intent, CANCEL included, so onHandleIntent later receives CANCEL too
        // and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Only setStatus calls this, and setStatus runs only inside onHandleIntent, so the synchronous
     * commit happens on the worker thread.
     */
    private void putStatus(final String key, final LoadStatus value) {
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored.
     */
    static LoadStatus readStatus(final ContextWrapper contextWrapper) {
        // Any component with a context can call this, since it only reads the shared preferences
        // file.
        LoadStatus value = LoadStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null &&
                preferences.contains(PREFS_STATUS_KEY)) {
            // The default passed here is never used, because contains was checked first.
            final String valueString = preferences.getString(PREFS_STATUS_KEY, LoadStatus.UNKNOWN.name());
            // The status is stored by enum name, so renaming a LoadStatus constant makes valueOf
            // throw IllegalArgumentException for a value that is already stored.
            value = LoadStatus.valueOf(valueString);
        }
        return value;
    }

    static Playlist getCurrentPlaylist() {
        // Shared by every service instance and by static callers; only a successful load or
        // expansion, or setCurrentPlaylist, replaces it.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        // Lets a caller install a playlist that a later ACTION_EXPAND or ACTION_SAVE then uses
        // without loading a file.
        currentPlaylist = playlist;
    }

    /** Playlist is being expanded for use in the player? */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // Reads the stored status, not a live flag: if the process ends during an expansion,
        // EXPANDING stays stored until the next setStatus.
        final LoadStatus currentStatus = readStatus(contextWrapper);
        boolean value = false;
        if (currentStatus == LoadStatus.EXPANDING) {
            value = true;
        }
        return value;
    }

    /** Playlist is being loaded? (includes expanding a playlist) */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        // Outcomes such as FRESH, STALE or NOT_FOUND count as not loading.
        final LoadStatus currentStatus = readStatus(contextWrapper);
        boolean value = false;
        if (currentStatus == LoadStatus.LOADING || currentStatus == LoadStatus.EXPANDING) {
            value = true;
        }
        return value;
    }

    /** Playlist is being saved? (includes expanding a playlist) */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        // Returns true during an expansion, and again during the save that may follow it, when
        // savePlaylist stores SAVING.
        final LoadStatus currentStatus = readStatus(contextWrapper);
        boolean value = false;
        if (currentStatus == LoadStatus.SAVING || currentStatus == LoadStatus.EXPANDING) {
            value = true;
        }
        return value;
    }

}
