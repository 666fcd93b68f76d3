/*
 * Runs a screen that lists the tracks of one playlist and controls a bound AudioService through
 * play, pause, previous, next, a seek bar and the shuffle and repeat indicators. Most commands are
 * sent to the service as start-service intents, and its broadcasts keep the title, times, buttons
 * and list rows up to date. The playlist is either built straight from resource arrays or obtained
 * from Audio94106_PlaylistManager, which loads or expands it and answers by broadcast; either way
 * it lands in the shared playlist field and is handed to the service. onStart must bind the
 * service and register the receivers before any broadcast can be handled, and onStop undoes both.
 * Setting a track as ringtone, notification or alarm sound passes through a write-settings check,
 * then a storage-permission check, before SetRingtoneService is started. The track info lookup
 * shows progress dialog 3, runs a task from onPrepareDialog, then fills fields and shows dialog 2.
 */
package com.ixsanor.tahaajmal;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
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

import com.ixsanor.tahaajmal.AudioListAdapter.OnTrackMenuListener;
import com.ixsanor.tahaajmal.AudioListAdapter.OnTrackSelectListener;
import com.ixsanor.tahaajmal.AudioService.PlaybackState;
import com.ixsanor.tahaajmal.CacheItem.CacheState;
import com.ixsanor.tahaajmal.Playlist.AdvanceReason;
import com.ixsanor.tahaajmal.Playlist.LoadMode;
import com.ixsanor.tahaajmal.Playlist.PlaylistBuilder;
import com.ixsanor.tahaajmal.Playlist.PlaylistMode;
import com.ixsanor.tahaajmal.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and its own track select and track menu listener;
 * refreshPlaylistView passes this for both adapter callbacks, so row taps arrive in
 * onTrackSelected and long presses in onCreateTrackContextMenu.
 */
public class Audio94106 extends AndromoActivity implements android.view.View.OnClickListener, OnTrackSelectListener, OnTrackMenuListener {
	private static boolean isFirstRun = true;
	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	protected RecyclerView trackRecycler;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; almost every command
	 * path null-checks it, because clicks can arrive before the connection completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheStore cacheTask;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	private boolean cacheServiceBound;
	/**
	 * Set true when the system retains a non-configuration instance and reset in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * When true, the next service connection or playlist refresh starts track 0; onCreate resets
	 * it to false on every creation.
	 */
	private boolean pendingStartPlayback;
	/**
	 * These flags gate both the context menu entries offered and the handlers in
	 * onContextItemSelected, so turning one off removes the entry and ignores a stale selection.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Set when the track arrays need the playlist manager; it decides between loading or expanding
	 * and building locally, and whether onStop and onRestart touch the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Records a progress request made before the refresh menu item existed; onCreateOptionsMenu
	 * shows the spinner once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; it survives rotation through the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Mirrors the last title passed to setTrackTitle, even when no title view exists, so it can be
	 * saved and compared against the no_track string.
	 */
	private String statusText;
	/**
	 * -1 means not yet resolved; onCreate fills it from StationInfo.
	 */
	int sourceId = -1;
	/**
	 * -1 means no request is pending; 1, 2 and 3 stand for ringtone, notification and alarm, and
	 * the same number is used as the permission request code.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Track position that the pending sound request applies to, or -1; it is read back in
	 * onRequestPermissionsResult after the system dialog closes.
	 */
	private int pendingTrackIndex = -1;
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused by showToast so that a new message replaces the one still on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * audioServiceBinding marks that bindService was called and stays true until onStop unbinds;
	 * audioServiceBound is true only while the connection is live.
	 */
	private boolean audioServiceBinding = false;
	private boolean audioServiceBound = false;
	/**
	 * Visibility the next blink tick will apply; it flips on each tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Rotation captured once in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Track info dialog state; onSaveInstanceState writes every one of these and onCreate reads
	 * them back, so the dialog content survives a restart.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched; non-null means a lookup is in progress and forces a fresh
	 * playlist load after restart.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of a live stream whose info fetch should not be retried; a lookup for that same uri
	 * posts the fallback task instead of fetching again.
	 */
	volatile String lastBadHtml;
	/**
	 * Both colors start as the same translucent white and are replaced by applyThemeColors;
	 * inactiveColor tints indicators for modes that are off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Non-null only while the menu keeps its refresh action; the progress spinner is installed as
	 * its action view.
	 */
	private MenuItem refreshMenuItem;
	private int toolbarSwatchColor;

	/**
	 * Connection for AudioService; after binding it reconciles the activity's playlist with the
	 * one the service already holds.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries the service in serviceRef, so the cast only holds for binders of
			// that type.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;
			bindSeekBar();
			// A paused service resumes the blinking time label, as the Paused broadcast would,
			// because that broadcast may have arrived while unbound.
			if (audioService.getPlaybackState() == PlaybackState.Paused) {
				startTimeBlink();
			}

			// Three cases: the service holds an equivalent non-empty playlist, so its instance is
			// adopted; it holds none or an empty one, so ours is given to it; it holds a different
			// one, so nothing is replaced.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Adopting the service's instance makes the activity and the service share
						// one current index and playback state, and the adapter is switched to
						// that same instance.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setReshuffle(false);
						AudioListAdapter adapter = (AudioListAdapter) trackRecycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service gets our playlist with start position 0 and without reshuffling.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setReshuffle(false);
				}

				if (pendingStartPlayback) {
					// Track 0 is started only now, because playTrackAt does nothing without a
					// bound service.
					playTrackAt(0);
					pendingStartPlayback = false;
				}
			}

			// Indicators follow the stored preferences, not the service's own mode.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Once bound, the cache service is asked for the cache stored in this screen's own
			// data file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.requestCache("Audio94106_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Dropping the cache store forces the next connection to provide a new one.
			cacheTask = null;
		}
	};

	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the current time label between visible and invisible; nothing happens
			// while the label is not yet looked up.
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

	/**
	 * Polls the service position once a second and reschedules itself only while the service is
	 * playing; once playback stops the chain ends until bindSeekBar posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 means the service has none, so the label shows "0:00"
					// instead of a formatted time.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}

		}
	};

	/**
	 * Reads the repeat mode from the shared "AudioActivity" preferences, defaulting to OFF when
	 * nothing is stored; the playlist, service and OFF fallbacks are used only when the
	 * preferences object is null. A stored name that is not a RepeatMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private RepeatMode loadRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.example.player.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(value);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL; valueOf throws
	 * on a stored name that is not a PlaylistMode constant.
	 */
	private PlaylistMode loadShuffleMode() {
		PlaylistMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences("com.example.player.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
			shuffleMode = PlaylistMode.valueOf(value);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.playlistMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getPlaylistMode();
				} else {
					shuffleMode = PlaylistMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	/**
	 * Gives newPlaylist to the service, carrying over which track is current and the playback
	 * state when the service already holds an equivalent list. The comparison at the start uses
	 * the playlist field; callers pass that same field.
	 */
	private void applyPlaylistToService(Playlist newPlaylist) {
		if (audioService != null) {
			if (newPlaylist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.sync();
					// When the service list no longer matches but isSameAs newPlaylist, the
					// current index is recomputed; when it is not the same at all, the method
					// returns and the service keeps its own list.
					if (!servicePlaylist.matches(playlist)) {
						if (!servicePlaylist.isSameAs(newPlaylist)) {
							return;
						} else {
							int currentIndex = servicePlaylist.getCurrentIndex();
							// The service's index is trusted only when it points at the item the
							// service is playing; otherwise that item is looked up in newPlaylist,
							// first as an item, then by uri. Example: service index 2 but its
							// current item sits at 4 in the new list, so 4 is used.
							if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.get(currentIndex), audioService.getCurrentItem())) {
								AudioItem currentItem = audioService.getCurrentItem();
								if (currentItem != null) {
									currentIndex = newPlaylist.indexOf(currentItem);
									if (currentIndex == -1) {
										currentIndex = newPlaylist.indexOf(currentItem.uri);
									}
								} else {
									currentIndex = -1;
								}
							}

							// An index of -1 or out of range leaves newPlaylist's own current
							// index untouched.
							if (newPlaylist.isValidIndex(currentIndex)) {
								newPlaylist.setCurrentIndex(currentIndex);
							}
						}
					}

					// Copying the state keeps the rows showing playing or paused after the list
					// object is replaced.
					newPlaylist.playbackState = audioService.getPlaybackState();
				}

				audioService.setPlaylist(newPlaylist);
				audioService.startPosition = 0;
			}
		}
	}

	/**
	 * Re-finds the seek bar each time, since onStop clears it, and enables it only while the
	 * service is playing our playlist. Duration becomes the bar maximum and the current position
	 * its progress, and the once-a-second updater is posted when playback is running.
	 */
	private void bindSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// trackTitleView is null after playTrackAt or onStop, which is when the title
					// must be rewritten from the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormatter.format(total));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// An unprepared service has no duration, so only the progress is reset.
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromTouch) {
						// Only user drags seek; programmatic setProgress calls from the updater
						// pass fromTouch false and must not seek. The playlist is checked again
						// because it may have changed since the listener was installed.
						if (fromTouch && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				// The pause button shows only while the service is playing this playlist.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// With another playlist, or none, in the service, the bar is shown but cannot be
				// dragged.
				seekBar.setEnabled(false);
			}

		}
	}

	/**
	 * Remembers the request and asks the user to grant WRITE_SETTINGS. The positive button opens
	 * the system screen with request code 50, and onActivityResult then continues with the
	 * storage check. The negative button, any other button or a cancel drops the pending
	 * request.
	 */
	private void ensureSettingsPermission(final int type, final int trackIndex) {
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.example.player"));
						startActivityForResult(intent, 50);
						break;
					}
					default: {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void ensureStoragePermission(final int type, final int trackIndex) {
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						// The pending type doubles as the request code, so
						// onRequestPermissionsResult can tell which sound to set.
						ActivityCompat.requestPermissions(Audio94106.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
						break;
					}
					default: {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		// The request is recorded first so the rationale dialog and the system prompt can both
		// finish it later from the fields.
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		// Without the storage permission, a rationale dialog is shown when the system asks for
		// one, otherwise the system prompt appears at once with the type as request code.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Permission already held: type 1 sets a ringtone, 2 a notification sound, 3 an alarm;
			// any other type does nothing.
			switch (type) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Handled on the spot, so nothing stays pending.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}

	}

	/**
	 * Asks the playlist manager to expand the resource track lists into a full playlist and save
	 * it to the JSON file afterwards. A builder-made playlist with this screen's id, modes and
	 * owner is stored as the manager's current playlist before the service starts. The spinner
	 * shown here is hidden on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.example.player.Audio94106.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio94106_PlaylistManager.class);

		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.id = "Audio94106/playlist_527289_550641_94106";
		builder.loadMode = LoadMode.AUTOMATIC;
		builder.playlistMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio94106_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio94106_track_files);
		expandIntent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio94106_track_titles);
		expandIntent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio94106_track_descriptions);
		expandIntent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio94106_track_types);
		expandIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio94106_playlist.json");
		expandIntent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showProgressIndicator();
	}

	/**
	 * Asks the manager to load the saved JSON playlist; the answer comes back as PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist. A max age of 0 is passed to
	 * force a fresh expansion after a restart with track info pending.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.example.player.Audio94106.PlaylistManager.action.LOAD", null, this, Audio94106_PlaylistManager.class);
		loadIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio94106_playlist.json");
		loadIntent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * The playlist is passed through the manager's static current-playlist slot, not through the
	 * intent, so it must be set before the service is started.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.example.player.Audio94106.PlaylistManager.action.SAVE", null, Audio94106.this, Audio94106_PlaylistManager.class);
		saveIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio94106_playlist.json");
		Audio94106_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stores the first fully visible row, the playback state and the current index in this
	 * activity's private preferences. With no fully visible row, 0 is stored; commit writes
	 * synchronously before the screen goes away.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and later swaps in the new playlist, then scrolls back to
	 * the row saved by savePlaylistState.
	 */
	private void refreshPlaylistView() {
		if (trackRecycler != null) {
			if (trackRecycler.getAdapter() == null) {
				trackRecycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio94106));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) trackRecycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending start plays track 0 only when the service is stopped, or paused on another
			// playlist; the flag is cleared either way so it fires at most once.
			if (pendingStartPlayback && (playlist != null) && (audioService != null)) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrackAt(0);
				}

				pendingStartPlayback = false;
			}
		}
	}

	/**
	 * A null uri counts as not different, so a null live-stream uri never starts a metadata fetch.
	 */
	private boolean isDifferentHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound and its path for this non-empty url names an
	 * existing file.
	 */
	private boolean isCacheFilePresent(String url) {
		return (cacheService != null) && (url != null) && (url.length() > 0) && new File(cacheService.getPath(url)).exists();
	}

	/**
	 * True only when the service is bound and its playlist isSameAs ours; most UI paths use this
	 * to decide between commanding the service and moving the local cursor.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Marks index as current, hands the playlist to the service and starts the play action with
	 * TRACK_INDEX. Without an adapter item at that index or without a service, only the index
	 * changes.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) trackRecycler.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setReshuffle(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.example.player.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes bindSeekBar write the new title from the
			// service.
			trackTitleView = null;
			// The play intent also serves for bindService when not yet bound; once connected,
			// onServiceConnected calls bindSeekBar itself.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				bindSeekBar();
			}
		}
	}

	/**
	 * Before Android M apps could write system settings without asking, so the check passes there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * A color of -1 means no swatch: the toolbar theme's text color is used when that theme
	 * resolves, otherwise the previous activeColor stays. inactiveColor is a dimmed form of
	 * activeColor, or equal to it when the theme does not resolve.
	 */
	private void applyThemeColors(int toolbarSwatchColor) {
		int toolbarThemeRes;
		if (toolbarSwatchColor == -1) {
			toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeRes));
			}
		} else {
			activeColor = toolbarSwatchColor;
		}

		inactiveColor = activeColor;

		toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			inactiveColor = ThemeUtils.getDimmedTextColor(ThemeUtils.createThemedContext(this, toolbarThemeRes), activeColor);
		}

		ImageView imgBtn = (ImageView) findViewById(R.id.play);
		if (imgBtn != null) {
			imgBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imgBtn = (ImageView) findViewById(R.id.pause);
		if (imgBtn != null) {
			imgBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imgBtn = (ImageView) findViewById(R.id.prev);
		if (imgBtn != null) {
			imgBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imgBtn = (ImageView) findViewById(R.id.next);
		if (imgBtn != null) {
			imgBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Both indicators get the inactive tint here; updateShuffleIndicator and
		// updateRepeatIndicator switch them to active for modes that are on.
		imgBtn = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imgBtn != null) {
			imgBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imgBtn = (ImageView) findViewById(R.id.indicator_repeat);
		if (imgBtn != null) {
			imgBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

	}

	/**
	 * Maps a RingtoneManager type to its display string for messages; any other value throws, and
	 * setAsSound only passes the three handled constants.
	 */
	private String getSoundTypeName(int type) {
		String str;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				str = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				str = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				str = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return str;
	}

	/**
	 * A device reporting PHONE_TYPE_NONE has no calls, so it cannot ring; when the
	 * TelephonyManager is unavailable, cellular service is assumed.
	 */
	private boolean hasCellularService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean hasCellular;
		if (tm != null) {
			hasCellular = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			hasCellular = true;
		}

		return hasCellular;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, trackIndex is valid,
	 * the track is not a live stream and, for ringtones only, the device has cellular service. If
	 * all pass, SetRingtoneService gets the item, asset folder and type; each failed check shows
	 * its own long toast instead.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.get(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasCellularService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.example.player.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.example.player.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
							intent.putExtra("com.example.player.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily and kept; onStop does not clear this one.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}

	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stopping the blink can leave the label hidden, so it is forced visible; without the view
	 * nothing is stopped.
	 */
	private void stopTimeBlink() {
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator and persists
	 * it so loadRepeatMode returns it. Menu actions pass a null message and so show no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.example.player.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}

	}

	/**
	 * Applies the shuffle mode to the local and service playlists, shuffling each only when
	 * switching on shuffle. The service list is reshuffled only when hasSameOrder says it differs
	 * from ours, so two lists that share an order keep it.
	 */
	private void setShuffleMode(PlaylistMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.playlistMode = shuffleMode;
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = shuffleMode;
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getSharedPreferences("com.example.player.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}

	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}

	}

	/**
	 * statusText is stored even when no title view exists, so the title can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}

	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// The same listener handles OK and Cancel and tells them apart by the button code;
		// dismissing by back or outside tap goes to the cancel listener.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Empty or null text is ignored; otherwise the shared Toast gets the new text and is shown
	 * again.
	 */
	private void showToast(CharSequence text) {
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}

		}
	}

	/**
	 * Builds the share text for a track. With a title, non-empty artist, album and year follow in
	 * parentheses, separated by commas, and a web uri is appended after a space: title "Song",
	 * artist "A", year "1999" gives "Song (A, 1999)". Without a title the uri, or "", is used
	 * alone. The result is always wrapped in the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem audio) {
		StringBuilder sb;
		String title = (audio != null) ? audio.title : null;
		if ((title == null) || (title.length() <= 0)) {
			String url = (audio != null) ? audio.uri : null;
			if ((url != null) && (url.length() > 0)) {
				title = audio.uri;
			} else {
				title = "";
			}

			sb = new StringBuilder(title);
		} else {
			String artist = audio.artist;
			String album = audio.album;
			String year = audio.year;
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);
			if (hasArtist || hasAlbum || hasYear) {
				title = title + " (";
				if (hasArtist) {
					title = title + artist;
					if (hasAlbum) {
						title = title + ", " + album;
					}

					if (hasYear) {
						title = title + ", " + year;
					}
				} else {
					if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else {
						if (hasYear) {
							title = title + year;
						}
					}
				}

				title = title + ")";
			}

			sb = new StringBuilder(title);
			if (audio.hasWebUri()) {
				if (title.length() > 0) {
					sb.append(" ");
				}

				sb.append(audio.uri);
			}

		}

		return getString(R.string.listening_to, sb.toString());
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Playing another playlist still shows the play button, since pressing it hands our
		// playlist to the service.
		boolean pause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (pause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}

		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (pause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}

		}
	}

	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imgView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imgView != null) {
			// OFF and unknown modes use the plain repeat icon with the inactive tint; ONE_TRACK
			// switches to the repeat-one icon, and ONE_TRACK and ALL_TRACKS both end with the
			// active tint.
			switch (repeatMode) {
				case OFF: {
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}

		}
	}

	private void updateShuffleIndicator(PlaylistMode shuffleMode) {
		ImageButton imgView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imgView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				// SHUFFLE keeps whatever drawable is set and only applies the active tint.
				case SHUFFLE: {
					imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}

		}
	}

	/**
	 * Background pass that brings cache entries in line with the files on disk and with what the
	 * service is playing. The activity field must be set before execute, since doInBackground
	 * reads the playlist and both services through it. The Boolean result says whether any entry
	 * changed; onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio94106 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// Both cache preferences are read once per run, so changing them mid-run has no
				// effect until the next run.
				boolean keepCache = CachePreferences.isCachingEnabled();
				boolean prefetchCache = CachePreferences.shouldStartQueuedDownloads();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For another playlist the current item is AudioItem.empty(), so no row counts
					// as the playing track.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					updated = false;
					// The loop checks isCancelled on each item so a cancelled run stops early.
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.get(i);
						if (item != null) {
							String url = item.uri;
							boolean isSameTrack = item.matches(currentItem);
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// An entry marked completed is reset when caching is off or its
								// file no longer exists.
								if (cacheItem.completed && !(keepCache && activity.isCacheFilePresent(url))) {
									activity.cacheService.setCompleted(url, false);
									updated = true;
								}

								CacheState state = cacheItem.state;
								// With prefetching on, queued cacheable non-live items start
								// downloading; otherwise an entry still marked playing or
								// streaming that is not the track now playing in this list is
								// marked stopped.
								if (prefetchCache && (state == CacheState.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.startDownload(item.uri, false, false);
									}
								} else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) && (!isCurrentPlaylist || !isSameTrack)) {
									activity.cacheService.setStatus(url, CacheState.STOPPED);
									updated = true;
								}
							}

							// The playing track's entry mirrors the service: streaming or playing
							// while it plays, paused while paused; a stopped service leaves it
							// unchanged.
							if (isCurrentPlaylist && isSameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheState.STREAMING);
										updated = true;
									} else {
										activity.cacheService.setStatus(url, CacheState.PLAYING);
										updated = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// Without a bound service only the completed flag is checked, since play
					// states cannot be known.
					int size = activity.playlist.size();
					updated = false;
					for (int i = 0; (i < size) && !isCancelled(); i++) {
						AudioItem item = activity.playlist.get(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).completed && !(keepCache && activity.isCacheFilePresent(url))) {
								activity.cacheService.setCompleted(url, false);
								updated = true;
							}
						}
					}
				}
			} else {
				updated = false;
			}

			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object obj) {
			Boolean updated = (Boolean) obj;
			// The adapter is redrawn only after a run that changed something and was not
			// cancelled.
			if (!isCancelled() && updated && (activity.trackRecycler != null)) {
				RecyclerView.Adapter trackAdapter = activity.trackRecycler.getAdapter();
				if (trackAdapter != null) {
					trackAdapter.notifyDataSetChanged();
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies service broadcasts to the controls, but only while the service is playing this
	 * screen's playlist; broadcasts about another playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.example.player.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.example.player.extra.STATE");
					// The state extra is parsed with valueOf, so it must name a PlaybackState
					// constant.
					switch (PlaybackState.valueOf(state)) {
						// Preparing shows the new title and the pause button early and resets the
						// time to "0:00" before the track has a position.
						case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);
							stopTimeBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTime("0:00");
							break;
						}
						case Stopped: {
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopTimeBlink();
							// Stopping clears the title unless it already shows the no_track text.
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						case Playing: {
							// Playing re-runs bindSeekBar, which sets the new duration and
							// restarts the progress updater.
							bindSeekBar();
							updatePlayPauseButtons(true);
							stopTimeBlink();
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
							startTimeBlink();
							break;
						}
						default: {
							break;
						}
					}

					// Every state change redraws the rows so the playing mark moves.
					RecyclerView.Adapter adapter = trackRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.example.player.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing position extra is read as 0.
						int seekPos = intent.getIntExtra("com.example.player.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
				} else if ("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.example.player.extra.NOW_PLAYING_TEXT");
					// An empty text becomes the no_track string; a non-empty one is blanked while
					// the service is stopped, unless the title already shows no_track.
					if ((text != null) && (text.length() != 0)) {
						if ((audioService != null) && (audioService.getPlaybackState() == PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}

					setTrackTitle(text);
				} else if (!"com.example.player.broadcast.TRACK_CHANGED".equals(action)) {
					if ("com.example.player.broadcast.ERROR".equals(action)) {
						String errorMessage = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
						if (errorMessage != null) {
							setTrackTitle(errorMessage);
						}
					}
				}
			}

		}
	}

	/**
	 * Handles the playlist manager's answers: a loaded or expanded playlist replaces ours, a
	 * missing saved playlist starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.example.player.Audio94106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service holds no
				// playlist or one equivalent to the old one.
				boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = loadRepeatMode();
				PlaylistMode playlistMode = loadShuffleMode();
				// The manager hands the result through its static slot; the stored shuffle and
				// repeat modes override whatever it saved.
				Playlist newPlaylist = Audio94106_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					applyPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// The loaded playlist is saved straight back through the manager.
					savePlaylist();
					if (isCurrentPlaylist) {
						// This direct setPlaylist also covers the case where
						// applyPlaylistToService returned early because the service list no longer
						// matched.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					bindSeekBar();
					// A paused service restarts the blink, as after connecting.
					if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == PlaybackState.Paused)) {
						startTimeBlink();
					}
				}
			} else if ("com.example.player.Audio94106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist exists, so it is expanded from resources.
				expandPlaylist();
			} else {
				// Same as the loaded branch, without saving, since expandPlaylist already asked
				// the manager to save after expanding.
				if ("com.example.player.Audio94106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
					RepeatMode repeatMode = loadRepeatMode();
					PlaylistMode playlistMode = loadShuffleMode();
					Playlist newPlaylist = Audio94106_PlaylistManager.getCurrentPlaylist();
					if (newPlaylist != null) {
						playlist = newPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.playlistMode = playlistMode;
						applyPlaylistToService(playlist);
						refreshPlaylistView();
						updateShuffleIndicator(loadShuffleMode());
						updateRepeatIndicator(loadRepeatMode());
						if (isCurrentPlaylist) {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
						}
					}

					hideProgressIndicator();
				} else if (!"com.example.player.Audio94106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
						&& "com.example.player.Audio94106.PlaylistManager.broadcast.ERROR".equals(action)) {
					String enumText = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
					if (enumText != null) {
						PlaylistStatus status = PlaylistStatus.valueOf(enumText);
						switch (status) {
							case ERROR_EXPANDING: {
								hideProgressIndicator();
								break;
							}
							default: {
								break;
							}
						}

					}
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.example.player.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.example.player.SetRingtoneService.ERROR".equals(action);
			}

		}
	}

	@Override
	public final void onTrackSelected(int position) {
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	/**
	 * Builds the long-press menu for one row. Each entry's group id names the action and its item
	 * id is the row position, which onContextItemSelected reads back. An invalid position yields
	 * an empty menu, and the ringtone entry is offered only on devices with cellular service.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.get(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasCellularService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The parent check is run with the "material" value.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings screen opened by
	 * ensureSettingsPermission. With the permission granted and a request still pending, the flow
	 * continues with the storage check; otherwise the request is dropped. super is always called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
					ensureStoragePermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Control bar clicks. Play hands our playlist to the service and plays the playlist's current
	 * index, or 0 without a playlist. Previous and next command the service only while it plays
	 * our playlist; otherwise they just move the local cursor and redraw the rows. Shuffle toggles
	 * the stored mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// getCurrentIndex can be -1 when no track is current; the index is passed on
					// as it is.
					intent.putExtra("com.example.player.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
					startService(intent);
				}

			} else {
				if (id == R.id.pause) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}

				} else {
					if (id == R.id.stop) {
						if (audioService != null) {
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}

					} else {
						if (id == R.id.prev) {
							if (isPlayingCurrentPlaylist()) {
								Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
								startService(intent);
							} else {
								if (playlist != null) {
									playlist.previous();
									RecyclerView.Adapter adapter = trackRecycler.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}

								} else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}

						} else {
							if (id == R.id.next) {
								if (isPlayingCurrentPlaylist()) {
									Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
									startService(intent);
								} else {
									if (playlist != null) {
										playlist.next(AdvanceReason.MANUAL);
										RecyclerView.Adapter adapter = trackRecycler.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}

									} else {
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}

							} else {
								if (id == R.id.indicator_shuffle) {
									// Any stored mode other than SEQUENTIAL counts as on, so the
									// click turns shuffle off.
									if (loadShuffleMode() == PlaylistMode.SEQUENTIAL) {
										setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									} else {
										setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}

								} else {
									if (id == R.id.indicator_repeat) {
										RepeatMode repeatMode = loadRepeatMode();
										switch (repeatMode) {
											case OFF: {
												setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
												break;
											}
											case ONE_TRACK: {
												setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
												break;
											}
											case ALL_TRACKS: {
												setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
												break;
											}
											default: {
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Runs a context menu action. The group id picks the action and the item id is the row
	 * position set by onCreateTrackContextMenu; item id -1 and unknown groups go to super. Every
	 * handled group returns true, even when its checks stop it from doing anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed;
		int contextId = item.getItemId();
		if (contextId != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				// Sound types need write-settings access first and storage permission second; the
				// type number 1, 2 or 3 travels through both steps.
				case 1: {
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(1, contextId);
						} else {
							ensureSettingsPermission(1, contextId);
						}
					}
					break;
				}
				case 2: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, contextId);
						} else {
							ensureSettingsPermission(2, contextId);
						}
					}
					break;
				}
				case 3: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, contextId);
						} else {
							ensureSettingsPermission(3, contextId);
						}
					}
					break;
				}
				case 4: {
					if (shareMenuEnabled) {
						Intent intent;
						if (playlist != null) {
							// playlist.get is called with the position unchecked, unlike
							// onCreateTrackContextMenu, which validated it when building the menu.
							AudioItem audioItem = playlist.get(contextId);
							if (audioItem != null) {
								String message = buildNowPlayingText(audioItem);
								// Falls back to a message naming the station for sourceId when the
								// built text is empty.
								if (message.length() == 0) {
									message = getString(R.string.listening_to, StationInfo.getStationName(this, sourceId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}

						if (intent != null) {
							startActivity(intent);
						}

					}
					break;
				}
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.get(contextId);
						if (audioItem != null) {
							// The item is stored before showing progress dialog 3 because
							// onPrepareDialog reads it to start the lookup.
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				// Groups 11 and 12 both download a cacheable non-live track, with and without
				// autoplay; through the bound cache service when available, otherwise by starting
				// it with a DOWNLOAD intent.
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.get(contextId);
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true);
							} else {
								Intent serviceIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.get(contextId);
						if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, false);
							} else {
								Intent serviceIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.example.player.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;
				}
				case 13: {
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.get(contextId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14: {
					playTrackAt(contextId);
					break;
				}
				case 15: {
					playTrackAt(contextId);
					break;
				}
				case 16: {
					// Pause and stop act only when the row is the current track of the list the
					// service is playing; otherwise nothing is sent.
					if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextId)) {
						audioService.startPosition = 0;
						audioService.setReshuffle(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case 17: {
					if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextId)) {
						audioService.startPosition = 0;
						audioService.setReshuffle(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				case 18: {
					if ((audioService != null) && (playlist != null)) {
						boolean cacheListUpdated;
						// Restarting the current track seeks to 0; for any track the cache size is
						// reset to 0 when the cache service is bound, and the rows are redrawn
						// only if something changed.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextId)) {
							audioService.startPosition = 0;
							audioService.setReshuffle(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setSize(playlist.getUri(contextId), 0);
							}
							cacheListUpdated = true;
						} else if (cacheService != null) {
							cacheService.setSize(playlist.getUri(contextId), 0);
							cacheListUpdated = true;
						} else {
							cacheListUpdated = false;
						}

						if (cacheListUpdated) {
							RecyclerView.Adapter adapter = trackRecycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}

						}

					}
					break;
				}
				// Deletes the cached file, through the bound service or with a DELETE intent.
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.get(contextId);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							} else {
								Intent serviceIntent = new Intent("com.example.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
			consumed = true;
		} else {
			consumed = super.onContextItemSelected(item);
		}

		return consumed;
	}

	/**
	 * Builds the screen: inflates the control bar, wires the buttons, sets up the list, restores
	 * the saved dialog and status fields, then chooses how the playlist is obtained. If the
	 * manager is busy, its broadcast will deliver the list; if the track arrays are expandable,
	 * the saved playlist is loaded; otherwise the playlist is built directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean restartProgress;
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio94106_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			// If inflation yields nothing the stub is hidden so it takes no space.
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		trackRecycler = (RecyclerView) findViewById(R.id.recycler);
		trackRecycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackRecycler.setLayoutManager(layoutManager);
		// sourceId is resolved to the default station only once; the share fallbacks use it.
		if (sourceId == -1) {
			sourceId = StationInfo.getDefaultStationId(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup pending or the dialog open at save time forces a fresh playlist load below.
			if (pendingTrackInfoItem != null) {
				restartProgress = true;
			} else {
				restartProgress = showingTrackInfo;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// These three flags are restored only here; on a fresh start they are recomputed
			// below.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restartProgress = false;
		}

		pendingStartPlayback = false;
		if (!Audio94106_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio94106_track_types, R.array.Audio94106_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age 0 forces a fresh load; otherwise a saved playlist up to 86400000 ms, one
				// day, old is accepted.
				long maxAgeMilliseconds = showingTrackInfo || restartProgress ? 0L : 86400000L;
				loadPlaylistWithMaxAge(maxAgeMilliseconds);
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.id = "Audio94106/playlist_527289_550641_94106";
				// Non-expandable track lists are built synchronously, so the list is shown at once
				// without the manager.
				PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio94106_track_files, R.array.Audio94106_track_titles, R.array.Audio94106_track_descriptions, R.array.Audio94106_track_types);
				trackBuilder.loadMode = LoadMode.AUTOMATIC;
				trackBuilder.playlistMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already loading or expanding: its broadcast will deliver the
			// playlist, so only the flags are set, and only for a fresh start, since restored
			// values were read above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio94106_track_types, R.array.Audio94106_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio94106_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}

		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.initAdLayout(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no swatch yet; onToolbarSwatchReady calls this again once one is available.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows the track info view and clears showingTrackInfo however it closes. Dialog 3
	 * is the indeterminate progress shown while info is fetched; cancelling it cancels the task
	 * and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				ProgressDialog progDialog = new ProgressDialog(this);
				dialog = progDialog;
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);

				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							// The removal happens only when a task was running; removeDialog makes
							// the next showDialog(3) build a new dialog.
							removeDialog(3);
						}

					}

				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Keeps the share action always visible when enabled and keeps the refresh action only when
	 * needRefreshAction is set. A spinner requested before the menu existed is shown now that
	 * refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showProgressIndicator();
			}

		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Options menu actions. Share prefers the service's now-playing text, unless it is the
	 * no_track string, plus a web uri; otherwise the current playlist track; and as a last resort
	 * the station name. Shuffle items report unhandled, so super also sees them; repeat items are
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.share: {
				String message = "";
				if ((audioService != null) && audioService.isPrepared()) {
					String trackName = audioService.getNowPlayingText();
					if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, trackName);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.hasWebUri()) {
						if (message.length() > 0) {
							message = message + " ";
						}

						message = message + audioItem.uri;
					}

				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						message = buildNowPlayingText(playlist.getCurrent());
					}

				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, StationInfo.getStationName(this, sourceId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved first so the list returns to it when the expanded
				// playlist arrives.
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(PlaylistMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll row, state and current index every time the screen leaves the
		// foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 is refilled from the fields. For dialog 3, a lookup task starts for
	 * pendingTrackInfoItem: live streams fetch stream metadata, unless their uri equals
	 * lastBadHtml, in which case the fallback is posted. Asset tracks are read through a file
	 * descriptor, other tracks remotely. A missing item or unopenable asset posts the error task.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			refreshTrackInfoFields();
		} else if (dialogId == 3) {
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentHtml(item.uri)) {
						MetadataFetchTask infoTask = new MetadataFetchTask(new Audio94106_TrackFetchCallback(this, item));
						trackInfoTask = infoTask;
						infoTask.execute(item.uri);
					} else if (handler != null) {
						handler.post(new Audio94106_TrackInfoFallbackTask(this, item));
					}

				} else {
					final TrackInfoCallback callback = new Audio94106_TrackInfoDialogCallback(this, item);

					if (item.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(callback);
						trackInfoTask = infoTask;
						try {
							String url = item.uri;
							// An asset folder is prefixed: folder "audio" and uri "a.mp3" open
							// "audio/a.mp3"; a null or empty folder opens the uri as given.
							if ((playlist.assetFolder != null) && !"".equals(playlist.assetFolder)) {
								url = playlist.assetFolder + "/" + url;
							}

							infoTask.execute(getAssets().openFd(url));
						} catch (IOException e) {
							// The lookup ends here, so the task and item are cleared before the
							// error task is posted.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio94106_TrackInfoErrorTask(this));
							}
						}
					} else {
						RemoteInfoTask infoTask = new RemoteInfoTask(callback);
						trackInfoTask = infoTask;
						infoTask.execute(item.uri);
					}

				}

			} else if (handler != null) {
				handler.post(new Audio94106_TrackInfoErrorTask(this));
			}
		}
	}

	/**
	 * Fills the track info view (dialog 2) from the trackInfo fields while it is showing.
	 */
	void refreshTrackInfoFields() {
		// Does nothing unless the dialog is marked showing and its view exists. Each optional
		// field, together with its heading and line, is shown only when non-empty and set to GONE
		// otherwise; an empty title shows the track_has_no_title string instead.
		if (showingTrackInfo && (trackInfoView != null)) {
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
					titleText.setText(trackInfoTitle);
				} else {
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}

			View artistLabelLeft = trackInfoView.findViewById(R.id.artist_heading);
			View artistLabelRight = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			boolean hasArtist = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
			if (hasArtist) {
				if (artistLabelLeft != null) {
					artistLabelLeft.setVisibility(View.VISIBLE);
				}

				if (artistLabelRight != null) {
					artistLabelRight.setVisibility(View.VISIBLE);
				}

				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistLabelLeft != null) {
					artistLabelLeft.setVisibility(View.GONE);
				}

				if (artistLabelRight != null) {
					artistLabelRight.setVisibility(View.GONE);
				}

				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}

			}

			View albumLabelLeft = trackInfoView.findViewById(R.id.album_heading);
			View albumLabelRight = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			boolean hasAlbum = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
			if (hasAlbum) {
				if (albumLabelLeft != null) {
					albumLabelLeft.setVisibility(View.VISIBLE);
				}

				if (albumLabelRight != null) {
					albumLabelRight.setVisibility(View.VISIBLE);
				}

				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumLabelLeft != null) {
					albumLabelLeft.setVisibility(View.GONE);
				}

				if (albumLabelRight != null) {
					albumLabelRight.setVisibility(View.GONE);
				}

				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}

			}

			View yearLabelLeft = trackInfoView.findViewById(R.id.year_heading);
			View yearLabelRight = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			boolean hasYear = (trackInfoYear != null) && (trackInfoYear.length() > 0);
			if (hasYear) {
				if (yearLabelLeft != null) {
					yearLabelLeft.setVisibility(View.VISIBLE);
				}

				if (yearLabelRight != null) {
					yearLabelRight.setVisibility(View.VISIBLE);
				}

				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearLabelLeft != null) {
					yearLabelLeft.setVisibility(View.GONE);
				}

				if (yearLabelRight != null) {
					yearLabelRight.setVisibility(View.GONE);
				}

				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}

			}

			View shoutcastLabelLeft = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLabelRight = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			boolean hasShoutcast = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
			if (hasShoutcast) {
				if (shoutcastLabelLeft != null) {
					shoutcastLabelLeft.setVisibility(View.VISIBLE);
				}

				if (shoutcastLabelRight != null) {
					shoutcastLabelRight.setVisibility(View.VISIBLE);
				}

				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastLabelLeft != null) {
					shoutcastLabelLeft.setVisibility(View.GONE);
				}

				if (shoutcastLabelRight != null) {
					shoutcastLabelRight.setVisibility(View.GONE);
				}

				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}

			}

			View descrLabelLeft = trackInfoView.findViewById(R.id.description_heading);
			View descrLabelRight = trackInfoView.findViewById(R.id.description_line);
			TextView descrText = (TextView) trackInfoView.findViewById(R.id.description_text);
			boolean hasDescription = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
			if (hasDescription) {
				if (descrLabelLeft != null) {
					descrLabelLeft.setVisibility(View.VISIBLE);
				}

				if (descrLabelRight != null) {
					descrLabelRight.setVisibility(View.VISIBLE);
				}

				if (descrText != null) {
					descrText.setText(trackInfoDescription);
					descrText.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after layout, when the description's height
					// is known; earlier it would be clamped.
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						scroll.post(new Runnable() {
							@Override
							public final void run() {
								scroll.scrollTo(0, trackInfoScrollY);
							}
						});
					}

				}
			} else {
				if (descrLabelLeft != null) {
					descrLabelLeft.setVisibility(View.GONE);
				}

				if (descrLabelRight != null) {
					descrLabelRight.setVisibility(View.GONE);
				}

				if (descrText != null) {
					descrText.setVisibility(View.GONE);
				}

			}

		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens; an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem checkedShuffleMenuItem = shuffleMenu.findItem(loadShuffleMode() == PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedShuffleMenuItem != null) {
					checkedShuffleMenuItem.setChecked(true);
				}

			}

		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode repeatMode = loadRepeatMode();
				int checkedRepeatModeId;
				switch (repeatMode) {
					case OFF: {
						checkedRepeatModeId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						checkedRepeatModeId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						checkedRepeatModeId = R.id.repeat_mode_all;
						break;
					}
					default: {
						checkedRepeatModeId = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem checkedRepeatMenuItem = repeatMenu.findItem(checkedRepeatModeId);
				if (checkedRepeatMenuItem != null) {
					checkedRepeatMenuItem.setChecked(true);
				}

			}

		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 come from ensureStoragePermission; a grant sets the matching sound for
	 * pendingTrackIndex. The pending request is cleared afterwards in every case, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable lists, an EXPANDED status re-expands and a SAVED status reloads a playlist up
	 * to one day old; other statuses trigger nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus expansionStatus = Audio94106_PlaylistManager.getStatus(this);
			if (expansionStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (expansionStatus == PlaylistStatus.SAVED) {
				long maxAgeMilliseconds = 86400000L;
				loadPlaylistWithMaxAge(maxAgeMilliseconds);
			}
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back; the scroll offset is taken from the live dialog view
	 * only while it is showing, otherwise the last stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the service unless already bound or binding, with the START action and player type 0,
	 * then registers the three receivers. Each receiver field is null after onStop, so each is
	 * registered once per start. bindSeekBar runs last so an already bound service shows its
	 * position at once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.example.player.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.player.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.player.broadcast.STATE_CHANGED");
			filter.addAction("com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.player.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.player.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.player.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}

		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.player.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.player.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.player.Audio94106.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.player.Audio94106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.player.Audio94106.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.player.Audio94106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.player.Audio94106.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}

		}
		bindSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds and unregisters. audioServiceBinding, not audioServiceBound, decides the
	 * unbind, because it stays true after a disconnect while the binding still exists.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio94106_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the next bindSeekBar and setTrackTitle look the views up again and rewrite
		// them.
		trackTitleView = null;
		seekBar = null;
		hideProgressIndicator();
	}

	/**
	 * A primary swatch other than -1 colors the control bar; the accent swatch, or -1 for the
	 * theme color, becomes the active tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int primarySwatchColor, int accentSwatchColor) {
		if (primarySwatchColor != -1) {
			toolbarSwatchColor = primarySwatchColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarSwatchColor);
			}

		}
		applyThemeColors(accentSwatchColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Removes the spinner if the menu item exists and drops any deferred request, so a later
	 * onCreateOptionsMenu does not show it again.
	 */
	void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Without the refresh item the request is deferred through startProgressWhenReady until
	 * onCreateOptionsMenu runs.
	 */
	private void showProgressIndicator() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}

	}

	/**
	 * Ends the lookup: the task and pending item are dropped and the info view scrolls to the top.
	 */
	void resetTrackInfoState() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Task references are cleared at once; the dialog work is posted to the handler.
	 * ResolvedTrack.empty() is compared by reference. A song title is added after two line breaks,
	 * for example "Radio X", blank line, "Song". Artist, album and year are always cleared for
	 * this dialog.
	 */
	void showTrackInfo(final AudioItem audioItem, final ResolvedTrack streamStats) {
		resetTrackInfoState();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					if ((streamStats != null) && (streamStats != ResolvedTrack.empty())) {
						String newLine = System.getProperty("line.separator");
						if (streamStats.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newLine + newLine + streamStats.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// The stream summary holds five lines: online or offline from a non-zero
						// status, current and unique listeners, peak listeners, maximum listeners
						// and bitrate.
						trackInfoShoutcast = "" +
								(streamStats.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
								getString(R.string.metadata_current_listeners, streamStats.currentListeners, streamStats.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, streamStats.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, streamStats.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, streamStats.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					// Set before showDialog(2) because refreshTrackInfoFields, called from
					// onPrepareDialog, fills the view only while this flag is true.
					showingTrackInfo = true;
					showDialog(2);
				}

			});
		}

	}
}
