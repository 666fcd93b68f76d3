package com.ixsanor.tahaajmal;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on the control buttons and for track selection and context-menu creation from
 * AudioListAdapter. Its fields hold the playlist, the service references, the lookup state of the
 * track-info dialog and the pending permission request.
 */
public class Audio94107 extends AndromoActivity implements
        View.OnClickListener, AudioListAdapter.OnTrackSelectListener, AudioListAdapter.OnTrackMenuListener
{
    /**
     * Dialog ids for showDialog. onCreateDialog builds each dialog once and onPrepareDialog fills
     * it or starts its lookup.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * These request codes are both the pendingPermissionRequest value and the runtime-permission
     * request code. setSoundWithPermission and onRequestPermissionsResult map each one to a
     * RingtoneManager sound type.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;
    /**
     * Activity-result code used when the system write-settings screen is opened; onActivityResult
     * checks for it to resume a pending sound change.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still be set after
     * onServiceDisconnected. Every use of it null-checks it first.
     */
    private AudioService audioService;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's equal copy,
     * and PlaylistManagerReceiver replaces it with a playlist the manager has loaded or expanded.
     */
    private Playlist playlist;
    private ImageButton pauseButton, playButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private AudioCacheService cacheService;
    /**
     * Flags set from cacheServiceConnection. cacheService itself is read by the context-menu cache
     * actions and by CacheSyncTask.
     */
    private boolean cacheServiceBound;
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu then shows it, and the flag is saved across recreation.
     */
    private boolean progressIndicatorActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * When true, onServiceConnected or refreshTrackList starts track 0 and clears it. onCreate
     * sets it to false.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    /**
     * Scroll offset of the track-info dialog. It is saved in onSaveInstanceState and reapplied in
     * updateTrackInfoViews after layout.
     */
    int trackInfoScrollY;
    /**
     * Text shown by updateTrackInfoViews. A null or empty value hides its section. All of these
     * are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment showTrackInfoDialog opens the info dialog until the dialog's OK button
     * or a cancel.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info lookup is under way. It is restored from the bundle, and onPrepareDialog
     * starts its lookup when the progress dialog is shown.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it, and
     * resetTrackInfoState drops it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream uri held for isNewError: a live stream whose uri equals this value skips the
     * metadata fetch and gets the fallback task. It is saved under the key LastBad7Html.
     */
    volatile String lastErrorHtml;
    private View trackInfoView;
    private String statusText;
    /**
     * Request code and track index of a sound change that is waiting for a permission; -1 in
     * either means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Colors applied by applyThemeColors. accentColor marks active controls and tintColor marks
     * the shuffle and repeat indicators when they are off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * serviceConnected follows the service connection callbacks. bindRequested records that
     * bindService was called, so onStop unbinds exactly once for each bind.
     */
    private boolean serviceConnected = false;
    private boolean bindRequested = false;
    /**
     * Each switch gates one context-menu entry and its handler in onContextItemSelected. The share
     * flags also choose whether share shows as a toolbar action.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private boolean blinkVisible = false;
    private static boolean autoStartEnabled = true;

    /**
     * Created while the activity is constructed, so it posts to the main thread. It is used to run
     * dialog updates after a lookup finishes.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * -1 means not yet resolved. onCreate fills it once from StationInfo, and the share actions
     * use its station name as fallback text.
     */
    int defaultStationId = -1;

    /**
     * Keeps the seek bar and the current-time text in step with the service. It re-posts itself
     * every 1000 ms only while the service reports playing, so it stops by itself on pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();
                    // -1 means the service has no position. The bar still gets -1, which
                    // ProgressBar clamps to its minimum, and the time text shows 0:00.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives the AudioService binder. bindService is called in onStart and in playTrackAt.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;

            // Runs again now that audioService is set, so the seek bar becomes enabled when the
            // service already holds this playlist.
            bindPlayerControls();

            // A paused service starts the blinking of the current-time text at once, before any
            // state broadcast arrives.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Settles which playlist object the service and the activity use. An empty service
            // gets the activity's list; an equal list on the service replaces the activity's copy
            // so both work on one object.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Give the service this activity's playlist if it has none with tracks
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setReshuffle(false);
                }

                // Use the service's copy of an equal playlist
                else if (playlist.isSameAs(servicePlaylist)) {
                    // From here on the activity and the service share one Playlist object, so
                    // index changes made by either are seen by both.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setReshuffle(false);

                    // Get the adapter and attach the playlist
                    AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Deferred start of track 0, requested before the service was bound.
                if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }

            // The indicators follow the stored preferences, not the service's playlist.
            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last reference, which lets
            // playTrackAt notice the lost connection and bind again.
            serviceConnected = false;
        }
    };

    /**
     * Receives the cache service binder and, once connected, asks it to open the named cache data
     * file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.requestCache("Audio94107_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Dropping cacheUpdateTask on disconnect keeps it from being used against a service
            // that is gone.
            cacheServiceBound = false;
            cacheUpdateTask = null;
        }
    };

    // Makes the current time flash while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    @Override
    protected void setContentView()
    {
        // Inflates the main layout that the view lookups in onCreate depend on.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the toolbar, control buttons and list, restores saved dialog and playlist state,
        // and either builds the playlist from resources or asks the playlist manager for it.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio94107_activity_title);

        // Set up the music controls.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id its own layout gives it rather than taking
            // a replacement id.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = musicControlsStub.inflate();
            if (inflatedControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseVisibility
        // toggles them often. The other buttons only need a click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not depend on its adapter contents, so RecyclerView can skip
        // re-measuring itself when items change.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // The -1 check lets a value that is already set survive this call.
        if (defaultStationId == -1) {
            defaultStationId = StationInfo.getDefaultStationId(this);
        }

        // Set when a saved info lookup was under way. It then forces a zero-age playlist load
        // below.
        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            // A restored item means the lookup was interrupted by recreation. When the progress
            // dialog is restored, onPrepareDialog starts the lookup again.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved status text goes straight back into the title view, so the control bar
            // does not flash empty before the service reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags come back from the bundle. They are recomputed below when the
            // manager is idle, and also when there is no bundle.
            progressIndicatorActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        startPlaybackPending = false;

        // When the manager is idle the playlist is set up now. When it is still loading or
        // expanding, its broadcast will deliver the playlist, so only the spinner state is
        // restored.
        if (!Audio94107_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio94107_track_types, R.array.Audio94107_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to a day old may be used
                loadPlaylist(((showingTrackInfo || trackInfoPending) ? 0L : 86400000L));
            }
            else {
                // A playlist that is not expandable is built directly from the four resource
                // arrays, with the stored shuffle and repeat choices, and handed to the list at
                // once.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.id = "Audio94107/playlist_527289_550641_94107";
                pb = pb.fromResources(this,
                          R.array.Audio94107_track_files,
                          R.array.Audio94107_track_titles,
                          R.array.Audio94107_track_descriptions,
                          R.array.Audio94107_track_types);
                pb.loadMode = Playlist.LoadMode.AUTOMATIC;
                pb.playlistMode = getShuffleModePref();
                pb.repeatMode = getRepeatModePref();
                // Records which activity owns the playlist, using the class name.
                pb.ownerClassName = this.getClass().getName();
                playlist = pb.build();

                refreshTrackList();
            }
        }
        else {
            // Without a bundle there are no saved flags, so they are worked out here. With a
            // bundle the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio94107_track_types, R.array.Audio94107_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio94107_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.initAdLayout(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation at creation time, stored in lastRotation.
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colors from the toolbar theme, because no palette
        // color is known yet.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart()
    {
        // Reads the player type, binds the audio service when no bind is active, registers the
        // three broadcast receivers and refreshes the controls.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Guards against a second bind while one is still in effect. onStop clears bindRequested
        // after unbinding.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.example.player.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. The result arrives later in
            // audioServiceConnection.onServiceConnected.
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so registrations pair up one to one.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.example.player.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.example.player.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.example.player.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.example.player.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.example.player.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.example.player.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter plFilter = new IntentFilter("com.example.player.Audio94107.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.example.player.Audio94107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.example.player.Audio94107.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.example.player.Audio94107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.example.player.Audio94107.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, plFilter);
            }
        }

        // Before the service connects this only disables the seek bar, because audioService is
        // still null.
        bindPlayerControls();
    }

    @Override
    protected void onRestart()
    {
        // When the activity comes back from stopped, it picks up whatever the manager finished
        // meanwhile: an expanded playlist triggers a new expand, and a saved one is reloaded with
        // a 86400000 ms age limit.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio94107_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Stores the dialog, status and menu state under the same keys that onCreate reads back.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing.
        // Otherwise the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressIndicatorActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves an expandable playlist on the way out, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio94107_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds any requested bind, connected or not. Resetting bindRequested lets the next
        // onStart bind again.
        if (bindRequested) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these view references makes later code look the views up again. A null
        // trackTitleView also lets bindPlayerControls put the now-playing text back.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressIndicatorActive, so a spinner is not shown again at the next menu
        // creation.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        // Marks that the activity is being kept across a configuration change. onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running track-info lookup and forgets the service reference. The bind itself
        // was already released in onStop.
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the scroll position and playback cursor every time the activity pauses.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker, passing this activity and the "material"
        // argument.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int bodyTextColor)
    {
        // -1 means the swatch gave no toolbar color, and the control bar then keeps its
        // background. The body text color is still passed on, and applyThemeColors treats -1 there
        // as a request to use the theme.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Shows share as an always-visible toolbar action with its own icon, or removes it when
        // showShareAction is false.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is shown now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressIndicatorActive) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled starts false, and any item this switch leaves unhandled is passed to the
        // superclass.
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";

                // Builds the share text from the service's now-playing text plus the item's web
                // uri when the service is prepared. Otherwise it uses the playlist's current item.
                // Example: text "Song" and uri u give the listening_to text for "Song" followed by
                // " u".
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrent());
                }

                // An empty result falls back to the default station's name in the listening_to
                // text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationInfo.getStationName(this, defaultStationId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Asks the service to stop through a start intent carrying its own stop
                    // action.
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Saves the list position first, because expanding replaces the playlist and
                // refreshTrackList scrolls back to the stored index.
                saveListState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // These two cases leave handled false, so the superclass also gets the item after
                // the mode is changed.
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat choices are applied only when a playlist exists. Without one they
                // fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Find our Shuffle menu and set the checked item
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                MenuItem shuffleItem = shuffleSubMenu.findItem((getShuffleModePref() == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Find our Repeat menu and set the checked item
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatId;
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    // An unknown mode shows as off, the same as the repeat indicator does.
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Fills the info dialog from the stored fields, or starts the lookup for
        // pendingTrackInfoItem when the progress dialog appears.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            updateTrackInfoViews();
        }
        else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams get a metadata fetch unless their uri is the one stored in
                // lastErrorHtml. In that case a fallback task is posted instead of fetching again.
                if (item.type.isLiveStream()) {
                    if (isNewError(item.uri)) {
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackFetchCallback(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                    else if (handler != null) {
                        handler.post(new TrackInfoFallbackTask(this, item));
                    }
                }
                else {
                    TrackInfoCallback listener = new TrackInfoDialogCallback(this, item);
                    // Bundled asset tracks are opened through AssetManager, and their file
                    // descriptor goes to AssetInfoTask. Other tracks are looked up by uri with
                    // RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            // Bundled tracks live in the playlist's asset folder, if it has one
                            String fileName = item.uri;
                            String folder = playlist.assetFolder;
                            // Example: asset folder "audio" and uri "a.mp3" give "audio/a.mp3". A
                            // null or empty folder leaves just "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(getAssets().openFd(assetPath));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask(this, item));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Fills the track info view (dialog 2) from the trackInfo fields while it is showing.
     */
    void updateTrackInfoViews()
    {
        // Does nothing until the dialog view exists and the flag says it is showing, so calls made
        // before onCreateDialog are harmless.
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView;

            textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // A null or empty title shows the placeholder string rather than an empty heading.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                }
                else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, stream status, description) shows its
            // heading, divider and text together when the value is non-empty, and hides all three
            // with GONE otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text has been laid out.
                    // Scrolling at once could be clamped against the old content height. It only
                    // happens when there is a description.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView, because updateTrackInfoViews and
                // onSaveInstanceState look up its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both ways of closing the dialog clear showingTrackInfo, so it is
                                // not saved as open or refilled later.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                // Indeterminate progress shown while a track-info lookup runs. Cancelling it stops
                // the task.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // removeDialog throws the instance away, so the next lookup creates a
                        // fresh progress dialog. This only happens when a task was still recorded.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // requestCode is the SET_* type passed to requestPermissions. The storage grant is checked
        // in the first result, and the track comes from pendingPermissionItem.
        switch (requestCode) {
            case SET_RINGTONE_REQUEST: {
                // If request is canceled, the result array is empty
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_REQUEST: {
                // If request is canceled, the result array is empty
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_REQUEST: {
                // If request is canceled, the result array is empty
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared for every result, whether granted, denied or handled by
        // the superclass.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed the stored request goes
        // on, and setSoundWithPermission then checks storage permission. Otherwise the pending
        // state is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionItem);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTrackSelected(int trackIndex)
    {
        // Negative indexes from the adapter are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex)
    {
        // Builds the per-track menu. The group id picks the action and the item id carries the
        // track index, which is how onContextItemSelected reads them back.
        if (playlist == null) {
           return;
        }

        if (!playlist.isValidIndex(itemIndex)) {
            return;
        }

        AudioItem item = playlist.get(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 asks for track information. It is offered only when the index resolves to an
            // item.
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add a Ringtone item allowing this to be set as the device's ringtone
        if (showRingtoneMenu && hasCellularService()) {
            // hasCellularService() returns true when the device has a phone radio or its type is
            // unknown. The ringtone entry appears only then.
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }

        // Add a Notification item allowing this to be set as the device's default notification sound
        if (showNotificationMenu) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        // Add an Alarm item allowing this to be set as the device's default alarm sound
        if (showAlarmMenu) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareMenu) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set in onCreateTrackContextMenu, with the item id as the track
     * index. It also handles groups 11 to 19, which start cache, playback and cleanup actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled = true;

        int itemId = menuItem.getItemId();
        // Item id -1 carries no track index, so the item is passed to the superclass unchanged.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1: // "Set as ringtone"
                if (showRingtoneMenu) {
                    // Without write-settings access the request and index are stored and the user
                    // is asked first. Otherwise it goes straight to the storage check.
                    if (!canWriteSettings()) {
                        requestSettingsPermission(SET_RINGTONE_REQUEST, itemId);
                    }
                    else {
                        setSoundWithPermission(SET_RINGTONE_REQUEST, itemId);
                    }
                }
                break;

            case 2: // "Set as default notification sound"
                if (showNotificationMenu) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(SET_NOTIFICATION_REQUEST, itemId);
                    }
                    else {
                        setSoundWithPermission(SET_NOTIFICATION_REQUEST, itemId);
                    }
                }
                break;

            case 3: // "Set as default alarm sound"
                if (showAlarmMenu) {
                    if (!canWriteSettings()) {
                        requestSettingsPermission(SET_ALARM_REQUEST, itemId);
                    }
                    else {
                        setSoundWithPermission(SET_ALARM_REQUEST, itemId);
                    }
                }
                break;

            case 4: // Share
                if (showShareMenu) {
                    String shareText = "";
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.get(itemId);
                        if (item != null) {
                            shareText = buildNowPlayingText(item);
                            // The share item text falls back to the default station's name only
                            // when buildNowPlayingText returns an empty string.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationInfo.getStationName(this, defaultStationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6: { // "Get track information"
                if (playlist == null) {
                    break;
                }
                final AudioItem item = playlist.get(itemId);
                if (item != null) {
                    // Storing the item before showDialog matters: onPrepareDialog reads
                    // pendingTrackInfoItem to start the lookup.
                    pendingTrackInfoItem = item;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
                break;
            }

            case 11: { // Download to the cache and play
                if (playlist == null) {
                    break;
                }
                AudioItem item = playlist.get(itemId);
                // Only cacheable tracks that are not live streams are downloaded. The bound
                // service is used when available, and otherwise a DOWNLOAD start intent is sent
                // with AUTOPLAY true.
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.startDownload(item.uri, false, true);
                    }
                    else {
                        Intent downloadNowIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        downloadNowIntent.putExtra("com.example.player.extra.FROM_URI", item.uri);
                        downloadNowIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
                        startService(downloadNowIntent);
                    }
                }
                break;
            }

            case 12: { // Download to the cache only
                if (playlist == null) {
                    break;
                }
                AudioItem item = playlist.get(itemId);
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    if (cacheService != null) {
                        // Same as group 11, but with autoplay off, so the track is only stored in
                        // the cache.
                        cacheService.startDownload(item.uri, false, false);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.example.player.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            }

            case 13: { // Cancel the download
                // Cancelling needs the bound cache service. There is no intent fallback here.
                if (playlist == null || cacheService == null) {
                    break;
                }
                AudioItem item = playlist.get(itemId);
                if (item != null) {
                    cacheService.cancelDownload(item.uri);
                }
                break;
            }

            case 14: // Play
                // Groups 14 and 15 both play the chosen track.
                playTrackAt(itemId);
                break;

            case 15: // Play
                playTrackAt(itemId);
                break;

            case 16: // Pause, if this is the current track
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // index is its current track. Other tracks are ignored.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setReshuffle(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17: // Stop, if this is the current track
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setReshuffle(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18: // Rewind to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the current track this seeks to 0 and resets the cached size. On any
                    // other track only the cached size is reset, and only when the cache service
                    // is bound. The list redraws only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setReshuffle(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: { // Remove the cached file from device storage
                if (playlist == null) {
                    break;
                }
                AudioItem item = playlist.get(itemId);
                if (item != null) {
                    // Deletes the cached copy through the bound service, or through a DELETE start
                    // intent when it is not bound.
                    if (cacheService != null) {
                        cacheService.deleteItem(item.uri);
                    }
                    else {
                        Intent deleteIntent = new Intent("com.example.player.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.example.player.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            }

            default:
                handled = super.onContextItemSelected(menuItem);
                break;
        }

        return handled;
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and appending the web uri.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With no
     * title the uri alone is used. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlayingText = item.title;
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // present. "Song" with none of them stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artistText;
                        if (hasAlbum) {
                            nowPlayingText += ", " + albumText;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + yearText;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingText += albumText;
                        if (hasYear) {
                            nowPlayingText += ", " + yearText;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += yearText;
                    }
                    nowPlayingText += ")";
                }

                if (item.hasWebUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0){
                nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or at 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        Audio94107.this,
                        audioService.getClass());
                playIntent.putExtra("com.example.player.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null,
                        Audio94107.this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        Audio94107.this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, prev and next are sent to it as rewind and
            // skip actions. Otherwise only the activity's cursor moves and the list redraws to
            // show it.
            boolean isPlayingCurrent = isPlayingCurrentPlaylist();

            if (isPlayingCurrent) {
                Intent rewindIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(rewindIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            boolean isPlayingCurrent = isPlayingCurrentPlaylist();

            if (isPlayingCurrent) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The button flips between sequential and shuffle and shows a toast with the new
            // state.
            Playlist.PlaylistMode mode = getShuffleModePref();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatModePref();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
            // each step.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private boolean hasCellularService()
    {
        // True when the device has a phone radio or its type cannot be determined
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Gives the display name used in the toasts of setSoundForItem. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return typeName;
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored.
        if (message == null || message.length() <= 0) {
            return;
        }

        // One Toast is reused, so a quick second message replaces the text on screen instead of
        // queueing another toast.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * True when the service holds a playlist equal to this one. It says nothing about whether
     * audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updatePlayPauseVisibility(boolean playing) {
        // Pause shows only while playing this activity's playlist. Otherwise play shows, so one of
        // the two buttons is visible at any time.
        boolean showPause = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewError(String url)
    {
        // False for a null url and for the uri already stored in lastErrorHtml.
        return (url != null &&
                !url.equals(lastErrorHtml));
    }

    /**
     * Ends the lookup: a cancel arriving after this finds no task to cancel.
     */
    void resetTrackInfoState()
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void prepareTrackInfoDisplay()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then posts the dialog switch to the main thread: the
     * progress dialog is removed, the fields are filled and the info dialog is shown.
     */
    void showTrackInfoDialog(AudioItem item, ResolvedTrack resolvedInfo)
    {
        resetTrackInfoState();

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    // A null or empty result leaves just the item title, with no stream status.
                    if (resolvedInfo == null || resolvedInfo == ResolvedTrack.empty()) {
                        // Could not get metadata, use the item's title at least
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String nl = System.getProperty("line.separator");
                        if (resolvedInfo.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song title "Tune" give "Radio", a
                            // blank line, then "Tune", using the platform line separator.
                            trackInfoTitle = item.title + nl + nl + resolvedInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline (status 0 is offline), current and unique
                        // listeners, peak, maximum and bitrate, each from its format string.
                        trackInfoShoutcast =
                                (resolvedInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl +
                                        getString(R.string.metadata_current_listeners, resolvedInfo.currentListeners, resolvedInfo.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, resolvedInfo.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, resolvedInfo.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, resolvedInfo.bitrate);
                    }
                    // Artist, album and year are set empty so those sections are hidden. The
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resets the scroll to the top before the dialog is filled.
                    prepareTrackInfoDisplay();
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Stores the request and track, then asks the user. OK opens the system write-settings screen
     * for the app's package, with the result sent to onActivityResult. Cancel or dismiss clears
     * the pending state.
     */
    private void requestSettingsPermission(final int type, int itemIndex)
    {
        pendingPermissionRequest = type;
        pendingPermissionItem = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.example.player"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings()
    {
        boolean canWrite;
        // The runtime write-settings check exists from API 23. Below that this returns true
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    private void applyThemeColors(int themeColor)
    {
        // accentColor comes from the argument, or from the toolbar theme's text color when the
        // argument is -1. If the theme cannot be resolved the current color stays.
        if (themeColor == -1) {
            // No color passed, use the toolbar theme's color
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        }
        else {
            accentColor = themeColor;
        }
        tintColor = accentColor;

        // tintColor is a dimmed form of the accent, used for the shuffle and repeat indicators
        // when they are off.
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getDimmedTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), accentColor);
        }

        // Play, pause, prev, next, title and time views get the accent. The two indicators get the
        // dimmed tint.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    private Playlist.PlaylistMode getShuffleModePref()
    {
        // The stored name decides, defaulting to SEQUENTIAL. valueOf throws for a stored name that
        // is not a constant.
        Playlist.PlaylistMode pref = null;
        SharedPreferences prefs = getSharedPreferences("com.example.player.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            pref = Playlist.PlaylistMode.valueOf(mode);
        }

        // pref is still null only if getSharedPreferences returned null. Then the playlist's mode
        // is used, then the service's, then SEQUENTIAL.
        if (pref == null) {
            if (playlist != null) {
                pref = playlist.playlistMode;
            }
            else if (audioService != null) {
                pref = audioService.getPlaylistMode();
            }
            else {
                pref = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return pref;
    }

    private Playlist.RepeatMode getRepeatModePref()
    {
        // Same lookup as the shuffle preference: the stored REPEAT_MODE name with OFF as default,
        // then the playlist, the service and OFF as fallbacks.
        Playlist.RepeatMode pref = null;
        SharedPreferences prefs = getSharedPreferences("com.example.player.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            pref = Playlist.RepeatMode.valueOf(mode);
        }

        if (pref == null) {
            if (playlist != null) {
                pref = playlist.repeatMode;
            }
            else if (audioService != null) {
                pref = audioService.getRepeatMode();
            }
            else {
                pref = Playlist.RepeatMode.OFF;
            }
        }

        return pref;
    }

    private void setSoundWithPermission(final int type, int itemIndex)
    {
        // The pending values are stored first, so that onRequestPermissionsResult and the
        // rationale dialog know which track and type to use.
        pendingPermissionRequest = type;
        pendingPermissionItem = itemIndex;

        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation is shown first, and OK then
            // asks for storage. Otherwise storage is asked for at once with type as the request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio94107.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // With storage already granted the sound is set now and the pending state cleared. A
            // type outside the three SET_* codes does nothing.
            switch (type) {
                case SET_RINGTONE_REQUEST:
                    setSoundForItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_REQUEST:
                    setSoundForItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_REQUEST:
                    setSoundForItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and for a ringtone that the device has a phone. Each failure
     * shows a toast. A track that passes is sent to SetRingtoneService with its asset folder and
     * sound type.
     */
    private void setSoundForItem(int itemIndex, int type)
    {
        String sdCardState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(sdCardState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
        else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.get(itemIndex);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                }
                else {
                    // When hasCellularService() is false, the device reports no phone radio, and
                    // only the ringtone type is refused.
                    if (!hasCellularService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.example.player.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.example.player.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        ringtoneIntent.putExtra("com.example.player.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                }
            }
        }
    }

    private void saveListState()
    {
        if (layoutManager != null) {
            // The first fully visible row is saved, or 0 when none is. refreshTrackList scrolls
            // back to it.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEd = prefs.edit();
                if (prefsEd != null) {
                    prefsEd.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Also stores the playlist's playback state and current index. commit
                        // writes synchronously before returning.
                        prefsEd.putString("playerState", playlist.playbackState.name());
                        prefsEd.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEd.commit();
                }
            }
        }
    }

    private void showRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            // Shown now, so a pending request is no longer needed.
            progressIndicatorActive = false;
        }
        else {
            // Show it once the options menu has been created
            progressIndicatorActive = true;
        }
    }

    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressIndicatorActive = false;
    }

    private void setTrackTitle(String title)
    {
        // statusText keeps the last title, so it can be saved and restored, and compared against
        // no_track.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void bindPlayerControls()
    {
        // Looked up again on every call, because onStop drops the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only when the service holds this playlist. The progress, times
            // and updater are set only once the service is prepared.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text is written only while trackTitleView is null, which
                    // happens after onStop or playTrackAt clears it. An existing status message is
                    // kept.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Example: position 0 shows 0:00. -1 means unknown, which sets progress 0 and
                    // shows 0:00.
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalLength = audioService.getDuration();
                    if (totalLength != -1) {
                        setTotalTimeText(TimeFormatter.format(totalLength));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second updater while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Programmatic updates from the updater and
                        // broadcasts also arrive here and are ignored. The time text follows the
                        // drag even when this playlist is not the service's.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play and pause buttons follow the service's playing flag here, which is
                // reached only when it holds this playlist.
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the playlist cursor, then, when the adapter has an item at that index, gives the
     * service this playlist and starts that track. The title is cleared so bindPlayerControls
     * fetches the new one.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setReshuffle(false);
                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null,
                        Audio94107.this,
                        audioService.getClass());
                startIntent.putExtra("com.example.player.extra.TRACK_INDEX", index);
                startService(startIntent);

                trackTitleView = null;

                // When the binding was lost, the same play intent is used to bind again, and the
                // controls are refreshed once onServiceConnected runs. Otherwise they are
                // refreshed at once.
                if (!serviceConnected) {
                    bindRequested = true;
                    bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else {
                    bindPlayerControls();
                }
            }
        }
    }

    private void loadPlaylist(long maxAge)
    {
        // Asks the manager to load the saved playlist file, accepting a copy no older than maxAge
        // milliseconds. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent plLoadIntent = new Intent("com.example.player.Audio94107.PlaylistManager.action.LOAD", null, this, Audio94107_PlaylistManager.class);
        plLoadIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio94107_playlist.json");
        plLoadIntent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(plLoadIntent);
    }

    private void expandPlaylist()
    {
        // Gives the manager an empty playlist carrying the id, modes and owner, plus the resource
        // array ids to expand from. It saves to the file after expanding, and the spinner runs
        // until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        Intent expandIntent = new Intent("com.example.player.Audio94107.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio94107_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.id = "Audio94107/playlist_527289_550641_94107";
        pb.loadMode = Playlist.LoadMode.AUTOMATIC;
        pb.playlistMode = getShuffleModePref();
        pb.repeatMode = getRepeatModePref();
        pb.ownerClassName = this.getClass().getName();
        Audio94107_PlaylistManager.setCurrentPlaylist(pb.build());
        expandIntent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio94107_track_files);
        expandIntent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio94107_track_titles);
        expandIntent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio94107_track_descriptions);
        expandIntent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio94107_track_types);
        expandIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio94107_playlist.json");
        expandIntent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.example.player.Audio94107.PlaylistManager.action.SAVE", null, this, Audio94107_PlaylistManager.class);
        saveIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio94107_playlist.json");
        // The manager's current playlist must be set before the SAVE intent starts, since that is
        // the playlist it saves.
        Audio94107_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void refreshTrackList()
    {
        // The adapter is created once and then only re-pointed at the new playlist, so the list
        // keeps its listeners and layout.
        if (trackList != null) {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter == null) {
                adapter = new AudioListAdapter(Audio94107.this,
                        Audio94107.this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio94107);
                trackList.setAdapter(adapter);
            }
            else {
                adapter = (AudioListAdapter)trackList.getAdapter();
                if (adapter != null) {
                    ((AudioListAdapter) adapter).setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls to the row saved by saveListState, or to 0 when none was stored.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // A pending start plays track 0 when the service is stopped, or when it is paused on
            // another playlist. The flag is cleared either way.
            if (startPlaybackPending && playlist != null && audioService != null) {
                // Start from the first track if the service is stopped, or if it is
                // paused on a different playlist
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()) {
                    playTrackAt(0);
                }
                else if (audioService.isPaused()) {
                    if (!isCurrentPlaylist) {
                        playTrackAt(0);
                    }
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's. The service's list is
     * reshuffled only when its order differs from the activity's just-shuffled one, which skips a
     * second shuffle when both already agree. The mode is then stored and shown.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                boolean matchingOrders = false;
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        matchingOrders = true;
                    }
                }
                if (!matchingOrders) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.example.player.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat applies to the service and the activity's playlist, is shown on the indicator and
        // is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.example.player.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // Shuffle on keeps the current icon and turns it accent-colored. Off or unknown resets
            // the plain icon with the dimmed tint.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF and unknown show the plain icon dimmed. ONE_TRACK switches to the repeat-one
            // icon, and ALL_TRACKS shows the plain icon, both in the accent color.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Background pass that brings the cache service's entries in line with the playlist and the
     * player. The result is a Boolean saying whether any entry changed, which makes onPostExecute
     * redraw the list. All access goes through activity, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio94107 activity;

        @Override
        protected final void onPostExecute(final Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task never redraws, even when entries were changed before the cancel.
            if (!isCancelled() && changed) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // purgeRemovedFiles enables the file-existence check. When it is false, exists
                // stays false, so every completed entry is marked incomplete.
                boolean purgeRemovedFiles = CachePreferences.isCachingEnabled();
                boolean startQueuedDownloads = CachePreferences.shouldStartQueuedDownloads();

                if (activity.audioService != null) {
                    // If the same playlist is loaded, find the track currently playing
                    AudioItem playingItem = null;
                    // With the service on this playlist, its current item is compared with each
                    // track. Otherwise the AudioItem.empty() placeholder is used, and
                    // currentPlaylist is false, so no track takes the player's state.
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (currentPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        playingItem = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        // Checked on each track, so a cancel stops the pass early. Entries already
                        // changed stay changed.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.get(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        boolean itemIsPlaying = item.matches(playingItem);

                        if (activity.cacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            // Example: a completed entry whose file is gone (or is not checked)
                            // gets completed set to false and counts as a change.
                            if (cacheItem.completed) {
                                boolean exists = false;
                                if (purgeRemovedFiles) {
                                    if (activity.cacheService != null) {
                                        // Verify that the cached item file exists on local storage
                                        if (fromUri != null && fromUri.length() > 0) {
                                            File itemFile = new File(activity.cacheService.getPath(fromUri));
                                            if (itemFile.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                }
                                if (!exists) {
                                    activity.cacheService.setCompleted(fromUri, false);
                                    changed = true;
                                }
                            }

                            // If the track is queued, download it now if needed
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries start downloading when the preference allows it, as
                            // long as the track is cacheable and not a live stream.
                            if (startQueuedDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable()) {
                                    if (!item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                }
                            }

                            // A PLAYING or STREAMING state on a track that is not the one
                            // playing is stale, so reset it to STOPPED
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!currentPlaylist || !itemIsPlaying) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The track currently playing takes the player's state
                        if (currentPlaylist && itemIsPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the cached-file check runs. Playing states are left
                    // untouched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.get(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        if (activity.cacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            if (cacheItem.completed) {
                                boolean exists = false;
                                if (purgeRemovedFiles) {
                                    if (activity.cacheService != null) {
                                        // Verify that the cached item file exists on local storage
                                        if (fromUri != null && fromUri.length() > 0) {
                                            File itemFile = new File(activity.cacheService.getPath(fromUri));
                                            if (itemFile.exists()) {
                                                exists = true;
                                            }
                                        }
                                    }
                                }
                                if (!exists) {
                                    activity.cacheService.setCompleted(fromUri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist replaces the activity's, takes
     * the stored modes and the service's position, and is shown. A missing one starts an expand,
     * and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.example.player.Audio94107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is updated if it has no
                // playlist or holds one equal to the old one.
                boolean updateService = Audio94107.this.audioService != null &&
                        (Audio94107.this.audioService.getPlaylist() == null || Audio94107.this.audioService.getPlaylist().isSameAs(Audio94107.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.PlaylistMode shuffleMode = getShuffleModePref();
                Playlist pl = Audio94107_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    // The activity's playlist is already the new one when restorePlaylistPosition
                    // runs, so its checks compare the service's list against the new playlist.
                    Audio94107.this.playlist = pl;
                    Audio94107.this.playlist.repeatMode = repeatMode;
                    Audio94107.this.playlist.playlistMode = shuffleMode;
                    restorePlaylistPosition(Audio94107.this.playlist);
                    Audio94107.this.refreshTrackList();
                    Audio94107.this.updateShuffleIndicator(getShuffleModePref());
                    Audio94107.this.updateRepeatIndicator(getRepeatModePref());
                    // A freshly loaded playlist is saved straight away.
                    Audio94107.this.savePlaylist();
                    if (updateService) {
                        Audio94107.this.audioService.setPlaylist(Audio94107.this.playlist);
                        Audio94107.this.audioService.startPosition = 0;
                    }

                    Audio94107.this.bindPlayerControls();

                    // Restarts the blinking time when the service is paused on this playlist.
                    if (Audio94107.this.audioService != null) {
                        if (Audio94107.this.isPlayingCurrentPlaylist()) {
                            if (Audio94107.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (Audio94107.this.blinkController != null) {
                                    Audio94107.this.blinkController.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.example.player.Audio94107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy was usable, so the playlist is rebuilt from resources.
                Audio94107.this.expandPlaylist();
            }
            else if ("com.example.player.Audio94107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Audio94107.this.audioService != null &&
                        (Audio94107.this.audioService.getPlaylist() == null || Audio94107.this.audioService.getPlaylist().isSameAs(Audio94107.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.PlaylistMode shuffleMode = getShuffleModePref();
                Playlist pl = Audio94107_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    Audio94107.this.playlist = pl;
                    Audio94107.this.playlist.repeatMode = repeatMode;
                    Audio94107.this.playlist.playlistMode = shuffleMode;
                    restorePlaylistPosition(Audio94107.this.playlist);
                    Audio94107.this.refreshTrackList();
                    Audio94107.this.updateShuffleIndicator(getShuffleModePref());
                    Audio94107.this.updateRepeatIndicator(getRepeatModePref());

                    if (updateService) {
                        Audio94107.this.audioService.setPlaylist(Audio94107.this.playlist);
                        Audio94107.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to give.
                hideRefreshProgress();
            }
            else if ("com.example.player.Audio94107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.example.player.Audio94107.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a constant. Only
                    // ERROR_EXPANDING has an effect: it stops the spinner.
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);
                    switch (plStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        private void restorePlaylistPosition(Playlist pl)
        {
            // Skipped without a service or a playlist.
            if (Audio94107.this.audioService != null && pl != null) {
                // Carry the service's current track over to the new playlist
                // and hand the new playlist to the service.
                Playlist servicePlaylist = Audio94107.this.audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.sync();
                    // When the service's list does not match pl, it goes on only if the two are
                    // equal. Otherwise it returns without handing pl to the service.
                    if (!servicePlaylist.matches(Audio94107.this.playlist)) {
                        if (!servicePlaylist.isSameAs(pl)) {
                            return;
                        }
                        int position = servicePlaylist.getCurrentIndex();
                        // The service's index is trusted only if its item is the service's current
                        // item. Otherwise the current item is looked up in pl by item, then by
                        // uri. Example: not found gives -1, which fails isValidIndex and leaves
                        // pl's cursor alone.
                        if (position == -1 || !AudioItem.areSame(servicePlaylist.get(position),
                                Audio94107.this.audioService.getCurrentItem())) {
                            AudioItem servicePlaylistItem = Audio94107.this.audioService.getCurrentItem();
                            if (servicePlaylistItem != null) {
                                position = pl.indexOf(servicePlaylistItem);
                                if (position == -1) {
                                    position = pl.indexOf(servicePlaylistItem.uri);
                                }
                            }
                            else {
                                position = -1;
                            }
                        }
                        if (pl.isValidIndex(position)) {
                            pl.setCurrentIndex(position);
                        }
                    }
                    // pl takes the service's playback state, so the list rows show the right
                    // status.
                    pl.playbackState = Audio94107.this.audioService.getPlaybackState();
                }
                // The service switches to pl, starting at position 0.
                Audio94107.this.audioService.setPlaylist(pl);
                Audio94107.this.audioService.startPosition = 0;
            }
        }
    }

    /**
     * Registered in onStart for both set-ringtone results. Neither one triggers any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.example.player.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.example.player.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the service's state, position, now-playing text and error broadcasts to the
     * controls. Broadcasts are ignored unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            boolean isCurrent = isPlayingCurrentPlaylist();

            if (isCurrent) {
                if ("com.example.player.broadcast.STATE_CHANGED".equals(action)) {
                    final String playbackState = intent.getStringExtra("com.example.player.extra.STATE");
                    // The STATE extra must name a PlaybackState constant. valueOf throws when it
                    // does not, including when it is missing.
                    switch (AudioService.PlaybackState.valueOf(playbackState)) {
                        // Preparing shows pause, stops the blink with the time visible, and resets
                        // the bar and time to zero for the new track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            bindPlayerControls();
                            updatePlayPauseVisibility(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows play and starts the blinking of the time text.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;

                        // Stopped resets the bar and time, shows play and stops the blink. It
                        // blanks the title unless the title shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // Any state change redraws the list, so rows can show their new status.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.example.player.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.example.player.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.example.player.extra.NOW_PLAYING_TEXT");
                    String trackText;
                    // Empty text shows no_track. The text is shown when the service is missing or
                    // not stopped, or when the title is empty or shows no_track. Example: a
                    // stopped service with title "Song" gives a blank title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        trackText = getString(R.string.no_track);
                    }
                    else if (audioService == null || audioService.getPlaybackState() != AudioService.PlaybackState.Stopped ||
                            (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        trackText = nowPlayingText;
                    }
                    else {
                        trackText = "";
                    }
                    setTrackTitle(trackText);
                }
                else if ("com.example.player.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.example.player.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title. It then stays in statusText for
                    // saving.
                    String message = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Its onReceive takes no action on any broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
