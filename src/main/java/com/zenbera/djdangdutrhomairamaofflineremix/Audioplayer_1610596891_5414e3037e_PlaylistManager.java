package com.zenbera.djdangdutrhomairamaofflineremix;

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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1610596891_5414e3037e_PlaylistManager extends IntentService {
 
    /** The broadcast manager. */
    private LocalBroadcastManager broadcastManager;
    
    /** The cancelled. */
    private volatile boolean cancelled;
    
    /** The loaded playlist. */
    private static Playlist loadedPlaylist;
    
    /** The playlist expander. */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    /** The playlist loader. */
    private volatile Playlist.PlaylistStore playlistLoader;
   
    /** The Constant ACTION_LOAD. */
    private static final String ACTION_LOAD = Audioplayer_1610596891_5414e3037e_PlaylistManager.getPackagePrefix() + "action.LOAD";
    
    /** The Constant ACTION_EXPAND. */
    private static final String ACTION_EXPAND = Audioplayer_1610596891_5414e3037e_PlaylistManager.getPackagePrefix() + "action.EXPAND";
    
    /** The Constant ACTION_SAVE. */
    private static final String ACTION_SAVE = Audioplayer_1610596891_5414e3037e_PlaylistManager.getPackagePrefix() + "action.SAVE";
    
    /** The Constant ACTION_CANCEL. */
    private static final String ACTION_CANCEL = Audioplayer_1610596891_5414e3037e_PlaylistManager.getPackagePrefix() + "action.CANCEL";
 
    
    /** The Constant BROADCAST_PLAYLIST_LOADED. */
    private static final String BROADCAST_PLAYLIST_LOADED = Audioplayer_1610596891_5414e3037e_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_LOADED";   
    
    /** The Constant BROADCAST_PLAYLIST_EXPANDED. */
    private static final String BROADCAST_PLAYLIST_EXPANDED = Audioplayer_1610596891_5414e3037e_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
   
    /** The Constant BROADCAST_PLAYLIST_SAVED. */
    private static final String BROADCAST_PLAYLIST_SAVED = Audioplayer_1610596891_5414e3037e_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    
    /** The Constant BROADCAST_PLAYLIST_NOT_LOADED. */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audioplayer_1610596891_5414e3037e_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    /** The Constant BROADCAST_ERROR. */
    private static final String BROADCAST_ERROR = Audioplayer_1610596891_5414e3037e_PlaylistManager.getPackagePrefix() + "broadcast.ERROR"; 
    
    /**
     * Gets the package prefix.
     *
     * @return the package prefix
     */
    public static String getPackagePrefix() {
    	// Every ACTION_ and BROADCAST_ name is this prefix plus a suffix, so senders and receivers
    	// must use the constants. The EXTRA_ keys use a different prefix and are not built from
    	// it.
    	return "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610596891_5414e3037e" + ".PlaylistManager.";
    }

    /**
     * Creates the load intent.
     *
     * @param context the context
     * @param fileName Name of the file
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String fileName) {
    	// The explicit component starts this service whatever the action; the data URI is left
    	// unset.
    	Intent intent = new Intent(Audioplayer_1610596891_5414e3037e_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1610596891_5414e3037e_PlaylistManager.class);
    	intent.putExtra(Audioplayer_1610596891_5414e3037e_PlaylistManager.EXTRA_FILENAME, fileName);
    	// Zero turns the age check off, because loadPlaylist compares ages only when the limit is
    	// above 0.
        intent.putExtra(Audioplayer_1610596891_5414e3037e_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return intent;
    }
    
  
    /** The Constant EXTRA_FILENAME. */
    static final String EXTRA_FILENAME = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.FILENAME";
   
    /** The Constant EXTRA_MAX_AGE_MILLISECS. */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    

    /** Path of the preferences file used for this class. */
    static final String PREFS_PATH = "com.zenbera.djdangdutrhomairamaofflineremix.Audioplayer_1610596891_5414e3037e.PlaylistManager";
    
    /** The current status of playlist (loading, expanding, saving, etc.). */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Results go out only through this process-local broadcast manager. Receivers registered
    	// for global broadcasts will not see them.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Constructor
     * <p/>
     */
    public Audioplayer_1610596891_5414e3037e_PlaylistManager() {
        // IntentService uses this name for its worker thread. onHandleIntent runs on that thread,
        // one intent at a time.
        super(Audioplayer_1610596891_5414e3037e_PlaylistManager.class.getSimpleName()); // call parent constructor
    }
    
   
    /**
     * Determine whether a PlaylistManager is currently loading or expanding,
     * according to the stored status.
     *
     * @param context the context
     * @return true, if is loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	// The status comes from shared preferences, not from a running instance. It is the last
    	// value any PlaylistManager wrote, even one that has since stopped.
    	PlaylistStatus playlistStatus = readStatus(context);
    	return 
			(playlistStatus == PlaylistStatus.LOADING ||  // busy loading playlist
    	     playlistStatus == PlaylistStatus.EXPANDING); // busy expanding playlist
    }
    
    /**
     * Determine whether a PlaylistManager is currently saving or expanding,
     * according to the stored status.
     *
     * @param context the context
     * @return true, if is saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus playlistStatus = readStatus(context);
    	return 
			(playlistStatus == PlaylistStatus.SAVING ||  // busy saving playlist
    	     playlistStatus == PlaylistStatus.EXPANDING); // busy expanding playlist
    }
    
    /**
 * Read status.
 *
 * @param context the context
 * @return the playlist status
 */
static PlaylistStatus readStatus (ContextWrapper context) {
    	
    	//recover status var
    	PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_PATH, Context.MODE_PRIVATE);
        if (prefs != null) {
        	// A missing key gives UNKNOWN. A stored name that matches no PlaylistStatus constant
        	// makes valueOf throw IllegalArgumentException.
        	if (prefs.contains("STATUS")) {
        		playlistStatus = 
        				PlaylistStatus.valueOf(
        					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return playlistStatus;
    }//end readStatus()
    
    
    /**
     * Store in a non-activity context, a static reference to the loaded
     * playlist. There is only one reference possible in an application. Calling
     * this method multiple times overwrites the previous reference.
     *
     * @param playlist the new loaded playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	// The field is static, so it outlives the service instance and is shared by the LOAD,
    	// EXPAND and SAVE handlers.
    	Audioplayer_1610596891_5414e3037e_PlaylistManager.loadedPlaylist = playlist;
    }
    
    /**
     * Retrieve from a non-activity context, a static reference to the loaded
     * playlist. There is only one reference possible in an application.
     *
     * @return the loaded playlist
     */
    static Playlist getLoadedPlaylist () {
    	return loadedPlaylist;
    }
    
    /**
     * Collection of supported actions on the intent params. The comment
     * describes the functionality of the code executed in the background
     * thread.
     * 
     * @param intent
     *            the intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here in order on the worker thread. A CANCEL sent while a job runs is
        // first seen by onStartCommand on the main thread.
        if (intent != null) {
            final String action = intent.getAction();
            /* LOAD */ 
           if (ACTION_LOAD.equals(action)) { // load and post the playlist
               
               // broadcast's properties
        	   String fileName = "";
        	   long maxAgeMilliSecs = DateUtils.DAY_IN_MILLIS; // 1 day
        	   Playlist  playlist = null; // the return value 
        	   
        	   // Written before anything else, so isLoadingOrExpanding reports true while the
        	   // extras are read and the file loads.
        	   setStatus(PlaylistStatus.LOADING);
        	   fileName = intent.getStringExtra(EXTRA_FILENAME);
        	   // Without the extra, the one-day default applies (24 × 60 × 60 × 1000 = 86,400,000
        	   // ms). createLoadIntent always sends 0.
        	   maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);
        	   // A null or empty name ends with ERROR_LOADING and an error broadcast, without
        	   // creating a loader.
        	   if (fileName != null && ! "".equals(fileName)) {
        	       
        	       playlist = loadPlaylist(fileName, maxAgeMilliSecs);
        	       
        	       // determine status
        	       if (cancelled) {
        	    	   setStatus(PlaylistStatus.CANCELLED_LOADING);
        	       	   broadcastError(fileName, null);
        	    	   return;
        	       }//end cancelled
        	       
        	       if ((playlistLoader != null && playlistLoader.isCancelled())
        	    		   || (playlistExpander != null && playlistExpander.isCancelled())) {
        	    	   // send cancelled message
        	    	   setStatus(PlaylistStatus.CANCELLED_LOADING);
       	       	       broadcastError(fileName, null);
       	    	    return;
       	          }//end loader or expander cancelled
        	       
        	       // no cancel
        	       
           	       if (playlist == null) {
           	    	// EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
           	    	// ERROR_LOADING. It is still LOADING when the loader returned early as
           	    	// completed.
           	    	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(Audioplayer_1610596891_5414e3037e_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                	
                	// broadcast message locally 
        	        broadcastManager.sendBroadcast(broadcastIntent);
           	    } else {
        	       
        	       // post result
        	       if (playlist != null) {
        	    	   Intent broadcastIntent = new Intent();
                   	   broadcastIntent.setAction(Audioplayer_1610596891_5414e3037e_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                   	   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	   
                   	   // Published before the broadcast, so a receiver calling getLoadedPlaylist
                   	   // gets this playlist. The broadcast itself carries only the file name and
                   	   // id.
                   	   loadedPlaylist = playlist;
                   	   broadcastIntent.putExtra(EXTRA_FILENAME, fileName);                   	   
                       broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                	
                	   // broadcast message locally 
        	           broadcastManager.sendBroadcast(broadcastIntent);                      
        	
        	       }//end playlist != null
        	
           	    } //end playlist != null
                
               } else { // empty file name
            	   setStatus(PlaylistStatus.ERROR_LOADING);
            	   broadcastError(fileName, null);
           	       return;
               }//end fileName
               
 
                return;
            } else if (ACTION_EXPAND.equals(action)) { // expand the loaded playlist with tracks from resources
                
            	boolean saveAfterExpanding = false; 
            	String  fileName = ""; // for saving the expanded playlist  	
            	
             	
            	// broadcast's properties
        	    String  playlistId = ""; // copied from the original playlist
        	    int filesResId = 0;
    	        int titlesResId = 0 ; 
    	        int descriptionsResId = 0 ; 
    	        int typesResId = 0 ;
    	        Playlist  playlist = null; // the return value 
        	    
        	    // EXPANDING makes both isLoadingOrExpanding and isSavingOrExpanding return true
        	    // until a later status replaces it.
        	    setStatus(PlaylistStatus.EXPANDING);
        	   
                // get the loaded playlist
        	    playlist = getLoadedPlaylist();
        	    // Expanding needs a playlist already loaded in this process. Without one, the
        	    // error broadcast carries neither file name nor id.
        	    if (playlist != null) {
        	    	playlistId = playlist.id;
        	    } else {
        	     	setStatus(PlaylistStatus.ERROR_EXPANDING);
        	    	broadcastError(null, null);
        	    	return;
        	    }//end playlist != null

        	    // All four IDs must be sent. A missing extra leaves 0, and getStringArray throws
        	    // Resources.NotFoundException for that ID.
        	    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0); 
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0); 
                typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0); 
                
        	    fileName = intent.getStringExtra(EXTRA_FILENAME);
        	    // A save happens only when EXTRA_SAVE_AFTER_EXPANDING is set as well as a name. A
        	    // null name passes this test, and savePlaylist then answers ERROR_SAVING.
        	    if (! "".equals(fileName)) {
                	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);                	
                }//end FILENAME
                
        	    // determine status
        	    if (cancelled) {
        	    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        	    	broadcastError(null, playlist.id);
        	    	return;
        	    } else {
     	    	  
     	    	   // ensure valid android resources
     	    	   Resources resources = null;
     	    	   
     	    	   resources = getResources();
     	    	   if (resources == null) {
     	    		   playlist = null; // no resources available
     	    	   } else {
     	    	  
     	    	   // create a playlist builder and use its build method to add (expand) tracks to an old playlist
     	    	   playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
     	    	   if (playlistExpander == null) { // could not create builder
     	               playlist = null; 
     	    	   } else {
     	    	   
     	    	   // get resource lists
     	    	   String[] resourcesFiles = resources.getStringArray(filesResId);
     	           String[] resourcesTitles = resources.getStringArray(titlesResId);
     	           String[] resourcesDescriptions = resources.getStringArray(descriptionsResId);
     	           String[] resourcesTypes = resources.getStringArray(typesResId);
     	    	   
     	    	   
     	          // overwrite maximum track age
    		      playlistExpander.description = playlist.description;   	    	   
    	
    	    	  // overwrite cache properties from old playlist
    		      playlistExpander.source =  playlist.source;
    		      playlistExpander.image =  playlist.image;
    		      playlistExpander.tags = playlist.tags;
    	    	     		
     	    	   // add all resources to the base playlist
    		       playlist = playlistExpander.addTracks(resourcesFiles, resourcesTitles, resourcesDescriptions, resourcesTypes)
    		          .build();
     	    	   } // end null builder
     	    	   } // no resources
     	       }//end cancelled
     	    		     	
    		   // The build can be cancelled from the main thread while addTracks runs. This check
    		   // comes after it, so a cancelled result is not published.
    		   if (playlistExpander != null && playlistExpander.isCancelled()) {
    			   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			   broadcastError(null, playlistId);
    			   return;
    		   }//end playlistExpander cancelled    	       
     	       
               if (playlist != null) {
               	  setStatus(PlaylistStatus.EXPANDED);
               	  
               	  AudioService.onPlaylistExpanded(playlist);
               	
               	  // post result
            	  if (playlist != null) {  
                  	  Intent broadcastIntent = new Intent();
                 	  broadcastIntent.setAction(Audioplayer_1610596891_5414e3037e_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                 	  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  	  
                 	  // Replaced before the broadcast, so receivers reading getLoadedPlaylist see
                 	  // the expanded playlist.
                 	  loadedPlaylist = playlist;
                   	  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                   	                   	  
                      // broadcast message locally 
          	          broadcastManager.sendBroadcast(broadcastIntent);                      
          	      }//end playlist != null
               
            	  // save the expanded playlist if requested
            	  if (saveAfterExpanding) {
            	      // savePlaylist sends its own SAVED or ERROR broadcast, after the EXPANDED
            	      // one above.
            	      savePlaylist(playlist, fileName);
            	  }
            	} else {
            	  setStatus(PlaylistStatus.ERROR_EXPANDING);
            	  broadcastError(null, playlistId);
            	}//end playlist != null
                
            	return;
            	
            } else if (ACTION_SAVE.equals(action)) {
            	
            	// Written first so isSavingOrExpanding turns true at once; savePlaylist writes
            	// SAVING again.
            	setStatus(PlaylistStatus.SAVING);
            	
              	// broadcast's properties
        	    String fileName = "";
        	    Playlist playlist = null;
        	    
        	    // get the loaded playlist in a non-activity local storage
            	playlist = getLoadedPlaylist();
            	
            	// get filename
        	    fileName = intent.getStringExtra(EXTRA_FILENAME);
        	    
        	    // save playlist
        	    savePlaylist(playlist, fileName);
            	return;
            	
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand()
            } //end ACTIONs

        }//end intent != null
    }//end onHandleIntent()
    
    
	/**
 * Set the status of this intent service which updates the broadcasted
 * status.
 *
 * @param playlistStatus the new status
 */
private void setStatus (PlaylistStatus playlistStatus) {
    	// The in-memory copy feeds EXTRA_STATUS in broadcasts. The persisted copy serves the
    	// static status helpers, which have no service instance.
    	status = playlistStatus;
    	// writeStatus
        saveStatus("STATUS", playlistStatus);
    }//end setStatus()
    
    
    /** The Constant EXTRA_FILES_RES_ID. */
    public static final String EXTRA_FILES_RES_ID = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.FILES_RES_ID";
    
    /** The Constant EXTRA_TITLES_RES_ID. */
    public static final String EXTRA_TITLES_RES_ID = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.TITLES_RES_ID";
    
    /** The Constant EXTRA_DESCRIPTIONS_RES_ID. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /** The Constant EXTRA_TRACK_TYPES_RES_ID. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /** The Constant EXTRA_PLAYLIST_ID. */
    public static final String EXTRA_PLAYLIST_ID = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.PLAYLIST_ID";
    
    /** The Constant EXTRA_SAVE_AFTER_EXPANDING. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /** The Constant EXTRA_STATUS. */
    public static final String EXTRA_STATUS = "com.zenbera.djdangdutrhomairamaofflineremix.PlaylistManager.extra.STATUS";
     
     /**
      * Isexpanding
      *
      * @param context The host context in which this activity has been created,
      * @return bool TRUE means the playlist is being expanded, FALSE otherwise
      */
     static boolean isExpanding(ContextWrapper context) {
    	 
        PlaylistStatus playlistStatus = readStatus(context);
        
        // determine if the playlist is being expanded
        return (playlistStatus == PlaylistStatus.EXPANDING); // busy expanding playlist
     }//end isExpanding()
     
    
    /**
     * Load the playlist and broadcast the results.
     * 
     * @param fileName
     *            the name of the file holding the playlist. The file name can
     *            be private to this application or downloaded to the sd card.
     * @param maxAgeMilliSecs
     *            the max age milli secs
     * @return the playlist
     */
    private Playlist loadPlaylist (String fileName, long maxAgeMilliSecs) { 
    	
    	//declare method vars
		Playlist  playlist = null;
    	
    	//initialize fields
        playlistLoader = new Playlist.PlaylistStore(); // check for null in each method
        
        try {
        	
        	if (playlistLoader == null) return playlist; //init failed -> exit
        	
        	long startTimeMillisecs = 0;
        	
            // Taken before the load, so the time spent reading the file does not count toward the
            // playlist's age.
            startTimeMillisecs = System.currentTimeMillis();
    	    playlistLoader.load(this, fileName);
    	    
    	    // do not load if playlist is about to be cancelled or is completed  
    	    if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
    	    	return null;
    	    }
    	    
    	    // check age
    	    long creationTimeMillisecs = playlistLoader.timestamp;
    	    if (maxAgeMilliSecs > 0) {
    	    	// Example: with a limit of 86,400,000 ms, created at 1,000,000 and load started at
    	    	// 87,400,001, the age is 86,400,001, so the playlist is STALE. A creation time
    	    	// after the start gives a negative age and is also STALE.
    	    	long playlistAgeMillisecs = startTimeMillisecs - creationTimeMillisecs;
    	    	// possible cases:
    	    		//age > maxAge => stale
    	    		//age < 0 => playlist is newer than now
    	    	if (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMilliSecs) {
    	    		playlist = null;
    	    		setStatus(PlaylistStatus.STALE);
    	    		return playlist; // discard stale playlists
    	    	}//end stale;
    	    	
    	    } //end valid max age
    		
    	    // build the playlist from the loaded data
    	    playlist = playlistLoader.read(this);
    		// FRESH is reached only when the age check passed or was turned off.
    		setStatus(PlaylistStatus.FRESH);
    		
    		AudioService.onPlaylistLoaded(playlist);
    			
        } catch (FileNotFoundException e) { 
        	// FileNotFoundException extends IOException, so this catch must stay above the general
        	// one to give NOT_FOUND rather than ERROR_LOADING.
        	playlist = null; 
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) { 
        	e.printStackTrace();
            playlist = null; 
            setStatus(PlaylistStatus.ERROR_LOADING);
        }//end catch
        
        return playlist;
    }//end loadPlaylist()
    
    /**
     * Save playlist after it has been loaded and potentially expanded
     *
     * @param playlist the playlist to save
     * @param fileName the file name for saving
     */
    private void savePlaylist (Playlist playlist, String fileName) {
    	
    	// A missing playlist, or a null or empty name, gives ERROR_SAVING before any store is
    	// created.
    	if (playlist == null || fileName == null || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    		return;
    	}
    	
		// Needed on the expand path, where the status is EXPANDED when saving begins.
		setStatus(PlaylistStatus.SAVING);
    	
    	try {
	    	// Replacing the field means a later CANCEL or onDestroy acts on this store, not on the
	    	// earlier loader.
	    	playlistLoader = new Playlist.PlaylistStore(playlist); // overwrite playlistLoader
	    	if (playlistLoader == null) return; // init failed
	    	
	    	playlistLoader.write(this, fileName);
	    	setStatus(PlaylistStatus.SAVED);
	    	broadcastPlaylistSaved(fileName);
	    	
    	} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    	}//end try
    }//end savePlaylist()
    

    /**
     * Saves a key, value pair in persistent storage (file).
     *
     * @param key
     *            preferences name
     * @param value
     *            preferences value
     */
    private void saveStatus(String key, PlaylistStatus value){
    	
    	SharedPreferences prefs = getSharedPreferences(PREFS_PATH, Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
		        editor.putString(key, value.name());
		        // commit() writes synchronously, so the status is stored before the worker thread
		        // goes on and other readers of PREFS_PATH see it.
		        editor.commit();
            }//end editor
        }//end prefs
    }//end saveStatus()
    
    
    /**
     * Broadcast savePlaylist completion.
     *
     * @param fileName Name of the file
     */
    private void broadcastPlaylistSaved (String fileName) {
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(Audioplayer_1610596891_5414e3037e_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    	
    	// broadcast message locally 
        broadcastManager.sendBroadcast(broadcastIntent);
    }//end broadcastPlaylistSaved()
    
    /**
     * Broadcast error of loadPlaylist OR expandPlaylist OR savePlaylist
     *
     * @param fileName Name of the file
     * @param playlistId the playlist id
     */
    private void broadcastError (String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audioplayer_1610596891_5414e3037e_PlaylistManager.BROADCAST_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// This is the in-memory status, so callers set it before broadcasting. File name and id
    	// are added only when non-null, so receivers must treat both as optional.
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());   
    	if (fileName != null)
    		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
    	if (playlistId != null)
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	
    	// broadcast message locally 
        broadcastManager.sendBroadcast(broadcastIntent);    	
    }//end broadcastError()
    
    /**
     * Cancel playlist
     *
     * @param intent the intent
     * @param flags additional data about this start request
     * @param startId A unique integer representing this specific request to start.
     * @return the integer
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { 
    	if (intent != null) {
    	
    		final String action = intent.getAction();
        
    		// Runs on the main thread before the intent is queued. That is the only way to reach a
    		// job already running on the worker thread.
    		if (ACTION_CANCEL.equals(action)) {
    			
    			// Stays true for the life of this service instance. onHandleIntent checks it after
    			// loading and before expanding.
    			cancelled = true;
    			if (playlistLoader != null) {
        			playlistLoader.cancelType = Playlist.PlaylistStore.CancelType.CANCELLED;
        		}
    			if (playlistExpander != null) {
        			playlistExpander.cancel();
        		}
    			// The CANCEL intent still goes to super below, and onHandleIntent does nothing for
    			// it.
    			stopSelf();
    			
    		}// end ACTION_CANCEL
    		
    	}//intent != null
    	
    	return super.onStartCommand(intent, flags, startId);
    }//end onStartCommand()
     
    @Override
    public void onDestroy () {
    	    	    	
    	// A store in the middle of saving is not marked cancelled; only a running or pending load
    	// is stopped.
    	if (
    		status != PlaylistStatus.SAVING
    		&&
    		playlistLoader != null
    		&& 
    		( 
    		   playlistLoader.isRunning() ||
    		   playlistLoader.isPending()
    		)) {
			playlistLoader.cancelType = Playlist.PlaylistStore.CancelType.CANCELLED;
		}
    	
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
    	    	
    	super.onDestroy();
    }//end onDestroy()
    
}//end class
