/*
 * Runs playlist jobs (load from a file, expand from resource arrays, save to a file) one intent at
 * a time on the IntentService worker thread, and reports each result through a broadcast. Each
 * step records a PlaylistStatus in a field and in private SharedPreferences, so other components
 * can poll it through the static readStatus, isLoading, isSaving and isExpanding helpers. A cancel
 * intent is caught in onStartCommand on the main thread before it is queued. It sets the volatile
 * flags and the current serializer or builder, and the worker checks these once its current step
 * returns. onDestroy flags any unfinished serializer or builder the same way, except that it does
 * not flag a serializer while a save is under way.
 */
package com.mivorio.dev283381.app336264;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio56201_PlaylistManager extends IntentService 
{
	/**
	 * Actions handled in onHandleIntent; CANCEL is also seen earlier by onStartCommand, which does
	 * the actual cancelling.
	 */
	private static final String	ACTION_LOAD		= "com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.action.LOAD";
	private static final String	ACTION_EXPAND	= "com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.action.EXPAND";
	private static final String	ACTION_SAVE		= "com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.action.SAVE";
	private static final String	ACTION_CANCEL	= "com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.action.CANCEL";
	
	/**
	 * Extra keys shared by requests and broadcasts; MAX_AGE is in milliseconds and STATUS carries
	 * a PlaylistStatus name.
	 */
	private static final String	EXTRA_FILENAME					= "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILENAME";
	private static final String	EXTRA_MAX_AGE					= "com.mivorio.dev283381.app336264.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	private static final String	EXTRA_PLAYLIST					= "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST";
	private static final String	EXTRA_STATUS 					= "com.mivorio.dev283381.app336264.PlaylistManager.extra.STATUS";	
	private static final String	EXTRA_SAVE_AFTER_EXPANDING		= "com.mivorio.dev283381.app336264.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Array resource ids read only by EXPAND; each one defaults to 0 when absent.
	 */
	private static final String	EXTRA_FILES_RES_ID				= "com.mivorio.dev283381.app336264.PlaylistManager.extra.FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID				= "com.mivorio.dev283381.app336264.PlaylistManager.extra.TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID		= "com.mivorio.dev283381.app336264.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID		= "com.mivorio.dev283381.app336264.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String	EXTRA_PLAYLIST_ID				= "com.mivorio.dev283381.app336264.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Every broadcast sent here also adds Intent.CATEGORY_DEFAULT, so receiver filters must accept
	 * that category.
	 */
	private static final String BROADCAST_ERROR			= "com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED		= "com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED		= "com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED		= "com.mivorio.dev283381.app336264.Radio56201.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Preferences file written by setStatus and read by readStatus; PREF_STATUS holds the enum
	 * name, not its ordinal.
	 */
	private static final String	PREFERENCES_NAME    = "com.mivorio.dev283381.app336264.Radio56201.PlaylistManager";
	private static final String PREF_STATUS 		= "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Each load, save or expand replaces these, so a cancel only reaches the most recent
	 * serializer or builder.
	 */
	private volatile PlaylistSerializer 	serializer;
	private volatile PlaylistBuilder		builder;

	/**
	 * Set only by a cancel in onStartCommand; nothing in this class clears it, so every later load
	 * or expand on this instance reports a cancellation.
	 */
	private volatile boolean	cancelled;
	
	public Radio56201_PlaylistManager() 
	{
		// The string names the IntentService worker thread.
		super("Radio56201_PlaylistManager");
	}	

	/***
	 * Loads a saved Playlist from the given file.
	 * This method is synchronous and will block until the Playlist is loaded 
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		if(BuildConfig.DEBUG) Log.d("PlaylistManager", "loadSavedPlaylist: \"" +filename +"\", " +maxAge);
		
		Playlist playlist = null;

		if(BuildConfig.DEBUG) Log.d("PlaylistManager", "Checking for playlist: " +filename);

		// The serializer is stored in the field before load() so that a cancel arriving meanwhile
		// can flag it.
		serializer = new PlaylistSerializer();
		if( serializer != null )
		{
			try
			{
				// The time is taken before load(), so the age is measured from when reading
				// started, not from when it finished.
				long serializerCreationTime = System.currentTimeMillis();
				serializer.load(this, filename);
				
				// When the load is cancelled or fails, the method returns null; a failed load
				// sets ERROR_LOADING. The caller then reports the status that was set.
				if( !serializer.isCancelled() && !serializer.hasFailed() )
				{
					if(BuildConfig.DEBUG) Log.d("PlaylistManager", "mPlaylistSerializer ID = " + serializer.id);
					// Example: with the default maxAge of 86400000 and a timestamp 90000000 ms
					// before load started, the age is 90000000, which is over the limit, so the
					// result is STALE and null is returned. A timestamp in the future gives a
					// negative age and is also stale. A maxAge of 0 or less turns the check off.
					long playlistAge = serializerCreationTime -serializer.timestamp;
					if( maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge) )
					{
						if(BuildConfig.DEBUG) Log.w("PlaylistManager", "Playlist deemed stale, age: " +playlistAge +"ms, rejected: " +filename);
						setStatus(PlaylistStatus.STALE);
					} 
					else
					{
						// The playlist is only read once it has passed the freshness check.
						playlist = serializer.readPlaylist(this);
						if(BuildConfig.DEBUG) Log.d("PlaylistManager", "playlist ID = " + playlist.getId());
						
						if(BuildConfig.DEBUG) Log.d("PlaylistManager", "Playlist deemed fresh, age: " +playlistAge +"ms, loaded: " +filename);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if( serializer.hasFailed() )
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e)
			{
				// Must stay ahead of the IOException catch, since FileNotFoundException is a
				// subclass and would otherwise be caught as ERROR_LOADING.
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " +filename);
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// A cancelled load sets no status here, so the field still holds LOADING from the caller.
		return playlist;
	}	
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. An unmatched stored name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if( prefs != null )
        {
        	if( prefs.contains(PREF_STATUS) )
        	{
        		String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
                if(BuildConfig.DEBUG)Log.v("PlaylistManager", "got Status from prefs: " +status);
        	}
        }	
        
        return status;
	}
	
    /**
     * Reports failures itself through broadcastError, so callers only need to call it. A null or
     * empty filename and a null playlist both fail before any file is touched.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if(BuildConfig.DEBUG) Log.d("PlaylistManager", "savePlaylist(), filename: " +filename);
    	if(BuildConfig.DEBUG) Log.d("PlaylistManager", "playlist: " +playlist);
    	if(playlist == null || filename == null || "".equals(filename) )
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    	else
    	{	    		
    		setStatus(PlaylistStatus.SAVING);
    		
			if(BuildConfig.DEBUG) Log.d("PlaylistManager", "Saving playlist to: \"" +filename +"\"");
    		// A fresh serializer wraps the playlist and replaces the field, so a later cancel or
    		// onDestroy sees this save.
    		serializer = new PlaylistSerializer(playlist);
    		if(BuildConfig.DEBUG) Log.d("PlaylistManager", "playlist ID = " + playlist.getId());
    		if(BuildConfig.DEBUG) Log.d("PlaylistManager", "mPlaylistSerializer ID = " + serializer.id);
    		
			if( serializer != null )
        	{
				try
				{
					serializer.save(this, filename);					
			    	// SAVED is set before the broadcast, so a receiver that calls readStatus
			    	// already sees the final state.
			    	setStatus(PlaylistStatus.SAVED);
	        		if(BuildConfig.DEBUG) Log.d("PlaylistManager", "broadcastSaved(), status: " +status);

					Intent savedIntent = new Intent();
		            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            savedIntent.putExtra(EXTRA_FILENAME, filename);
		            sendBroadcast(savedIntent);
				} 
				catch (IOException e)
				{
					e.printStackTrace();
		    		setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(filename, null);
				} 		
        	}
    	}
    }
    
    /**
     * commit() writes the preferences synchronously on the calling thread, so readStatus in
     * another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
    	
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if( prefs != null )
        {
        	SharedPreferences.Editor prefsEditor = prefs.edit();
        	if( prefsEditor != null )
        	{
	        	prefsEditor.putString(PREF_STATUS, status.name());
	        	prefsEditor.commit();
        	}
        }
    }

    /**
     * The current status is sent with the error, so it must be set first; callers always call
     * setStatus just before this. The filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistID)
    {
		if(BuildConfig.DEBUG) Log.d("PlaylistManager", "broadcastError(), status: " +status);
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if( filename != null )
		{
            errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if( playlistID != null )
		{
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);			
		}
        sendBroadcast(errorIntent);
    }
    
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report true during an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate()
    {
    	super.onCreate();
    }

    /**
     * A serializer is flagged only when the status is not SAVING, so a save already under way is
     * not cancelled here. The builder is cancelled whenever it is pending or running.
     */
    @Override
    public void onDestroy()
    {  	
        // Cancel available background threads
    	if( status != PlaylistStatus.SAVING && serializer != null && (serializer.isPending() || serializer.isRunning()) )
    	{
    		// The serializer is stopped by setting its state field directly, while the builder has
    		// a cancel() method.
    		serializer.state = CancelState.CANCELLED;
    	}
    	if( builder != null && (builder.isPending() || builder.isRunning()) )
    	{
    		builder.cancel();
    	}
    	
        super.onDestroy();
    }
	
	/**
	 * IntentService calls this on its single worker thread, one queued intent after another, so
	 * the jobs never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
        if (intent != null) 
        {
            final String action = intent.getAction();
            if(BuildConfig.DEBUG)Log.v("PlaylistManager", "onHandleIntent() - action: " +action);
            if (ACTION_LOAD.equals(action)) 
            {
            	// LOADING is recorded before the filename is checked, so a missing name briefly
            	// shows LOADING and then ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default maxAge of 86400000 ms is 24 hours.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
            	if( filename == null || "".equals(filename) )
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else
            	{            	
            		if(BuildConfig.DEBUG) Log.d("PlaylistManager", "handleLoading: \"" +filename +"\", " +maxAge +", mCancelled: " +cancelled);
            		Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
            		// Cancellation is checked after loading returns, so even a playlist that
            		// loaded fully is dropped. The builder test can match a builder left over from
            		// an earlier expand.
            		if( cancelled || (serializer != null && serializer.isCancelled()) || (builder != null && builder.isCancelled()) )
            		{
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
            		}
            		else
            		{
            			if( loadedPlaylist != null )
            			{
            				if(BuildConfig.DEBUG) Log.d("PlaylistManager", "broadcastLoaded(), status: " +status);
        					if( loadedPlaylist != null )
        					{
	        					Intent loadedIntent = new Intent();
	        		            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        		            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		            loadedIntent.putExtra(EXTRA_PLAYLIST, loadedPlaylist);
	        		            loadedIntent.putExtra(EXTRA_FILENAME, filename);
	        		            sendBroadcast(loadedIntent);
        					}
            			}
            			else
            			{
            				// A null result can mean STALE, NOT_FOUND or ERROR_LOADING. The status
            				// is sent along so receivers can tell these cases apart.
            				if(BuildConfig.DEBUG) Log.d("PlaylistManager", "broadcastNotLoaded(), status: " +status);
    						Intent notLoadedIntent = new Intent();
    			            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    			            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
    			            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
    			            sendBroadcast(notLoadedIntent);
            			}
            		}        		
            	}
            } 
            else if( ACTION_EXPAND.equals(action))
        	{
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Playlist is read as a Parcelable extra, and the same type is sent back in the
            	// EXPANDED broadcast.
            	Playlist activePlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);
            	String 	activePlaylistID 	= null;
            	
            	if( activePlaylist != null )
            	{
            		activePlaylistID = activePlaylist.getId();
            		
                	// All four ids are required: a missing one reads as 0, and getStringArray
                	// throws Resources.NotFoundException for it.
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename still passes this test, but savePlaylist then reports
                	// ERROR_SAVING.
                	boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	
                	Playlist expandedPlaylist = null;
                	if(BuildConfig.DEBUG) Log.d("PlaylistManager", "handleExpanding: \"" +filename +"\", mCancelled: " +cancelled);
                	// This reads only the cancel flag set before the expand started; a cancel
                	// during build is caught by the builder check further down.
                	if( cancelled )
                	{
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, activePlaylist.getId());
                	}
                	else if( activePlaylist != null )
                	{
	            		Resources resources = getResources();
	                	if( resources != null)
	                	{
	                		// The builder keeps the source playlist's id and activity class name,
	                		// so the expanded playlist can be matched to the one that was sent. It
	                		// is stored in the field so onStartCommand or onDestroy can cancel it.
	                		builder = new PlaylistBuilder(activePlaylist.getId(), activePlaylist.getActivityClassName());
	                		if( builder != null )
	                		{
		                		String[] fileNames = resources.getStringArray(filesResId);
		                		String[] titles = resources.getStringArray(titlesResId);
		                		String[] descriptions = resources.getStringArray(descResId);
		                		String[] trackTypeNames = resources.getStringArray(trackTypeResId);
			                	// Title, repeat mode, playlist mode and current index are copied
			                	// from the active playlist, and the tracks come from the four
			                	// resource arrays.
			                	expandedPlaylist = builder.setTitle(activePlaylist.getTitle())
			                							.setRepeatMode(activePlaylist.getRepeatMode())
			                							.setPlaylistMode(activePlaylist.getPlaylistMode())
			                							.setCurrentIndex(activePlaylist.getCurrentIndex())
			                							.addTracks(fileNames, titles, descriptions, trackTypeNames).build();
	                			
                				if(BuildConfig.DEBUG) Log.d("PlaylistManager", "playlist ID = " + activePlaylist.getId() +", activityClassName = " + activePlaylist.getActivityClassName());
                				if(BuildConfig.DEBUG) Log.d("PlaylistManager", "mPlaylistBuilder ID = " + builder.getId());
                				if(BuildConfig.DEBUG) Log.d("PlaylistManager", "expandedPlaylist ID = " + expandedPlaylist.getId() +", activityClassName = " + activePlaylist.getActivityClassName());
	                		}
	                	}
                	}

            		// The builder's cancel state is checked first, so a build that was cancelled
            		// is reported as cancelled even if it still returned a playlist.
            		if( builder != null && builder.isCancelled() )
            		{
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, activePlaylistID);	            			
            		}
            		else if( expandedPlaylist != null )
        			{
        				// EXPANDED is broadcast before any auto-save, and the save then moves the
        				// status on to SAVING and then SAVED or ERROR_SAVING.
        				setStatus(PlaylistStatus.EXPANDED);
        				if(BuildConfig.DEBUG) Log.d("PlaylistManager", "broadcastExpanded(), status: " +status);
    					if( expandedPlaylist != null )
    					{
        					Intent expandedIntent = new Intent();
        					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					expandedIntent.putExtra(EXTRA_PLAYLIST, expandedPlaylist);
        					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
        		            sendBroadcast(expandedIntent);
    					}
        				if( autoSave )
        				{
        					savePlaylist( expandedPlaylist, filename);
        				}
        			}
            		else if( !cancelled )
            		{
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, activePlaylistID);	            			            			
            		}
            	}	
            	else
            	{
            		// Without a playlist extra there is no id to report, so the error carries
            		// neither a filename nor a playlist id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);            		
            	}
        	}
            else if (ACTION_SAVE.equals(action))
            {
            	// This status is set before validation. savePlaylist then changes it to
            	// ERROR_SAVING if the playlist or filename is missing.
            	setStatus(PlaylistStatus.SAVING);

            	// Unlike EXPAND, a null or empty filename is not filtered here; savePlaylist
            	// rejects both.
            	Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } 
            else if (ACTION_CANCEL.equals(action))
            {
            	// Cancellation is handled in onStartCommand()
            } 
        }	
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier job.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (intent != null) 
        {
            final String action = intent.getAction();
            if(BuildConfig.DEBUG)Log.v("PlaylistManager", "onStartCommand() - action: " +action);
        	if (ACTION_CANCEL.equals(action))
            {
            	// The flag covers a job that has not yet created its serializer or builder, which
            	// the two checks below would miss.
            	cancelled = true;
            	if( serializer != null )
            	{
            		serializer.state = CancelState.CANCELLED;
            	}
            	if( builder != null )
            	{
            		builder.cancel();
            	}
            	// stopSelf() ends the service, and onDestroy then checks the serializer and
            	// builder again.
            	stopSelf();
            } 
        }        
        
		// The parent call queues every intent, cancel included, for onHandleIntent, where a cancel
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
