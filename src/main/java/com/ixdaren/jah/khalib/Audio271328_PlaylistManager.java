package com.ixdaren.jah.khalib;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results as local broadcasts.
 */
public class Audio271328_PlaylistManager extends IntentService
{
	// **** MANAGER CONSTANTS ****

	// ACTION INTENT PARAMETERS
	private static final String ACTION_PREFIX = "com.ixdaren.jah.khalib.Audio271328.PlaylistManager.";

	// Extras use a prefix of their own.
	private static final String EXTRA_PREFIX = "com.ixdaren.jah.khalib.PlaylistManager.";

	// LOAD ACTION
	private static final String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";

	// LOAD EXTRAS
	private static final String EXTRA_LOAD_FILENAME = 
		EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Maximum age for a load. A value of 0 or less turns off the age check, and a missing extra
	 * falls back to MAX_AGE_MILLISECONDS.
	 */
	private static final String EXTRA_LOAD_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// SAVED PLAYLIST SHARED PREFERENCES FILE /////////
	private static final String SHARED_PREF_FILENAME =
		"com.ixdaren.jah.khalib.Audio271328.PlaylistManager";
	/**
	 * Holds the last status name. readStatus parses it with PlaylistStatus.valueOf, so only enum
	 * constant names may be stored here.
	 */
	private static final String SHARED_PREF_VALUE_STATUS = 
		"STATUS";

	// SAVE
	private static final String ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";

	// EXPAND
	private static final String ACTION_EXPAND = 
		ACTION_PREFIX + "action.EXPAND";

	// EXPAND EXTRAS
	private static final String EXTRA_EXPAND_FILES_RES_ID = 
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_EXPAND_TITLES_RES_ID = 
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_EXPAND_DESCRIPTIONS_RES_ID = 
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_EXPAND_TRACK_TYPES_RES_ID = 
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_EXPAND_SAVE_AFTER_EXPAND = 
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// CANCEL
	private static final String ACTION_CANCEL = 
		ACTION_PREFIX + "action.CANCEL";

	// BROADCAST INTENT ACTIONS
	// LOAD RESULTS
	private static final String BROADCAST_ERROR = 
		ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	// Broadcast action used to indicate the service has expanded
	// the playlist with the full list of tracks.
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// EXTENDED DATA MAP KEYS
	// For error reporting.
	private static final String EXTRA_DATA_STATUS = 
		EXTRA_PREFIX + "extra.STATUS";

	// For referencing and storing the playlist. 
	private static final String EXTRA_DATA_FILENAME = 
		EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_DATA_PLAYLIST_ID = 
		EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// Broadcast action used to indicate the service has saved the playlist.
	private static final String BROADCAST_PLAYLIST_SAVED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent and never reset, so every later intent handled by this service
	 * instance sees it.
	 */
	private volatile boolean cancelled;

	/**
	 * Default maximum age in milliseconds of a playlist loaded from
	 * persistent storage. This is 24 hours in milliseconds.
	 */
	private static final long MAX_AGE_MILLISECONDS =  86400000;
	
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives each service instance; LOAD and EXPAND replace it.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

    /**
     * Creates the service with the name of its worker thread.
     */
    public Audio271328_PlaylistManager()
    {
        super("Audio271328_PlaylistManager");
    }

    /**
     * Returns an intent that loads the playlist stored in the given file
     * without checking its age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context,
    		Audio271328_PlaylistManager.class);
    	intent.putExtra(EXTRA_LOAD_FILENAME, filename);
    	// A max age of 0 makes loadPlaylist accept a playlist of any age.
    	intent.putExtra(EXTRA_LOAD_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctx.getSharedPreferences(
			SHARED_PREF_FILENAME, MODE_PRIVATE);
		// valueOf throws IllegalArgumentException for a stored name that matches no constant.
		if (pref !=  null && pref.contains(SHARED_PREF_VALUE_STATUS))
			status = PlaylistStatus.valueOf(pref.getString(
				SHARED_PREF_VALUE_STATUS, 
				PlaylistStatus.UNKNOWN.name()));
		
		return status;
    }

    /**
     * Returns whether the status of playlist management is EXPANDING.
     *
     * @return true if the status is EXPANDING, false otherwise.
     */
    static boolean isExpanding(ContextWrapper ctx)
    {
    	return readStatus(ctx) == PlaylistStatus.EXPANDING; 
    }

    /**
     * Returns whether the status of playlist management is LOADING or
     * EXPANDING.
     *
     * @return true if the status is LOADING or EXPANDING, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
    	PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.LOADING || 
    		status == PlaylistStatus.EXPANDING; 
    }

    /**
     * Returns whether the status of playlist management is SAVING or
     * EXPANDING.
     *
     * @return true if the status is SAVING or EXPANDING, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
    	PlaylistStatus status = readStatus(ctx);
    	return status == PlaylistStatus.SAVING || 
    		status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist.
     *
     * @return a Playlist object.
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy()
	{
		// A running load is flagged cancelled unless the service status is SAVING.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.state == Playlist.PlaylistLoader.State.LOADING ||
			loader.state == Playlist.PlaylistLoader.State.SAVING))
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if (expander != null && 
			(expander.state == Playlist.PlaylistExpander.State.RUNNING ||
			expander.state == Playlist.PlaylistExpander.State.STOPPING))
			// Cancel the expander and its tasks.
			expander.cancel();
		
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored, and no status is written for it.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	// The status is persisted first, so isLoadingOrExpanding reports the load to other
            	// components while it runs.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(
            		EXTRA_LOAD_FILENAME);
            	long maxAge = intent.getLongExtra(
            		EXTRA_LOAD_MAX_AGE_MILLISECS, 
            		MAX_AGE_MILLISECONDS);
            	
            	if (filename == null || "".equals(filename))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else
            	{
            		Playlist playlist = loadPlaylist(filename, maxAge);
            	
	            	// Cancellation outranks a loaded playlist; an expander left from an earlier
	            	// EXPAND also counts.
	            	if (cancelled || 
	            			(loader != null &&
	            			loader.isCancelled()) ||
	            			(expander != null && 
	                			expander.isCancelled()))
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	}
	            	else if (playlist != null)
	            	{
	            		// Send playlist loaded broadcast message.
	            		if (playlist != null)
	            		{
		            		Intent bi = new Intent();
		            		bi.setAction(BROADCAST_PLAYLIST_LOADED);
		            		bi.addCategory(Intent.CATEGORY_DEFAULT);
		            		// currentPlaylist is replaced before the broadcast, so receivers can
		            		// read it through getCurrentPlaylist.
		            		currentPlaylist = playlist;
		            		bi.putExtra(EXTRA_DATA_FILENAME, filename);
		            		bi.putExtra(
		            			EXTRA_DATA_PLAYLIST_ID, playlist.playlistId);
		            		broadcaster.sendBroadcast(bi);
	            		}
	            	}
	            	else
	            	{
	            		// Send playlist not loaded broadcast message.
	            		Intent bi = new Intent();
	            		bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            		bi.addCategory(Intent.CATEGORY_DEFAULT);
	            		// Carries STALE, NOT_FOUND or ERROR_LOADING.
	            		bi.putExtra(EXTRA_DATA_STATUS, status.name());
	            		bi.putExtra(EXTRA_DATA_FILENAME, filename);
	            		broadcaster.sendBroadcast(bi); 
	            	}
            	}
            } // LOAD action processing.
            else if (ACTION_EXPAND.equals(action))
            {
        		// Set service status BEFORE making the broadcast.
            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist playlist = currentPlaylist;
            	if (playlist == null)
            	{
            		// There is no playlist to expand.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            	else
            	{
	            	Playlist newPlaylist = null;
	            	
	                int newPlaylistSourceFilesResId = intent.getIntExtra(
	                	EXTRA_EXPAND_FILES_RES_ID, 0);
	                int trackTitlesResId = intent.getIntExtra(
	                	EXTRA_EXPAND_TITLES_RES_ID, 0);
	                int trackDescriptionsResId = intent.getIntExtra(
	                	EXTRA_EXPAND_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResourceId = intent.getIntExtra(
	                	EXTRA_EXPAND_TRACK_TYPES_RES_ID, 0);
	                
	                String filename = intent.getStringExtra(
	                	EXTRA_LOAD_FILENAME);
	                // A null filename still allows the save attempt, which savePlaylist then
	                // answers with ERROR_SAVING.
	                boolean saveAfterExpand = !"".equals(filename) && 
	                	intent.getBooleanExtra(
	                		EXTRA_EXPAND_SAVE_AFTER_EXPAND, 
	                		false);
	                
	            	// Checked once before expanding; a cancel after this point shows up through
	            	// expander.isCancelled.
	            	if (cancelled)
	            	{
	            		// The playlist manager has been cancelled.
	            		newPlaylist = null;
	            	}
	            	else if (playlist != null)
	            	{
	            		Resources res = getResources();
	            		if (res != null)
	            		{
		            		// Expand the current playlist.
		            		expander = new Playlist.PlaylistExpander(
		            			playlist.playlistId, playlist.rootPath);
		            		
		            		if (expander != null)
		            		{
			            		// A missing resource id extra arrives as 0, and getStringArray
			            		// then throws Resources.NotFoundException.
			            		String[] sourceFiles = res.getStringArray(
			            			newPlaylistSourceFilesResId);
			            		String[] titles = res.getStringArray(
			            			trackTitlesResId);
			            		String[] descriptions = res.getStringArray(
			            			trackDescriptionsResId);
			            		String[] trackTypes = res.getStringArray(
			            			trackTypesResourceId);
			            		
			            		// Seed the expander with the pre-expanded 
			            		// tracks.
			            		expander.sourceFiles = playlist.sourceFiles;
			            		expander.titles = playlist.titles;
			            		expander.descriptions = playlist.descriptions;
			            		expander.trackTypes = playlist.trackTypes;
			            		newPlaylist = expander.withTracks(
			                		sourceFiles, 
			                		titles, 
			                		descriptions,
			                		trackTypes).build();
		            		}
	            		}
	            	}

	        		// Do not continue if the manager or the expander was cancelled.
	            	if (cancelled || (expander != null &&
	            		expander.isCancelled()))
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.playlistId);
	            	}
	            	else if (newPlaylist != null)
	            	{
	            		// Set service status BEFORE making the broadcast.
	            		setStatus(PlaylistStatus.EXPANDED);
	            		AudioService.onPlaylistExpanded(newPlaylist);

	            		// Send playlist expanded broadcast message.
	            		if (newPlaylist != null)
	            		{
		            		Intent bi = new Intent();
		            		bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            		bi.addCategory(Intent.CATEGORY_DEFAULT);
		            		currentPlaylist = newPlaylist;
		            		bi.putExtra(
		            			EXTRA_DATA_PLAYLIST_ID, newPlaylist.playlistId);
		            		broadcaster.sendBroadcast(bi);
	            		}
	            		
	            		if (saveAfterExpand)
	            			savePlaylist(newPlaylist, filename);
	            	}
	            	else
	            	{
	            		// Set service status BEFORE making the broadcast.
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlist.playlistId);
	            	}
            	}
            } // EXPAND action processing.
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(
            		EXTRA_LOAD_FILENAME);
            	// A null currentPlaylist or filename ends in ERROR_SAVING and an error broadcast.
            	savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// Do nothing since onStartCommand already set the cancelled
            	// flag and cancelled the loader and the expander. 
            }
        } // Not handling null intent.
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Cancel is handled here on the main thread because onHandleIntent takes intents one at a
    	// time; the flag has to reach an intent that is already running.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    	{
       		cancelled = true;

    		if (loader != null)
    			loader.state = Playlist.PlaylistLoader.State.CANCELLED;

    		if (expander != null)
    			// Cancel the expander and its tasks.
    			expander.cancel();

    		// Stop the service.
			stopSelf();
    	}
    	
    	// The super call still queues the CANCEL intent, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	Playlist playlist = null;
    	PlaylistStatus status;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null)
    	{
	    	try
			{
    			// now is taken before the load. Example: maxAge 86400000 and a timestamp 90000000
    			// ms before now give STALE. A timestamp in the future gives a negative age and
    			// also STALE.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);

    			// A cancelled load leaves the status unchanged; a failed one sets ERROR_LOADING.
    			if (!cancelled && !loader.isCancelled() &&
    				loader.state != Playlist.PlaylistLoader.State.FAILED)
    			{
					long age = now - loader.timestamp;
					
					if (maxAge <= 0 || 
						(age >= 0L && age <= maxAge))
					{
    					playlist = new Playlist(loader, this);
    					setStatus(PlaylistStatus.FRESH);
    					
    					AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
    			}
    			else if (loader.state == Playlist.PlaylistLoader.State.FAILED)
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			
    			// Success, stale or silently failed loads return here with the status already set;
    			// only exceptions fall through.
    			return playlist;
			}
	    	catch (FileNotFoundException e)
			{
				status = PlaylistStatus.NOT_FOUND;
			}
	    	catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

	    	// Reached only after an exception, with NOT_FOUND or ERROR_LOADING.
	    	setStatus(status);
    	}
    	
    	return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        DataOutputStream out;
        
        if (playlist == null || filename == null || "".equals(filename))
        {
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return; // ============================
        }

		setStatus(PlaylistStatus.SAVING);
		
        // Replaces the field, so onDestroy and onStartCommand act on this save loader from now on.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        	return; // ===============================

        // Write the playlist to storage.
        try
		{
			out = null;
			loader.state = Playlist.PlaylistLoader.State.SAVING;
			
			boolean isClosed = false;
			try
			{
				// Save playlist itself as a list of tracks.
				out = new DataOutputStream(new BufferedOutputStream(
					openFileOutput(filename, Context.MODE_PRIVATE)));
				loader.write(out);
				loader.state = Playlist.PlaylistLoader.State.SAVED;
			}
			catch (IOException e)
			{
				// The exception is reported below.
				loader.state = Playlist.PlaylistLoader.State.FAILED;
				// Rethrown to the outer catch, which ends in ERROR_SAVING; the finally block still
				// closes the stream first.
				throw e;
			}
			finally
			{
				if (out != null)
				{
					try
					{
						try
						{
							out.flush();
						}
						finally
						{
							out.close();
						}
						isClosed = true;
					}
					catch (IOException e)
					{
						// A failed flush or close also ends in ERROR_SAVING, even after a
						// successful write.
						throw e;
					}
				}
			}
			
			// SAVED is reported only after the stream was flushed and closed.
			if (isClosed)
			{
				setStatus(PlaylistStatus.SAVED);

	    		// Send broadcast message for saved playlist.
				Intent bi = new Intent();
				bi.setAction(BROADCAST_PLAYLIST_SAVED);
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				bi.putExtra(EXTRA_DATA_FILENAME, filename);
				broadcaster.sendBroadcast(bi); 
				return;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void broadcastError(String filename, String playlistId)
    {
		// Send broadcast message for a failed or cancelled request.
		Intent bi = new Intent();
		bi.setAction(BROADCAST_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status gives receivers the reason, such as NOT_FOUND or CANCELLED_EXPANDING.
		bi.putExtra(EXTRA_DATA_STATUS, status.name());
		if (filename != null)
			bi.putExtra(EXTRA_DATA_FILENAME, filename);
		if (playlistId != null)
			bi.putExtra(EXTRA_DATA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(bi);
    }

    /**
     * Stores the status in the field and in the shared preferences, so readStatus in other
     * components sees it.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;

		// Persist the status in the shared preferences.
		SharedPreferences pref = getSharedPreferences(
				SHARED_PREF_FILENAME, MODE_PRIVATE);
    	if (pref != null)
    	{
    		SharedPreferences.Editor edit = pref.edit();
    		if (edit != null)
    		{
    			edit.putString(SHARED_PREF_VALUE_STATUS, status.name());
    			// commit writes synchronously, so the new status is stored before any broadcast
    			// that follows.
    			edit.commit();
    		}
    	}
    }
}
