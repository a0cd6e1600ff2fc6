/*
 * Drives OwMediaPlugin through the bridge harness under Robolectric, recording each MediaPlayer in
 * the order it is created. The tests check that file and play start a looping player in call mode
 * at 80% of voice-call volume with voice-call focus, that the player is released after the
 * requested seconds (ten when none are given), and that stop releases it at once. The shadow's
 * media info reports a 500 ms clip, so loading succeeds without real decoding; one test swaps in a
 * provider that answers null. The release runs on wall-clock time, so the tests sleep and poll
 * rather than advance the looper.
 */
package com.alrinor.cacsmartapps.cordova.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Base64;

import com.seltato.smartapp.Harness;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class OwMediaPluginTest {

    /**
     * Filled by the create listener in creation order, so players.get(0) is the first player the
     * plugin made in a test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private final List<DataSource> sources = new ArrayList<>();
    private Harness web;
    private AudioManager audio;

    @Before
    public void setUp() throws Exception {
        // MediaInfo(500, 0) gives every source a 500 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        web = Harness.start();
        audio = (AudioManager) web.activity.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Waits, as the web side does, until the player's own timer has released it. */
    private long waitForRelease(MediaPlayer player) throws Exception {
        long start = System.currentTimeMillis();
        // Polls every 20 ms for up to 15 s. The assertion after the loop turns a timeout into a
        // test failure instead of a hang, and the returned elapsed time lets callers bound how
        // long the player lived.
        while (shadowOf(player).getState() != State.END && System.currentTimeMillis() - start < 15000) {
            Thread.sleep(20);
        }
        assertEquals(State.END, shadowOf(player).getState());
        return System.currentTimeMillis() - start;
    }

    private void assertPlayingInCall(MediaPlayer player) {
        assertEquals(State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        // Expects 0.8 of the maximum, rounded; with a maximum of 7 the expected index is
        // Math.round(5.6) = 6.
        assertEquals(Math.round(0.8 * audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)),
                audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_VOICE_CALL, focus.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint);
    }

    private void assertReleased(MediaPlayer player) {
        assertEquals(State.END, shadowOf(player).getState());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // Focus must be abandoned with the same listener that requested it.
        assertEquals(shadowOf(audio).getLastAudioFocusRequest().listener,
                shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void fileAnswersAtOnceThenPlaysTheAssetUntilItsSecondsAreUp() throws Exception {
        // Seconds arrive as a string. The OK answer comes at once, before playback ends.
        String call = web.exec("OwMediaPlugin", "file", "www/tone.wav", "2");
        assertEquals("OK", web.results(call).get(0).string());
        MediaPlayer player = players.get(0);
        assertPlayingInCall(player);

        long waited = waitForRelease(player);
        // A release before 1500 ms would mean the two seconds were not honoured.
        assertTrue("released after " + waited + " ms", waited > 1500);
        assertReleased(player);
    }

    @Test
    public void fileWithoutSecondsPlaysForTen() throws Exception {
        web.exec("OwMediaPlugin", "file", "www/tone.wav");
        long waited = waitForRelease(players.get(0));
        // Only a release after 9 s matches the ten-second default.
        assertTrue("released after " + waited + " ms", waited > 9000);
    }

    @Test
    public void fileTakesSecondsWithAFraction() throws Exception {
        web.exec("OwMediaPlugin", "file", "www/tone.wav", "0.5");
        long waited = waitForRelease(players.get(0));
        // Half a second must end well under 5 s, which shows the fraction is read rather than
        // falling back to the ten-second default.
        assertTrue("released after " + waited + " ms", waited < 5000);
        assertReleased(players.get(0));
    }

    @Test
    public void playDecodesTheAudioAndSucceedsWhenReleased() throws Exception {
        byte[] tone;
        try (InputStream in = web.activity.getAssets().open("www/tone.wav")) {
            tone = in.readAllBytes();
        }
        String call = web.exec("OwMediaPlugin", "play", Base64.encodeToString(tone, Base64.NO_WRAP), "2");
        MediaPlayer player = players.get(0);
        assertPlayingInCall(player);
        // Unlike file, play answers nothing until the player is released. Decoding the Base64
        // audio must leave no file in the app's files directory.
        assertTrue(web.results(call).isEmpty());
        assertEquals(0, web.activity.getFilesDir().list().length);

        waitForRelease(player);
        assertReleased(player);
        assertTrue(web.results(call).get(0).ok);
    }

    @Test
    public void playOfAudioThatCannotBeDecodedAnswersAnErrorAndReleasesThePlayer() throws Exception {
        // The null media info is expected to make loading fail. The plugin must still release the
        // player, answer an error and leave no file behind.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        String call = web.exec("OwMediaPlugin", "play", Base64.encodeToString(new byte[] {1, 2, 3}, Base64.NO_WRAP));
        assertFalse(web.results(call).get(0).ok);
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        assertEquals(0, web.activity.getFilesDir().list().length);
    }

    @Test
    public void stopReleasesAtOnceAndAnswersOkAlsoWhenNothingPlays() throws Exception {
        // stop with nothing playing still answers OK.
        assertEquals("OK", web.results(web.exec("OwMediaPlugin", "stop")).get(0).string());

        // Thirty seconds keeps the player alive, so the release checked next can only come from
        // stop.
        web.exec("OwMediaPlugin", "file", "www/tone.wav", "30");
        MediaPlayer player = players.get(0);
        assertEquals("OK", web.results(web.exec("OwMediaPlugin", "stop")).get(0).string());
        assertReleased(player);

        // Any action other than file, play and stop answers failure with the plain string error.
        Harness.Result unknown = web.results(web.exec("OwMediaPlugin", "pause")).get(0);
        assertFalse(unknown.ok);
        assertEquals("error", unknown.string());
    }
}
