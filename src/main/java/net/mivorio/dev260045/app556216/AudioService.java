package net.mivorio.dev260045.app556216;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays the tracks of a Playlist with a MediaPlayer: a bundled asset from the playlist's asset
 * folder, or a remote file or live stream by its URL. Screens bind it (the binder is a
 * ServiceBinder) and start it with the play, pause, stop, skip (next) and rewind (previous)
 * actions; it answers with local broadcasts. SoundboardService extends it with its own actions
 * and silent hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NO_FOCUS, FOCUSED }

    private static final String PREFIX = "net.mivorio.dev260045.app556216.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";

    /** The running services, so that a playlist loaded on a manager's thread reaches them. */
    private static final Set<AudioService> runningServices = new CopyOnWriteArraySet<>();

    /** The kind of player the screens ask for (3); sent with every state broadcast. */
    public int playerType;
    volatile PlaybackState playbackState = PlaybackState.Stopped;
    PlaybackControls adHelper;
    AudioFocusHelper focusListener;
    FocusState focusState = FocusState.NO_FOCUS;

    private Handler mainHandler;
    private LocalBroadcastManager broadcastManager;
    private AudioFocusRequest audioFocusRequest;
    private volatile MediaPlayer player;
    private volatile boolean prepared;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile String currentUri;
    private String titleOverride;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private final Random random = new Random();

    // A play request for a playlist the service does not hold waits here until the playlist
    // comes back through onPlaylistLoaded, as long as auto-start stays on.
    private boolean autoStart;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    /** Next track. */
    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    /** Previous track. */
    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    int getNotificationId() {
        return 2;
    }

    int getSourceType() {
        return 3;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusListener = new AudioFocusHelper(this, this);
        playerType = getSourceType();
        adHelper = new PlaybackControls() {
            @Override
            public boolean isCommandSupported(PlaybackCommand command) {
                // A live stream reports no duration and cannot seek.
                MediaPlayer mp = player;
                return mp != null && prepared && mp.getDuration() > 0;
            }

            @Override
            public void seekTo(int milliseconds) {
                MediaPlayer mp = player;
                if (mp != null && prepared) {
                    mp.seekTo(milliseconds);
                    onProgress(currentUri, milliseconds);
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        runningServices.add(this);
    }

    @Override
    public void onDestroy() {
        runningServices.remove(this);
        releasePlayer();
        resumeAfterFocusGain();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START is only a bind intent; unknown actions are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    // ---- what the screens call on the bound service

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Off cancels a play request that still waits for its playlist to be reloaded. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean hasCurrentTrack() {
        return currentUri != null;
    }

    /** The TITLE given with the play request, else the track's title, else its uri. */
    public String getTrackTitle() {
        if (titleOverride != null)
            return titleOverride;
        AudioItem item = currentItem;
        if (item != null && item.title != null && item.title.length() > 0)
            return item.title;
        String uri = currentUri;
        return uri != null ? uri : "";
    }

    /** Elapsed time of the current track in seconds, or -1 while nothing is prepared. */
    public int getPosition() {
        MediaPlayer mp = player;
        if (mp == null || !prepared)
            return -1;
        return mp.getCurrentPosition() / 1000;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** True while the current track comes from the network rather than from a bundled asset. */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return currentUri != null && (item == null || !item.isAsset());
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        return p != null && p.shuffleMode != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        Playlist p = playlist;
        if (p != null)
            p.repeatMode = mode;
    }

    /** Stops and releases the player and forgets the current track, so its file is no longer open. */
    public void reset() {
        releasePlayer();
        resumeAfterFocusGain();
        stopForeground(true);
        currentItem = null;
        currentUri = null;
        titleOverride = null;
        setState(PlaybackState.Stopped);
        onPlaybackReset();
    }

    // ---- playlist managers (called on their worker threads)

    public static void onPlaylistLoaded(final Playlist playlist) {
        for (final AudioService service : runningServices) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistLoaded(playlist);
                }
            });
        }
    }

    /**
     * The service keeps the playlist it holds until a screen hands over the expanded one through
     * setPlaylist, so a rebuilt template changes nothing here.
     */
    public static void onPlaylistExpanded(Playlist sourcePlaylist) {
    }

    private void playlistLoaded(Playlist loaded) {
        if (autoStart && loaded != null && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            autoStart = false;
            pendingPlaylistId = null;
            playlist = loaded;
            titleOverride = pendingTitle;
            playIndex(pendingTrackIndex >= 0 ? pendingTrackIndex : Math.max(0, loaded.getCurrentIndex()));
        }
    }

    // ---- commands

    /**
     * Plays TRACK_INDEX of the held playlist (its current index when absent). The track that is
     * already current resumes when paused and goes on when playing. A PLAYLIST_ID the service
     * does not hold is reloaded through PLAYLIST_LOAD_INTENT first.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist p = playlist;
        if (playlistId != null && (p == null || !playlistId.equals(p.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingTitle = title;
            autoStart = loadIntent != null;
            try {
                if (loadIntent != null)
                    loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoStart = false;
            }
            if (!autoStart)
                sendError(getString(R.string.audio_error_no_playlist));
            return;
        }
        if (p == null)
            return;
        if (index < 0)
            index = Math.max(0, p.getCurrentIndex());
        if (!p.isValidIndex(index))
            return;
        AudioItem item = p.getItem(index);
        if (index == p.getCurrentIndex() && item.uri != null && item.uri.equals(currentUri)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
                return;
            }
            if (playbackState != PlaybackState.Stopped)
                return;
        }
        titleOverride = title;
        playIndex(index);
    }

    /** With ignoreIfStopped false, a pause while stopped sends the Stopped state again. */
    void pause(boolean ignoreIfStopped) {
        switch (playbackState) {
            case Playing:
                player.pause();
                // fall through
            case Preparing:
                setState(PlaybackState.Paused);
                updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
                stopForeground(false);
                onPlaybackPaused();
                break;
            case Stopped:
                if (!ignoreIfStopped)
                    setState(PlaybackState.Stopped);
                break;
            default:
                break;
        }
    }

    void skip() {
        int next = nextIndex(true);
        if (next >= 0) {
            onPlaybackSkipped();
            titleOverride = null;
            playIndex(next);
        }
    }

    void rewind() {
        Playlist p = playlist;
        if (p == null || p.size() == 0)
            return;
        int index = Math.min(p.getCurrentIndex(), p.size()) - 1;
        if (index < 0)
            index = repeatMode == Playlist.RepeatMode.ALL_TRACKS ? p.size() - 1 : 0;
        titleOverride = null;
        playIndex(index);
    }

    void stop() {
        releasePlayer();
        resumeAfterFocusGain();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        onPlaybackStopped();
        stopSelf();
    }

    /** Plays the intent's data URI, outside any playlist. */
    void playUrl(Intent intent) {
        String uri = intent.getDataString();
        if (uri == null)
            return;
        titleOverride = intent.getStringExtra(EXTRA_TITLE);
        prepare(null, uri, null);
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing)
            pause(true);
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused)
            play(intent);
    }

    // ---- hooks (SoundboardService silences them)

    /** position in milliseconds; the broadcast carries seconds. */
    protected void onProgress(String uri, long position) {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.putExtra(EXTRA_SEEK_POSITION, (int) (position / 1000));
        broadcast(intent);
    }

    protected void onTrackChanged(String uri) {
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        sendNowPlayingText(getTrackTitle());
    }

    protected void onPlaybackReset() {
        onProgress(null, 0);
        sendNowPlayingText("");
    }

    protected void onPlaybackStopped() {
        sendNowPlayingText("");
    }

    /** The next track's own broadcasts follow; nothing more to publish. */
    protected void onPlaybackSkipped() {
    }

    /** Publishes where the track stopped, since the screens poll the position only while playing. */
    protected void onPlaybackPaused() {
        MediaPlayer mp = player;
        if (mp != null && prepared)
            onProgress(currentUri, mp.getCurrentPosition());
    }

    // ---- player

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player)
            return;
        prepared = true;
        // A pause during preparation keeps the prepared track paused.
        if (playbackState == PlaybackState.Paused)
            return;
        setState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        int next = nextIndex(false);
        if (next < 0) {
            stop();
        } else {
            titleOverride = null;
            playIndex(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player)
            fail();
        return true;
    }

    void startPlayback() {
        MediaPlayer mp = player;
        if (mp == null)
            return;
        // SoundboardService's onPrepared starts the player without AudioService's own onPrepared.
        prepared = true;
        requestAudioFocus();
        mp.start();
    }

    void setState(PlaybackState state) {
        playbackState = state;
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    /** Posts or updates the foreground notification; it opens the playlist's screen. */
    void updateNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        Playlist p = playlist;
        if (p != null && p.id != null) {
            Intent open = new Intent().setClassName(this, p.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        startForeground(getNotificationId(), builder.build());
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    // ---- audio focus

    AudioFocusRequest buildAudioFocusRequest() {
        // Built once, so focus is abandoned with the object that requested it.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        if (focusState == FocusState.FOCUSED || focusListener == null)
            return;
        boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestFocus(buildAudioFocusRequest())
                : focusListener.requestFocus(AudioManager.STREAM_MUSIC);
        if (granted)
            focusState = FocusState.FOCUSED;
    }

    /** Gives up audio focus. */
    void resumeAfterFocusGain() {
        if (focusState == FocusState.NO_FOCUS || focusListener == null)
            return;
        boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonFocus(buildAudioFocusRequest())
                : focusListener.abandonFocus();
        if (abandoned)
            focusState = FocusState.NO_FOCUS;
    }

    /** Called by focusListener: a loss of focus pauses; a lasting loss also gives focus up. */
    void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                focusState = FocusState.FOCUSED;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pause(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                pause(true);
                resumeAfterFocusGain();
                break;
            default:
                break;
        }
    }

    // ---- internals

    private void playIndex(int index) {
        Playlist p = playlist;
        if (p == null || !p.isValidIndex(index))
            return;
        p.setCurrentIndex(index);
        AudioItem item = p.getItem(index);
        String assetPath = null;
        if (item.isAsset())
            assetPath = p.folder == null || p.folder.isEmpty() ? item.uri : p.folder + "/" + item.uri;
        prepare(item, item.uri, assetPath);
    }

    /** Starts preparing a track; assetPath is set for a bundled asset, else uri is opened. */
    private void prepare(AudioItem item, String uri, String assetPath) {
        releasePlayer();
        currentItem = item;
        currentUri = uri;
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mp.setAudioAttributes(getAudioAttributes());
        else
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        setState(PlaybackState.Preparing);
        onTrackChanged(uri);
        onProgress(uri, 0);
        try {
            if (assetPath != null) {
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                mp.setDataSource(uri);
            }
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void resume() {
        if (player == null)
            return;
        if (!prepared) {
            // still preparing: onPrepared starts it
            setState(PlaybackState.Preparing);
            return;
        }
        setState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    /** Next index by shuffle and repeat; -1 at the end of an unrepeated list. */
    private int nextIndex(boolean manual) {
        Playlist p = playlist;
        if (p == null || p.size() == 0)
            return -1;
        int index = p.getCurrentIndex();
        if (!manual && repeatMode == Playlist.RepeatMode.ONE_TRACK && p.isValidIndex(index))
            return index;
        if (p.shuffleMode == Playlist.ShuffleMode.SHUFFLE && p.size() > 1) {
            int next;
            do {
                next = random.nextInt(p.size());
            } while (next == index);
            return next;
        }
        if (index + 1 < p.size())
            return index + 1;
        return repeatMode == Playlist.RepeatMode.ALL_TRACKS ? 0 : -1;
    }

    private void fail() {
        String title = getTrackTitle();
        releasePlayer();
        resumeAfterFocusGain();
        stopForeground(true);
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.audio_error_cannot_play, title));
    }

    private void releasePlayer() {
        MediaPlayer mp = player;
        player = null;
        prepared = false;
        if (mp != null)
            mp.release();
    }

    private void sendError(String message) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
