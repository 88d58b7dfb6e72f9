/*
 * Shows one playlist of audio tracks in a list, with player controls that drive a bound
 * AudioService and a bound AudioCacheService that tracks downloaded files. At creation the
 * playlist is either built from four string-array resources or requested from the
 * Audio270510_PlaylistManager service as a saved JSON file. The manager's broadcasts reach
 * PlaylistManagerReceiver, which installs the result, reconciles it with the service's playlist
 * and refreshes the list. Buttons, menus and context items send action intents to the services,
 * and AudioServiceReceiver turns service broadcasts back into seek bar, title and button updates.
 * Setting a ringtone chains a write-settings check, a storage-permission request and
 * SetRingtoneService, with pendingRequestCode and pendingTrackIndex carrying the choice across
 * those asynchronous steps.
 */
package com.lanvirel.roosterringtones.sounds;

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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import java.util.ArrayList;

/**
 * The activity listens for its own player buttons and for the adapter's row-selection and
 * context-menu callbacks. Service bindings and broadcast receivers are made in onStart and
 * released in onStop, so service-dependent fields may be null outside that window.
 */
public class Audio270510 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.ContextMenuListener {
    private static boolean showTrackInfoEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The trackInfo fields hold what dialog 2 displays. onPrepareDialog reads them, and
     * onSaveInstanceState and onCreate carry them across recreation so an open info dialog comes
     * back with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while progress dialog 3 is up. It is saved under
     * "GettingTrackInfo", and a non-null value at creation counts as restoring track info. It is
     * cleared once results arrive or the load is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Holds whichever metadata task is running (Shoutcast, asset or media), so the progress
     * dialog's cancel listener and onDestroy can cancel it.
     */
    TrackLoadTask loadTask;
    /**
     * Uri of the last live stream whose info lookup returned null. isNewHtml uses it to skip
     * another network fetch for that same uri. It is persisted under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound becomes true in onServiceConnected, and serviceBinding becomes true as soon as
     * bindService is called. onStop clears both, so onStart and playTrackAt avoid a second bind
     * while one is pending or live.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean cacheBound;
    private CacheRefreshTask cacheTask;
    private boolean retainingConfig;
    /**
     * Refresh item from the options menu, or null before the menu exists or when the refresh
     * action is removed. showRefreshAction sets progressWhenReady instead when the item is
     * missing, and onCreateOptionsMenu then applies the deferred expansion.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when a saved playlist
     * exists, because only then can the list be re-expanded.
     */
    private boolean needRefreshAction;
    /**
     * True when a saved playlist file exists. It gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;
    private Playlist playlist;
    private CacheListener cacheListener;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The two fields hold the sound type code (1 ringtone, 2 notification, 3 alarm) and the track
     * position awaiting a permission. -1 means nothing is pending, and every decline or completion
     * path resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * Builds the share text for a track and wraps it in the listening_to string. When there is a
     * title, any non-empty artist, album and year go in parentheses, joined by commas and skipping
     * empty ones. The uri is appended after a space when hasUri() is true. For example, title
     * "Dawn", artist "Ann", no album, year "1999" and a uri "a.mp3" give "Dawn (Ann, 1999) a.mp3".
     * A null track yields the template with an empty argument.
     */
    private String formatTrackLabel(AudioItem track) {
        String trackLabel = "";

        if (track != null) {
            trackLabel = track.title;
            // A missing or empty title falls back to the bare uri, with no metadata and no
            // separator, or to an empty label when the uri is also empty.
            if ((trackLabel == null) || (trackLabel.length() <= 0)) {
                if ((track.uri == null) || (track.uri.length() <= 0)) {
                    trackLabel = "";
                } else {
                    trackLabel = track.uri;
                }
            } else {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Album follows artist after ", " and year comes last. When only album and year
                // exist, the result is "(album, year)" with no leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    trackLabel += " (";
                    if (hasArtist) {
                        trackLabel += artist;
                        if (hasAlbum) {
                            trackLabel += ", " + album;
                        }
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackLabel += album;
                        if (hasYear) {
                            trackLabel += ", " + year;
                        }
                    } else if (hasYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }
                if (track.hasUri()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += track.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Maps a RingtoneManager type constant to its localized label for toast messages. Any value
     * other than RINGTONE, NOTIFICATION or ALARM throws IllegalArgumentException; the callers in
     * this class pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Second step of setting a sound: makes sure external-storage write permission is held.
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. When permission is
     * missing, the code doubles as the permission request code, so onRequestPermissionsResult can
     * tell which sound type to set. When permission is already held, setRingtone runs at once.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Kept in a field because the rationale dialog's OK button reads it later to issue the
        // request.
        pendingRequestCode = requestCode;
        // onRequestPermissionsResult passes it as setRingtone's first argument.
        pendingTrackIndex = trackIndex;
        // ActivityCompat reports true for the rationale only after an earlier refusal. The user
        // then sees the explanation dialog before the system prompt; otherwise the prompt is shown
        // directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Cancel and any other button drop the pending choice. OK leaves
                                // it in place, because onRequestPermissionsResult still needs
                                // pendingTrackIndex and clears both fields afterwards.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio270510.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already granted, so the request code is translated straight into the
            // RingtoneManager type. An unknown code does nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // This path finishes synchronously, so the pending fields are reset here rather than
            // in a later callback.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Final step: validates the track and hands it to SetRingtoneService with the track, the
     * playlist folder and the sound type as extras. Each failed check shows a long toast instead:
     * no external storage, no playlist, an invalid index, a live source, or a ringtone request on
     * a device without telephony. The service's outcome comes back as RINGTONE_SET or ERROR
     * broadcasts registered in onStart.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Only MEDIA_MOUNTED passes, so read-only storage is refused here.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track;
                // An out-of-range index yields a null track, which leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getTrack(trackIndex);
                } else {
                    track = null;
                }
                if (track != null) {
                    // Live sources are refused, with the message naming the chosen sound type.
                    if (track.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The extra keys are full string literals, so SetRingtoneService must read
                        // exactly the same keys.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.lanvirel.roosterringtones.sounds.SetRingtoneService.AUDIO_ITEM", track);
                        ringtoneIntent.putExtra("com.lanvirel.roosterringtones.sounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.lanvirel.roosterringtones.sounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load "Audio270510_playlist.json" and passes
     * maxAgeMillis as MAX_AGE_MILLISECS. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.action.LOAD",
                null, this, Audio270510_PlaylistManager.class);
        loadIntent.putExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.FILENAME", "Audio270510_playlist.json");
        loadIntent.putExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Completes a track-info load. It clears loadTask and pendingTrack at once, so a state save no
     * longer records the fetch as pending. The dialog work is posted to the activity's handler so
     * it runs on the thread that created the activity. There the progress dialog is removed, the
     * trackInfo fields are filled, showingTrackInfo is set and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastInfo) {
        this.loadTask = null;
        this.pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // A ShoutcastInfo that is the same reference as ShoutcastInfo.empty() is
                    // handled like null: only the track title and description are shown.
                    if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
                        String newLine = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // The stream's current song is appended under the track title,
                            // separated by two line separators.
                            trackInfoTitle = track.title + newLine + newLine + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // A non-zero online field reads as online. Listener counts, peak, maximum
                        // and bitrate follow, one per line.
                        trackInfoShoutcast = (shoutcastInfo.online != 0) ?
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
                        trackInfoShoutcast += newLine + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. For example, with lastBadHtml
     * "u1", uri "u1" gives false and "u2" gives true, so only "u2" triggers a network fetch.
     */
    private boolean isNewHtml(String uri) {
        boolean res = false;

        if (uri != null) {
            res = !uri.equals(this.lastBadHtml);
        }
        return res;
    }

    /**
     * True when the cache service is bound, the uri is non-empty and a file exists at the cache
     * path the service reports for it. CacheRefreshTask calls this from its background thread.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Also stores the text in statusText, so it is saved under "StatusText" and restored in
     * onCreate. The view is looked up lazily. playTrackAt and onStop null trackTitleView, and
     * because updateSeekBar sets the title only when that view is null, nulling it makes the next
     * updateSeekBar pull the service's track title.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Both time setters look up their view once and then reuse it; a missing view makes them do
     * nothing.
     */
    private void setCurrentTimeText(String newTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }

    private void setTotalTimeText(String newTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newTime);
        }
    }

    /**
     * Sets progress to 0 and the elapsed time to "0:00". The max and total time are left for the
     * next updateSeekBar.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Before Android 6.0 (API 23) settings writes need no runtime grant, so this reports true.
     * From 6.0 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean res = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            res = Settings.System.canWrite(this);
        }
        return res;
    }

    /**
     * True only when the service is bound and its playlist isSameAs this activity's playlist.
     * Service broadcasts, the seek bar and prev/next routing all depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean res = false;
        if ((audioService != null) && (playlist != null)) {
            res = playlist.isSameAs(audioService.getPlaylist());
        }
        return res;
    }

    /**
     * Makes position current in the local playlist and, when the service is bound and the
     * adapter's playlist has a track there, plays it. The service receives this playlist with
     * startIndex 0 and auto-play off before the play action carries the index. Without a service,
     * only the local current index moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            Playlist currentPlaylist = adapter.playlist;
            if (currentPlaylist != null) {
                track = currentPlaylist.getTrack(position);
            }
        }
        if ((track != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent =
                    new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
            playIntent.putExtra("com.lanvirel.roosterringtones.sounds.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Nulling the title view makes the next updateSeekBar refresh the title from the
            // service.
            trackTitleView = null;
            // If the binding was dropped, the play intent is reused to rebind, and
            // onServiceConnected then refreshes the seek bar. Otherwise the seek bar is refreshed
            // at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager service. An empty expander
     * with this playlist's id, automatic update mode, the saved shuffle and repeat modes and this
     * class name becomes the manager's current playlist. The EXPAND intent then passes the
     * resource ids of the files, titles, descriptions and types arrays, and asks for a save
     * afterwards. The refresh progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio270510_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio270510/playlist_753725_667721_270510";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The shell is installed before startService, so the manager has it when it handles the
        // EXPAND action.
        Audio270510_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270510_track_files);
        expandIntent.putExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270510_track_titles);
        expandIntent.putExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270510_track_descriptions);
        expandIntent.putExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270510_track_types);
        expandIntent.putExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.FILENAME", "Audio270510_playlist.json");
        expandIntent.putExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Publishes the current playlist to the manager, then asks it to write the playlist to the
     * same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.action.SAVE",
                null, this, Audio270510_PlaylistManager.class);
        saveIntent.putExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.FILENAME", "Audio270510_playlist.json");
        Audio270510_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, or gives the
     * existing adapter the new playlist. It then scrolls to the "listIndex" position that
     * saveListPosition stored in this activity's private preferences; the default is 0.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a different playlist.
            if (refreshPending && (playlist != null) && (audioService != null)) {
                boolean refreshSame = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && !refreshSame))) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Copies the service's playing position and state into a freshly loaded playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already had a playlist, the new one inherits its current track and
        // player state. Matching runs only if the service's playlist is not equal to this
        // activity's old playlist; a service playlist that is not the same as the new one makes
        // the method return without touching the service. A null service playlist skips matching,
        // and the new playlist is simply handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item being
                    // played. Otherwise that item is searched in the new playlist, first by equals
                    // and then by a case-insensitive uri match. For example, an item now at
                    // position 2 instead of 4 yields index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.isSameTrack(servicePlaylist.getTrack(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.tracks != null) {
                                int size = newPlaylist.tracks.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.tracks.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if ((newPlaylist.tracks != null) && (uri != null)) {
                                    int size = newPlaylist.tracks.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.tracks.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A match that is still -1, or out of range, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's player state so the list shows the right playing or paused
                // markers.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reads the repeat mode from the shared "…AudioActivity" preferences under "REPEAT_MODE",
     * defaulting to OFF; setRepeatMode writes that key. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.lanvirel.roosterringtones.sounds.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern for shuffle, using key "PLAYLIST_MODE" with SEQUENTIAL as the default.
     * setShuffleMode writes the key, and this value seeds new expanders and loaded playlists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.lanvirel.roosterringtones.sounds.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getTrack(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhone()) {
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio270510_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // This same class list is searched in onCreate to find parentIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Position of this activity in activity_000_classes, found in onCreate. It is used for the
     * fallback share text and stays -1 when the class is not listed.
     */
    int parentIndex = -1;
    private int toolbarSwatch;
    private View trackInfoView;
    private String statusText;
    private TextView trackTitleView;
    private Toast toastMessage = null;
    /**
     * The initial colors hold until applyThemeColors replaces them. The shuffle and repeat
     * indicators read these fields, so they reflect the latest theme pass.
     */
    private int toolbarColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * The menu switches all start true. populateContextMenu, onContextItemSelected and
     * onCreateOptionsMenu check them before offering or acting on an entry.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Picks the primary and secondary tint colors and applies them to the player controls. A color
     * of -1 takes the primary color from the toolbar_theme style; any other value is used
     * directly. The secondary color comes from the same style, or equals the primary when no style
     * resolves. The transport buttons and time labels get the primary tint, and the shuffle and
     * repeat indicators get the secondary one.
     */
    private void applyThemeColors(final int color) {
        // If the style resolves to 0 while color is -1, toolbarColor keeps its previous value.
        if (color == -1) {
            int theme = ThemeUtils.resolveThemeStyle(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getStyledContext(this, theme));
            }
        } else {
            toolbarColor = color;
        }
        secondaryColor = toolbarColor;
        int theme = ThemeUtils.resolveThemeStyle(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getStyledContext(this, theme), toolbarColor);
        }
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarColor);
        }
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(toolbarColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int swatch, final int statusColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(statusColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent =
                            new Intent(audioService.getPlayAction(),
                                    null, this, audioService.getClass());
                    playIntent.putExtra("com.lanvirel.roosterringtones.sounds.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.lanvirel.roosterringtones.sounds.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (view.getId() == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent =
                            new Intent(audioService.getPreviousAction(),
                                    null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.goPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent =
                            new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean res;
        int position = item.getItemId();
        if (position != -1) {
            AudioItem trackItem;
            Intent trackIntent;
            switch (item.getGroupId()) {
                case 1: // ringtone
                    // Sound groups 1–3 first need the write-settings permission, then the storage
                    // permission. Both requests store the group number and position so the chain
                    // can resume after the system screens.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: // share
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            // Shares the formatted track label as plain text; an empty label falls
                            // back to the activity's name found through parentIndex.
                            trackItem = playlist.getTrack(position);
                            if (trackItem != null) {
                                String trackTitle = formatTrackLabel(trackItem);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, ActivityNames.getName(this, parentIndex));
                                }
                                trackIntent = new Intent(Intent.ACTION_SEND);
                                trackIntent.setType("text/plain");
                                trackIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                trackIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            trackIntent = null;
                        }
                        if (trackIntent != null) {
                            startActivity(trackIntent);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        trackItem = playlist.getTrack(position);
                        if (trackItem != null) {
                            // Showing dialog 3 is what starts the metadata load, because
                            // onPrepareDialog launches the task for pendingTrack.
                            pendingTrack = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // download and play
                    if (playlist != null) {
                        trackItem = playlist.getTrack(position);
                        // Downloads need a downloadable, non-live track. A bound cache service is
                        // called directly; otherwise a DOWNLOAD intent starts the service,
                        // carrying the auto-play flag (true here, false in the plain download
                        // case).
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true);
                            } else {
                                trackIntent = new Intent("com.lanvirel.roosterringtones.sounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                trackIntent.putExtra("com.lanvirel.roosterringtones.sounds.extra.FROM_URI", trackItem.uri);
                                trackIntent.putExtra("com.lanvirel.roosterringtones.sounds.extra.AUTOPLAY", true);
                                startService(trackIntent);
                            }
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        trackItem = playlist.getTrack(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, false);
                            } else {
                                trackIntent = new Intent("com.lanvirel.roosterringtones.sounds.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                trackIntent.putExtra("com.lanvirel.roosterringtones.sounds.extra.FROM_URI", trackItem.uri);
                                trackIntent.putExtra("com.lanvirel.roosterringtones.sounds.extra.AUTOPLAY", false);
                                startService(trackIntent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    if (playlist != null && cacheService != null) {
                        trackItem = playlist.getTrack(position);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            // The cancel request goes to FileDownloader only while the cache
                            // reports the uri as DOWNLOADING.
                            if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = cacheService.cache.getStatus(uri);
                                if (status == CacheItem.Status.DOWNLOADING) {
                                    trackIntent = new Intent("com.lanvirel.roosterringtones.sounds.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    trackIntent.putExtra("com.lanvirel.roosterringtones.sounds.extra.FROM_URI", uri);
                                    cacheService.startService(trackIntent);
                                }
                            }
                        }
                    }
                    break;
                case 14: // play
                case 15:
                    playTrackAt(position);
                    break;
                case 16: // pause
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18: // restart
                    if (audioService != null && playlist != null) {
                        boolean restartThis;
                        // A restart seeks the current track to 0 and queues its uri in the cache.
                        // For other rows the uri is only queued, which needs a bound cache. The
                        // list is redrawn whenever something was queued.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.queue(playlist.getUri(position), 0);
                            }
                            restartThis = true;
                        } else if (cacheService != null) {
                            cacheService.queue(playlist.getUri(position), 0);
                            restartThis = true;
                        } else {
                            restartThis = false;
                        }
                        if (restartThis) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete
                    if (playlist != null) {
                        trackItem = playlist.getTrack(position);
                        if (trackItem != null) {
                            // Deletes through the bound cache service, or starts it with a DELETE
                            // intent when it is not bound.
                            if (cacheService != null) {
                                cacheService.delete(trackItem.uri);
                            } else {
                                trackIntent = new Intent("com.lanvirel.roosterringtones.sounds.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                trackIntent.putExtra("com.lanvirel.roosterringtones.sounds.extra.FROM_URI", trackItem.uri);
                                startService(trackIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            res = true;
        } else {
            res = super.onContextItemSelected(item);
        }
        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up the controls, the list and the initial playlist. Without a saved playlist, the
        // list is built synchronously from resources; with one, loading is left to the playlist
        // manager and finishes in PlaylistManagerReceiver. If the manager is already loading or
        // expanding, no new request is made and its broadcast will deliver the playlist.
        setToolbarTitle(R.string.Audio270510_activity_title);
        // View.NO_ID lets the inflated controls keep the id from their own layout. That id is what
        // applyThemeColors and onToolbarSwatchReady look up.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need the click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevImageButton = findViewById(R.id.prev);
        if (prevImageButton != null) {
            prevImageButton.setOnClickListener(this);
        }
        ImageButton nextImageButton = findViewById(R.id.next);
        if (nextImageButton != null) {
            nextImageButton.setOnClickListener(this);
        }
        ImageButton playModeImageButton = findViewById(R.id.indicator_shuffle);
        if (playModeImageButton != null) {
            playModeImageButton.setOnClickListener(this);
        }
        ImageButton repeatModeImageButton = findViewById(R.id.indicator_repeat);
        if (repeatModeImageButton != null) {
            repeatModeImageButton.setOnClickListener(this);
        }
        // Fixed size tells the RecyclerView that content changes do not resize it, so updates skip
        // a full relayout.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this activity's position in activity_000_classes by matching package name + "." +
        // entry against the class name. For example, entry "Audio270510" matches
        // "com.lanvirel.roosterringtones.sounds.Audio270510". It stays -1 when absent and feeds
        // the share fallback text.
        if (parentIndex == -1) {
            // find the index of this activity among the parent's classes
            String[] activityClasses = getResources()
                    .getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String match = getPackageName() + ".";
            int index = -1;
            int len = activityClasses.length;
            for (int i = 0; i < len; ++i) {
                if (className.equals(match + activityClasses[i])) {
                    index = i;
                    break;
                }
            }
            parentIndex = index;
        }
        // Marks a recreation that had track info open or still loading. In that case the saved
        // playlist is loaded with a max age of 0 instead of one day.
        boolean restoringTrackInfo;
        // These keys must match those written in onSaveInstanceState, including the spelling
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (pendingTrack != null) || showingTrackInfo;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // A pending refresh never carries over into a new instance.
        refreshPending = false;
        if (!Audio270510_PlaylistManager.isLoadingOrExpanding(this)) {
            // A saved playlist file makes the list expandable and keeps the refresh action in the
            // menu.
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A one-day max age. While track info is showing or being restored, 0 is passed
                // instead.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Without a saved file, the playlist is built here from the four resource arrays,
                // with the saved shuffle and repeat modes, and shown immediately.
                Resources resources;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] typeStrings;
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio270510/playlist_753725_667721_270510";
                expander.initialState = Playlist.PlaylistExpander.ExpanderState.DEFAULT;
                resources = getResources();
                files = resources.getStringArray(R.array.Audio270510_track_files);
                titles = resources.getStringArray(R.array.Audio270510_track_titles);
                descriptions = resources.getStringArray(R.array.Audio270510_track_descriptions);
                typeStrings = resources.getStringArray(R.array.Audio270510_track_types);
                expander.setTracks(files, titles, descriptions, typeStrings);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are derived here, because no saved state supplies them; a
            // restored state keeps its own values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is under way, the refresh progress is shown (deferred until the menu
            // exists).
            if (Audio270510_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys control the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAds(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the primary color from the theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // TRACK_INFO_DIALOG_ID
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // INDETERMINATE_PROGRESS_DIALOG_ID
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running metadata task and drops the
                // pending track. With no task set, it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingTrack = null;
                            removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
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
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                res = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                res = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    res = true;
                    break;
                }
                res = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    res = true;
                    break;
                }
                res = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    res = true;
                    break;
                }
                res = false;
                break;
            case R.id.share: {
                String trackText = "";
                // While the service has a track, the share text is the listening_to phrase for its
                // title (skipped when the title is empty or equals no_track), followed by the
                // item's uri. For example, title "Dawn" and uri "u" give the phrase for "Dawn", a
                // space, then "u". Otherwise the playlist's current track is formatted.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasUri()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackText = formatTrackLabel(playlist.getCurrentTrack());
                }
                // With nothing to share, the text names the activity through parentIndex.
                String shareText = (trackText.length() == 0)
                        ? getString(R.string.listening_to, ActivityNames.getName(this, parentIndex)) : trackText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                res = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                res = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                res = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                res = true;
                break;
            default:
                res = false;
                break;
        }
        return res || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * A missing TelephonyManager counts as a phone; PHONE_TYPE_NONE counts as not a phone, and the
     * ringtone option is then hidden and refused.
     */
    private boolean isPhone() {
        boolean res = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            res = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return res;
    }

    /**
     * One Toast instance is reused, so quickly repeated mode toggles replace the visible text
     * instead of queueing several toasts.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toastMessage == null) {
                toastMessage = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toastMessage != null) {
                toastMessage.setText(text);
                toastMessage.show();
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((this.showingTrackInfo) &&
                    (trackInfoView != null)) {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if ((this.trackInfoTitle != null) &&
                            (this.trackInfoTitle.length() > 0)) {
                        titleTextView.setText(this.trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if ((this.trackInfoArtist != null) &&
                        (this.trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) &&
                        (this.trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) &&
                        (this.trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) &&
                        (this.trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) &&
                        (this.trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // otherwise the saved offset could exceed the content height and be
                            // clamped.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // INDETERMINATE_PROGRESS_DIALOG_ID
            final AudioItem trackItem = this.pendingTrack;
            // With no pending track (for example a progress dialog restored after the track was
            // cleared), the dialog is just removed.
            if (trackItem != null) {
                if (trackItem.source.isLive()) {
                    if (isNewHtml(trackItem.uri)) {
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.ShoutcastInfoListener() {
                            @Override
                            public void onShoutcastInfoLoaded(ShoutcastInfo info) {
                                // A null result records the uri as bad, so the next request for it
                                // skips the network and shows the basic info.
                                if (info == null) {
                                    lastBadHtml = trackItem.uri;
                                }
                                showTrackInfo(trackItem, info);
                            }
                        });
                        loadTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    TrackLoadTask.TrackInfoListener listener = new TrackLoadTask.TrackInfoListener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String album,
                                                      final String artist, final String year) {
                            // The listener may run off the main thread, so it clears the shared
                            // fields and posts the dialog work to the handler.
                            loadTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        // An empty extracted title falls back to the playlist
                                        // title. Album, artist and year are used as returned, and
                                        // empty ones are hidden by the dialog.
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : trackItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        loadTask = assetTask;
                        try {
                            String uri = trackItem.uri;
                            String folder = playlist.folder;
                            // Assets sit under the playlist folder when one is set. For example,
                            // folder "tones" and uri "a.mp3" open "tones/a.mp3"; a null or empty
                            // folder opens "a.mp3".
                            String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            this.pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        MediaMetadataTask mediaTask = new MediaMetadataTask(listener);
                        loadTask = mediaTask;
                        mediaTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem modeItem = shuffleSubmenu.findItem(
                        (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeItemId;
                switch (repeatMode) {
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = repeatSubmenu.findItem(modeItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio270510_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Looks the seek bar up again on each call because onStop nulls it. The bar is enabled only
     * when the service plays this playlist. The max is set to the service's duration, a position
     * of -1 shows as 0 and "0:00", and a playing track starts the progressUpdater loop one second
     * later. The change listener is attached on each call and seeks only for user drags.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int currentDuration = audioService.getDuration();
                    if (currentDuration != -1) {
                        setTotalTimeText(TimeFormat.format(currentDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        // The fromUser check keeps the programmatic setProgress calls from the
                        // updater and broadcasts from being sent back to the service as seeks.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service is playing this
     * playlist, so another playlist playing still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean buttonsShowPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (buttonsShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (buttonsShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getStreamType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent =
                    new Intent("com.lanvirel.roosterringtones.sounds.audio.action.START", null,
                            this, AudioService.class);
            audioIntent.putExtra("com.lanvirel.roosterringtones.sounds.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // onStop always unbinds this connection, so each start binds it afresh.
        Intent cacheIntent = new Intent("com.lanvirel.roosterringtones.sounds.AudioCache.action.START", null,
                this, AudioCacheService.class);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvirel.roosterringtones.sounds.broadcast.STATE_CHANGED");
            filter.addAction("com.lanvirel.roosterringtones.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanvirel.roosterringtones.sounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanvirel.roosterringtones.sounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanvirel.roosterringtones.sounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvirel.roosterringtones.sounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanvirel.roosterringtones.sounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio270510_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // onStart always binds the cache, so its binding is released here, connected or pending.
        unbindService(cacheConnection);
        cacheBound = false;
        // A bind still pending is unbound as well, so its connection does not leak.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The next start's connection blinks the time again if the player is still paused.
        stopTimeBlink();
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again and refreshes the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    private final Handler handler = new Handler();
    private int screenRotation = -1;

    /**
     * Records the first fully visible row, or 0 when none is, together with the playlist's player
     * state and current index, in this activity's private preferences. commit writes synchronously
     * so the values exist before the activity stops.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefEditor = preferences.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playerState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * On connect, the service's playlist is adopted when it isSameAs this one, so both share one
     * object and one current index. A service playlist that is null or empty is replaced by this
     * activity's playlist, and a different non-empty one is left playing untouched. The shuffle
     * and repeat indicators are then refreshed from preferences.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A paused player resumes the blinking elapsed time.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startTimeBlink();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Pass this playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Makes the cache service use "Audio270510_cache.dat". If nothing is loaded, the file is
     * loaded. If another file is loaded, that file is saved first and this one is recorded as
     * pendingFilename. If this file is already loaded, the pending name is cleared. A
     * CacheRefreshTask then reconciles cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            String cacheFile = "Audio270510_cache.dat";
            if (cacheFile.length() > 0) {
                if ((cacheService.loadedFilename != null) && (cacheService.loadedFilename.length() != 0)) {
                    if (!cacheFile.equals(cacheService.loadedFilename)) {
                        cacheService.pendingFilename = cacheFile;
                        cacheService.saveCache(cacheService.loadedFilename);
                    } else {
                        cacheService.pendingFilename = "";
                    }
                } else {
                    cacheService.loadCache(cacheFile);
                }
            }
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio270510.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Registered in onStart for RINGTONE_SET and ERROR broadcasts; its onReceive has an empty
     * body.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both install the manager's
     * current playlist with the stored shuffle and repeat modes, sync it with the service and
     * refresh the list. LOADED also saves it again and updates the seek bar and pause blink.
     * NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING status hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the service against the
                // old playlist: the service gets the new one only if it had none or was playing
                // the same list.
                boolean replaceServicePlaylist = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    replaceServicePlaylist = false;
                }
                // A new playlist was loaded from storage - update our copy
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio270510_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startTimeBlink();
                    }
                }
            } else if ("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replaceServicePlaylist = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    replaceServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio270510_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.lanvirel.roosterringtones.sounds.Audio270510.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lanvirel.roosterringtones.sounds.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, otherwise valueOf
                    // throws IllegalArgumentException.
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each tick flips the elapsed-time label between visible and invisible, which makes a paused
     * time blink. Ticks do nothing while the label has not been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;

    /**
     * The running flag keeps a second call from posting another tick chain; the first tick comes
     * after the timer's interval.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.tick, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Removes pending ticks and makes the label visible again, so a stopped blink never leaves the
     * time hidden. It acts only once the label view has been found.
     */
    private void stopTimeBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.handler.removeCallbacks(blinkTimer.tick);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every service broadcast is ignored unless the service plays this playlist. STATE_CHANGED
     * updates title, buttons, seek bar and blink per state, then redraws the list so row markers
     * follow. POSITION_CHANGED moves the seek bar, and NOW_PLAYING_TEXT_CHANGED and ERROR replace
     * the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.lanvirel.roosterringtones.sounds.broadcast.STATE_CHANGED".equals(action)) {
                    String playerState =
                            intent.getStringExtra("com.lanvirel.roosterringtones.sounds.extra.STATE");
                    // The state extra must name a PlayerState constant, otherwise valueOf throws.
                    switch (AudioService.PlayerState.valueOf(playerState)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            // Stopping blanks the title unless it already reads no_track.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlink();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lanvirel.roosterringtones.sounds.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.lanvirel.roosterringtones.sounds.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.lanvirel.roosterringtones.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("com.lanvirel.roosterringtones.sounds.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While stopped, non-empty text blanks the title
                    // instead, unless the title currently reads no_track.
                    if ((newText == null) || (newText.length() == 0)) {
                        newText = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                newText = "";
                            }
                        }
                    }
                    setTrackTitle(newText);
                } else if ("com.lanvirel.roosterringtones.sounds.broadcast.ERROR".equals(action)) {
                    String statusMessage = intent.getStringExtra("com.lanvirel.roosterringtones.sounds.extra.ERROR_MESSAGE");
                    if (statusMessage != null) {
                        setTrackTitle(statusMessage);
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and reads the activity's playlist and services directly. It
     * reconciles cache entries with the playlist and returns whether anything changed. onStop
     * cancels it, and the loops check isCancelled on each track.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio270510 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                String state = Environment.getExternalStorageState();
                // A read-only mount also counts as mounted here, because existing cached files can
                // still be read.
                boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean allowQueued = NetworkPolicy.isAllowed();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playing) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getTrack(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent;
                            if ((currentItem != null) && (track.uri != null) && (currentItem.uri != null)) {
                                // The current track is matched by normalized uri ignoring case, so
                                // differing spelling of the same address still counts.
                                isCurrent = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            if (activity.cacheService.contains(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                // A completed entry is dropped when storage is not mounted or its
                                // file is missing. For example, a finished download whose file was
                                // deleted is removed from the cache, and the list no longer marks
                                // it as downloaded.
                                if (item.completed && !(mediaMounted && activity.cachedFileExists(uri))) {
                                    activity.cacheService.remove(uri, false);
                                    changed = true;
                                }
                                CacheItem.Status status = item.status;
                                // Queued downloads restart only when NetworkPolicy allows it and
                                // the track is downloadable and not live. PLAYING or STREAMING
                                // marks on any track other than the one the service is playing are
                                // reset to STOPPED.
                                if (allowQueued && (status == CacheItem.Status.QUEUED)) {
                                    if (track.isDownloadable() && !track.source.isLive()) {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if (((status == CacheItem.Status.PLAYING) ||
                                        (status == CacheItem.Status.STREAMING)) && (!playing || !isCurrent)) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing track's entry is updated to STREAMING, PLAYING or PAUSED
                            // from the service's live state.
                            if (playing && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service there is no current track, so only stale completed entries
                    // are pruned.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem track = activity.playlist.getTrack(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).completed
                                    && !(mediaMounted && activity.cachedFileExists(uri))) {
                                activity.cacheService.remove(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object args) {
            // The list is redrawn only when the task finished uncancelled and changed something.
            Boolean changed = (Boolean) args;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Refreshes the seek bar and elapsed time and repeats every 1000 ms only while the service
     * reports playing, so pausing ends the loop at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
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
     * Sets the mode on the local playlist and, for SHUFFLE, reshuffles it. The service's playlist
     * is copied the local shuffle order when the sizes match or the service has no tracks, so both
     * play in the same order. For example, local order [3,0,4,1,2] is copied to a 5-track service
     * list, while a 6-track service list shuffles independently. The mode is then stored under
     * "PLAYLIST_MODE" and a toast is shown for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // reuse our shuffle order so both playlists play in the same order
                boolean copiedOrder = false;
                if ((this.playlist != null) && (this.playlist.shuffleOrder != null)
                        && ((servicePlaylist.tracks == null) || (servicePlaylist.tracks.size() == 0)
                        || (this.playlist.shuffleOrder.size() == servicePlaylist.tracks.size()))) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    copiedOrder = true;
                }
                if (!copiedOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.lanvirel.roosterringtones.sounds.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator and
     * stores it under "REPEAT_MODE" for getRepeatMode. Menu calls pass a null message, so they
     * show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getSharedPreferences("com.lanvirel.roosterringtones.sounds.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }
        if ((statusMessage != null) && (statusMessage.length() > 0)) {
            showToast(statusMessage);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument. The
     * cancel listener covers back-press and tapping outside, so each dismissal path can clear
     * pending state.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step for sound types when write-settings access is missing. The choice is stored, and
     * on OK the system ACTION_MANAGE_WRITE_SETTINGS screen opens for this package with request
     * code 50. onActivityResult resumes the chain when the user returns.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lanvirel.roosterringtones.sounds"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * SHUFFLE tints the existing icon with the primary color. Any other mode resets the shuffle
     * icon and uses the secondary color, so off and unknown modes look alike.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; both active modes use the primary tint and OFF
     * uses the secondary one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator. Before the menu exists,
     * progressWhenReady records the request so onCreateOptionsMenu can apply it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapsing also clears any deferred request, so a menu built later does not show stale
     * progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }
}
