/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Each job moves a PlaylistStatus through setStatus,
 * which keeps it in the volatile field and also commits it to private SharedPreferences, so the
 * static readStatus helpers can query it from any context. A loaded or expanded playlist becomes
 * the static currentPlaylist, which expand and save then read, so a load or setCurrentPlaylist
 * must come first. Cancel intents are acted on in onStartCommand on the main thread, flagging the
 * running loader or expander, and the worker checks those flags after its step.
 */
package com.mivorio.dev661033.app724090;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243588_PlaylistManager extends IntentService {
    /**
     * Shared by actions and broadcasts; storeStatus and readStatus also derive the preferences
     * file name from it by dropping its final character, the trailing dot.
     */
    private static final String   ACTION_PREFIX                   = "com.mivorio.dev661033.app724090.Audio243588.PlaylistManager.";
    // Extras use a prefix without the audio id
    private static final String   EXTRA_PREFIX                    = "com.mivorio.dev661033.app724090.PlaylistManager.";

    // Actions
    private static final String   ACTION_LOAD                = ACTION_PREFIX + "action.LOAD";
    /**
     * Each action is matched in onHandleIntent, except CANCEL, which takes effect in
     * onStartCommand.
     */
    private static final String   ACTION_EXPAND               = ACTION_PREFIX + "action.EXPAND";
    private static final String   ACTION_SAVE                = ACTION_PREFIX + "action.SAVE";
    private static final String   ACTION_CANCEL               = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    private static final String   BROADCAST_PLAYLIST_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when the file was read but no playlist resulted; EXTRA_STATUS carries the reason.
     */
    private static final String   BROADCAST_PLAYLIST_NOT_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String   BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String   BROADCAST_PLAYLIST_SAVED    = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS plus whichever of filename or playlist id the failing job knew.
     */
    private static final String   BROADCAST_ERROR             = ACTION_PREFIX + "broadcast.ERROR";

    // Extras
    private static final String   EXTRA_FILENAME              = EXTRA_PREFIX + "extra.FILENAME";
    private static final String   EXTRA_STATUS                = EXTRA_PREFIX + "extra.STATUS";
    private static final String   EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String   EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String   EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String   EXTRA_TRACK_TYPES_RES_ID       = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String   EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String   EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String   EXTRA_PLAYLIST_ID           = EXTRA_PREFIX + "extra.PLAYLIST_ID"; 

    /**
     * Static so it outlives each service instance; the load and expand jobs replace it only after
     * a successful result, and save reads it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Written on the worker thread and read in onDestroy and broadcastError; volatile makes each
     * write visible to the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Points at the most recent load or save job so onStartCommand and onDestroy, running on the
     * main thread, can mark it cancelled.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Once set by a cancel intent it stays set for this service instance, so every later load or
     * expand here reports a cancelled outcome.
     */
    private volatile boolean cancelled;

    static void setCurrentPlaylist( Playlist newPlaylist ) 
    {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public static String getActionPrefix() 
    {
        return ACTION_PREFIX;
    }

    public Audio243588_PlaylistManager() 
    {
        super( "Audio243588_PlaylistManager" );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
        // process see them.
        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish, since the status check skips it; only a load that
        // is pending or running is marked cancelled.
        if( status != PlaylistStatus.SAVING && loader != null && ( loader.isPending() || loader.isRunning() ) ) 
        {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if( expander != null && ( expander.isPending() || expander.isRunning() ) )
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override 
    public int onStartCommand ( Intent intent, int flags, int startId ) 
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches a job that is
        // already running on the worker instead of waiting behind it.
        if( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
        {
            cancelled = true;
            if( loader != null ) 
            {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if( expander != null ) 
            {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued here and later reaches the empty CANCEL branch of
        // onHandleIntent.
        return super.onStartCommand( intent, flags, startId );
    } 

    @Override
    protected void onHandleIntent( Intent intent ) 
    {
        if( intent != null ) 
        {
            final String action = intent.getAction();
            if( ACTION_LOAD.equals( action ) ) 
            {
                // Set before validation so a job with a missing filename still passes through
                // LOADING before ERROR_LOADING.
                setStatus( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // defaults to one day
                long maxAgeMS = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
                if( filename == null || "".equals( filename ) ) 
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                } 
                else 
                {
                    // Returns null on any outcome but FRESH; loadPlaylist has already set the
                    // status that explains why.
                    final Playlist playlist = loadPlaylist( filename, maxAgeMS );

                    // Cancellation is checked after the blocking load, so a cancel during loading
                    // yields CANCELLED_LOADING rather than either result broadcast.
                    if( !cancelled && 
                            ( loader == null || !loader.isCancelled() ) && ( expander == null || ! expander.isCancelled() ) ) 
                    {
                        if( playlist != null ) 
                        {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Updated before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            bcastIntent.putExtra( EXTRA_FILENAME, filename );
                            bcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                            broadcaster.sendBroadcast( bcastIntent );
                        }
                        else
                        {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            bcastIntent.putExtra( EXTRA_STATUS, status.name() );                        
                            bcastIntent.putExtra( EXTRA_FILENAME, filename );
                            broadcaster.sendBroadcast( bcastIntent );
                        }
                    } 
                    else 
                    {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                }
            } 
            else if( ACTION_EXPAND.equals( action ) ) 
            {
                // Expansion works on the current playlist, so a prior load or setCurrentPlaylist
                // is needed; with none, control falls to the ERROR_EXPANDING report below.
                setStatus( PlaylistStatus.EXPANDING );

                Playlist playlist = null;
                String expandedPlaylistID = null;

                final Playlist oldPlaylist = currentPlaylist;

                if( oldPlaylist != null ) 
                {
                    expandedPlaylistID = oldPlaylist.id;
                    // Each id must name a string array resource for getStringArray below; the
                    // caller is expected to supply all four.
                    int filesResID = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int titlesResID = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int descriptionsResID = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResID = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // An empty filename turns saving off; a missing filename still passes this
                    // test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfter = ( !"".equals( filename ) 
                            && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) ); 

                    // Only the service-wide flag is checked here, because no expander exists yet
                    // for this job.
                    if( cancelled ) 
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, oldPlaylist.id );
                        return;
                    } 
                    else if( oldPlaylist != null ) 
                    {
                        Resources res = getResources();
                        if( res != null ) 
                        {
                            // Keeps the old playlist's id and name, and is stored in the field
                            // first so a cancel arriving during addTracks can reach it.
                            final Playlist.PlaylistExpander newExpander = new Playlist.PlaylistExpander( oldPlaylist.id, oldPlaylist.name );
                            expander = newExpander;

                            if( newExpander != null ) 
                            {
                                String [] files = res.getStringArray( filesResID );
                                String [] titles = res.getStringArray( titlesResID );
                                String [] descs = res.getStringArray( descriptionsResID );
                                String [] trackTypes = res.getStringArray( trackTypesResID );
                                // The expander starts from the old playlist's existing tracks, and
                                // addTracks then takes the four resource arrays before build
                                // produces the new playlist.
                                newExpander.files = oldPlaylist.files;
                                newExpander.titles = oldPlaylist.titles;
                                newExpander.descriptions = oldPlaylist.descriptions;
                                newExpander.trackTypes = oldPlaylist.trackTypes;

                                playlist = newExpander.addTracks( files, titles, descs, trackTypes ).build();
                            }
                        }

                    }

                    // Checked after build, so a cancel that arrived while tracks were added
                    // discards the result instead of replacing currentPlaylist.
                    if( expander != null && expander.isCancelled() ) 
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, expandedPlaylistID );
                        return;
                    }

                    if( playlist != null  ) 
                    {
                        setStatus( PlaylistStatus.EXPANDED );
                        // Status and notification come before currentPlaylist is replaced, so
                        // onPlaylistExpanded is passed the old playlist.
                        AudioService.onPlaylistExpanded( oldPlaylist );

                        if( playlist != null ) 
                        {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                            broadcaster.sendBroadcast( bcastIntent );
                        }

                        // The save runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then SAVED or an ERROR_SAVING error.
                        if( saveAfter ) 
                        {
                            savePlaylist( playlist, filename );
                        }
                        return;
                    }
                }

                // Reached when there is no current playlist, no resources, or the build returned
                // null.
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, expandedPlaylistID );   
            } 
            else if( ACTION_SAVE.equals( action ) ) 
            {
                setStatus( PlaylistStatus.SAVING );

                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
            } 
            else if( ACTION_CANCEL.equals( action ) ) 
            {
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded, was not cancelled and is within maxAgeMS;
     * every other path leaves the reason in status and returns null.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMS ) 
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if( loader != null ) 
        {
            try 
            {
                // Captured before the load so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                loader.load( this, filename );
                if( loader.hasFailed() )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
                if( ! loader.isCancelled() && ! loader.hasFailed() )
                {
                    long age = now - loader.timestamp;
                    // A maxAgeMS of 0 or less turns the age check off, as createLoadIntent does;
                    // for example, with the one-day default a file stamped 90000000 ms ago is
                    // STALE, as is one stamped in the future, where age is negative.
                    if( maxAgeMS > 0 && ( age < 0 || age > maxAgeMS ) ) 
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                    else 
                    {
                        playlist = loader.read( this );
                        setStatus( PlaylistStatus.FRESH );
                        AudioService.onPlaylistLoaded( playlist );
                    }
                }
            }
            catch( FileNotFoundException e1 ) 
            {
                // Caught before IOException because FileNotFoundException is its subclass, so a
                // missing file gets NOT_FOUND rather than ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch( IOException e2 )
            {
                e2.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }

        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or if writing throws, it
     * broadcasts ERROR_SAVING, and on success SAVED.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if( playlist != null && filename != null && ! "".equals( filename ) ) 
        {
            setStatus( PlaylistStatus.SAVING );
            // Stored in the shared loader field while status is SAVING, so onDestroy leaves this
            // save running.
            loader = new Playlist.PlaylistFile( playlist );
            if( loader == null ) 
            {
                return;
            }
            try
            {
                loader.save( this, filename );

                setStatus( PlaylistStatus.SAVED );
                broadcastSaved( filename );
                return;
            } 
            catch( IOException e ) 
            {
                e.printStackTrace();
            }
        }

        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }

    /**
     * Every status change is mirrored to preferences so readStatus in another component sees the
     * same value.
     */
    private void setStatus( PlaylistStatus newStatus ) 
    {
        status = newStatus;
        storeStatus( "STATUS", newStatus );
    }

    private void storeStatus( String key, PlaylistStatus value ) 
    {
        SharedPreferences prefs = getSharedPreferences( ACTION_PREFIX.substring( 0, ACTION_PREFIX.length() -1 ), MODE_PRIVATE );
        if( prefs != null ) 
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if( prefsEditor != null ) 
            {
                prefsEditor.putString( key, value.name() );
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next broadcast goes out.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the last name written by
     * setStatus.
     */
    static PlaylistStatus readStatus( ContextWrapper context ) 
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences( ACTION_PREFIX.substring( 0, ACTION_PREFIX.length() -1 ), MODE_PRIVATE );
        if( prefs != null ) {
            if( prefs.contains( "STATUS" ) )
            {
                result = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
            }
        }

        return result;
    }

    /**
     * Each of these helpers compares only the last stored status, so a job that ended with an
     * error no longer counts as running.
     */
    static boolean isExpanding( ContextWrapper context ) 
    {
        boolean result = false;

        PlaylistStatus status = readStatus( context );
        result = ( status == PlaylistStatus.EXPANDING );

        return result;
    }

    static boolean isLoadingOrExpanding( ContextWrapper context ) 
    {
        boolean result = false;

        PlaylistStatus status = readStatus( context );
        result = ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );

        return result;
    }

    static boolean isSavingOrExpanding( ContextWrapper context ) 
    {
        boolean result = false;

        PlaylistStatus status = readStatus( context );
        result = ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );

        return result;
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so a file loaded through this
     * intent is never reported STALE.
     */
    static Intent createLoadIntent( Context context, String filename )
    {
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio243588_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

        return intent;
    }

    private void broadcastSaved( String filename ) 
    {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra( EXTRA_FILENAME, filename );
        broadcaster.sendBroadcast( bcastIntent );
    }

    /**
     * Callers set the status first, because its name at send time becomes EXTRA_STATUS; a null
     * filename or id is simply left out.
     */
    private void broadcastError( String filename, String playlistID ) 
    {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction( BROADCAST_ERROR );
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra( EXTRA_STATUS, status.name() );
        if( filename != null ) 
        {
            bcastIntent.putExtra( EXTRA_FILENAME, filename );
        }
        if( playlistID != null )
        {
            bcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistID );
        }
        broadcaster.sendBroadcast( bcastIntent );
    }
}
