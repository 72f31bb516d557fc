/*
 * Audio playback service for soundboard sounds, built on AudioService: it supplies its own action
 * strings, notification id and source type, and leaves the progress and state hooks empty.
 * onStartCommand maps each incoming action to the matching base playback call. PLAY first seeks an
 * already playing sound back to the start, then delegates. Between onCreate and onDestroy it
 * listens for the audio-becoming-noisy broadcast and passes a pause intent to onStartCommand.
 * Focus is requested through focusListener, with focusState recording the outcome.
 */
package net.mivorio.dev260045.app556216;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built once by buildAudioFocusRequest and reused, so that requesting and abandoning focus
     * pass the same request object.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    public final String getPlayAction() {
        // Each action string must equal the literal compared in onStartCommand, or that command is
        // silently ignored.
        return "net.mivorio.dev260045.app556216.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "net.mivorio.dev260045.app556216.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "net.mivorio.dev260045.app556216.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "net.mivorio.dev260045.app556216.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "net.mivorio.dev260045.app556216.soundboard.action.REWIND";
    }

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getSourceType() {
        return 2;
    }

    /**
     * These hooks are empty, so the soundboard reacts to none of the base class's progress or
     * state callbacks.
     */
    @Override
    protected final void onProgress(String t, long p) {
    }

    @Override
    protected final void onTrackChanged(String t) {
    }

    @Override
    protected final void onPlaybackReset() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackSkipped() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // State and notification are updated before playback starts, so the notification shows the
        // title followed by the playing text in parentheses.
        setState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    final void play(Intent intent) {
        // restart the current sound from the beginning when it is already playing
        if (playbackState == PlaybackState.Playing && adHelper != null) {
            // Seeking happens only if the helper supports SEEK_TO; otherwise the base play runs
            // without a reset.
            if (adHelper.isCommandSupported(PlaybackControls.PlaybackCommand.SEEK_TO)) {
                adHelper.seekTo(0);
            }
        }
        super.play(intent);
    }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        if (focusRequest == null) {
            // AUDIOFOCUS_GAIN asks for lasting focus; delayed gain is accepted, and
            // willPauseWhenDucked makes the system notify the listener instead of lowering volume
            // itself.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context with failures swallowed; onDestroy unregisters
            // it under the same guard.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ignore) {
        }
    }

    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only this action, which is sent when output is about to switch to
            // the speaker, for example when headphones are unplugged.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent i = new Intent("net.mivorio.dev260045.app556216.soundboard.action.PAUSE", null, context,
                        AudioService.class);
                i.putExtra("net.mivorio.dev260045.app556216.extra.IGNORE_PAUSE_IF_STOPPED", true);
                // onStartCommand is called directly, so the PAUSE branch runs at once in this
                // service instance.
                onStartCommand(i, 0, 0);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception ignore) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unmatched action does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app556216.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("net.mivorio.dev260045.app556216.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("net.mivorio.dev260045.app556216.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("net.mivorio.dev260045.app556216.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("net.mivorio.dev260045.app556216.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("net.mivorio.dev260045.app556216.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("net.mivorio.dev260045.app556216.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("net.mivorio.dev260045.app556216.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // If the process is killed, the system does not recreate the service until a new start
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from API 26 (O); older devices request focus by stream
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A request is made only when focus is not already held, and FOCUSED is set only on
            // success, so a failed request is tried again on the next call.
            if (focusState != AudioService.FocusState.FOCUSED) {
                if (focusListener != null) {
                    if (focusListener.requestFocus(buildAudioFocusRequest())) {
                        focusState = AudioService.FocusState.FOCUSED;
                    }
                }
            }
        } else {
            if (focusState != AudioService.FocusState.FOCUSED) {
                if (focusListener != null) {
                    if (focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
                        focusState = AudioService.FocusState.FOCUSED;
                    }
                }
            }
        }
    }

    @Override
    final void resumeAfterFocusGain() {
        // Gives focus back, using the cached request on O and later; focusState becomes NO_FOCUS
        // only when the abandon call succeeds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == AudioService.FocusState.FOCUSED) {
                if (focusListener != null) {
                    if (focusListener.abandonFocus(buildAudioFocusRequest())) {
                        focusState = AudioService.FocusState.NO_FOCUS;
                    }
                }
            }
        } else {
            if (focusState == AudioService.FocusState.FOCUSED) {
                if (focusListener != null) {
                    if (focusListener.abandonFocus()) {
                        focusState = AudioService.FocusState.NO_FOCUS;
                    }
                }
            }
        }
    }
}
