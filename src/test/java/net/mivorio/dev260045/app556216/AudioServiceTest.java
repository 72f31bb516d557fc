/*
 * Drives AudioService and SoundboardService through start intents, with Robolectric's
 * ShadowMediaPlayer standing in for real playback. Every source is given a 60 s length, so idling
 * the main looper past that ends a track. bind creates the service, takes it through its binder as
 * a screen does and gives it a playlist. command then delivers one action and idles the looper, so
 * the state, text, track and error broadcasts it causes are collected in received. states() and
 * last() read that list to check the order of playback states and the latest broadcast of a kind.
 */
package net.mivorio.dev260045.app556216;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "net.mivorio.dev260045.app556216.";
    private static final String REMOTE = "http://localhost:8000/remote.mp3";
    private static final String LIVE = "http://localhost:8000/live";
    private static final String ASSET = "silence.wav";

    /**
     * Each playback broadcast is kept in arrival order, so states() returns the whole sequence
     * since setUp.
     */
    private final List<Intent> received = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // These are the five playback broadcasts the tests check, all under the package prefix.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The host's part: every source the player opens is a 60 s track, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Binds the service as a screen does and hands it the playlist. */
    private <T extends AudioService> T bind(ServiceController<T> controller, Playlist playlist) {
        // The service is created but never started. Commands reach it later through
        // controller.withIntent.
        T service = controller.create().get();
        Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class);
        @SuppressWarnings("unchecked")
        T bound = (T) ((ServiceBinder) service.onBind(start)).serviceReference.get();
        bound.setPlaylist(playlist);
        bound.playerType = 3;
        return bound;
    }

    private void command(ServiceController<? extends AudioService> controller, String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index means the intent carries no TRACK_INDEX extra, as for pause, stop, skip
        // and rewind.
        if (trackIndex >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        controller.withIntent(intent).startCommand(0, 1);
        // Idling runs the prepare and completion callbacks that the shadow player posts, so their
        // broadcasts arrive before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent i : received)
            if (i.getAction().endsWith("STATE_CHANGED"))
                states.add(i.getStringExtra(P + "extra.STATE"));
        return states;
    }

    private Intent last(String broadcast) {
        // Returns the latest broadcast with this exact action, or null when none came.
        Intent found = null;
        for (Intent i : received)
            if (i.getAction().equals(P + "broadcast." + broadcast))
                found = i;
        return found;
    }

    @Test
    public void playPauseAndStopThroughIntents() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        AudioService service = bind(controller, TestPlaylists.of(ASSET, REMOTE));

        command(controller, service.getPlayAction(), 0);
        // One play command passes through Preparing to Playing once the main looper has idled.
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals("Track 0", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying() && !service.isStreaming());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 0 (playing)", shadowOf(notification).getContentText());

        command(controller, service.getPauseAction(), -1);
        command(controller, service.getPlayAction(), 0);
        command(controller, service.getStopAction(), -1);
        // The second play resumes from Paused without a new Preparing step. Stop clears the
        // now-playing text and puts the position at -1.
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states().toString());
        assertEquals("", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        AudioService service = bind(controller, TestPlaylists.of(REMOTE, LIVE));

        command(controller, service.getPlayAction(), 0);
        command(controller, service.getSkipAction(), -1);
        assertEquals(LIVE, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        assertEquals("Track 1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));

        command(controller, service.getRewindAction(), -1);
        assertEquals(REMOTE, service.getCurrentItem().uri);
        // Each move, play then skip then rewind, prepares its track again, giving three Preparing
        // and Playing pairs.
        assertEquals("[Preparing, Playing, Preparing, Playing, Preparing, Playing]", states().toString());
    }

    @Test
    public void theLastTrackEndsPlaybackUnlessAllTracksRepeat() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        AudioService service = bind(controller, TestPlaylists.of(REMOTE, LIVE));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(controller, service.getPlayAction(), 1);
        // Playback starts at the last track, index 1. Sixty-one seconds passes its 60 s end, and
        // repeat-all wraps round to the first track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // The current track is REMOTE after the wrap, so skip moves to the last track. Its end
        // then stops playback, because repeat is off.
        command(controller, service.getSkipAction(), -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(service.isStopped());
    }

    @Test
    public void aSourceThatFailsToPrepareEndsInError() {
        // Opening REMOTE now throws, so preparing it fails, the service stops and an error naming
        // the track is broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        AudioService service = bind(controller, TestPlaylists.of(REMOTE));

        command(controller, service.getPlayAction(), 0);
        assertEquals("[Preparing, Stopped]", states().toString());
        assertEquals("Cannot play Track 0", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void aPlaylistTheServiceNoLongerHoldsIsReloadedThenPlayed() {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class);
        AudioService service = controller.create().get();
        // The load intent targets a service class by name only. Sending it is merely recorded, and
        // its LOAD action is what the test checks.
        Intent load = new Intent("LOAD").setClassName(context, P + "Radio158763_PlaylistManager");
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "owner");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        // The service holds no playlist, so this PLAY sends the PendingIntent from the intent to
        // have the playlist loaded, instead of playing at once.
        controller.withIntent(play).startCommand(0, 1);
        assertEquals("LOAD", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // Handing over the loaded playlist resumes the pending request, which plays track index 1,
        // the LIVE item.
        AudioService.onPlaylistLoaded(TestPlaylists.of(REMOTE, LIVE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LIVE, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardPlaysThroughItsOwnAction() {
        ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class);
        SoundboardService service = bind(controller, TestPlaylists.of(REMOTE));

        // The soundboard answers its own action names under the soundboard prefix, not the audio
        // ones that getPlayAction returns.
        command(controller, "net.mivorio.dev260045.app556216.soundboard.action.PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals(AudioService.FocusState.FOCUSED, service.focusState);
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // The audio-focus request is read from the shadow AudioManager, which must show a plain
        // AUDIOFOCUS_GAIN.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 0 (playing)", shadowOf(notification).getContentText());
    }

    @Test
    public void soundboardResumesAPausedSoundAndRestartsAPlayingOne() {
        String sb = "net.mivorio.dev260045.app556216.soundboard.action.";
        ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class);
        SoundboardService service = bind(controller, TestPlaylists.of(REMOTE, ASSET));

        command(controller, sb + "PLAY", 0);
        command(controller, sb + "PAUSE", -1);
        // PLAY_IF_PAUSED resumes the paused sound, so it adds only Playing and no new Preparing.
        command(controller, sb + "PLAY_IF_PAUSED", 0);
        assertEquals("[Preparing, Playing, Paused, Playing]", states().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After 5 s of idling the position reads 5, so getPosition counts whole seconds here. The
        // following PLAY restarts the sound at 0.
        assertEquals(5, service.getPosition());
        command(controller, sb + "PLAY", 0);
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());
    }
}
