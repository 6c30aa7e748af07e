/*
 * Drives the music service through PLAY, PAUSE, SEEKTO, STOP and its other command broadcasts,
 * with Robolectric's ShadowMediaPlayer simulating each source's length and preparation delay. The
 * service's private player and workThread are read once by reflection, right after create. Tests
 * check the player's position and state, the answers on PLAY_STATE, PLAY_UPDATE_PROGRESS and
 * CURRENT_MUSIC_CHANGED, and the worker thread and receivers after shutdown. Simulated time on the
 * main looper drives playback and preparation, so nothing waits in real time.
 */
package com.solvito.tiku.service;

import static com.solvito.tiku.Broadcasts.await;
import static com.solvito.tiku.Broadcasts.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.solvito.newer.tiku.util.KaoBaPlayManager;
import com.solvito.tiku.Broadcasts;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {

    private static final String ACTION = "com.solvito.yishi.tiku.action.";
    private static final String LOCAL = "/sdcard/lesson.mp3";
    private static final String NETWORK = "http://localhost/lesson.mp3";
    private static final String SECURE = "https://localhost/lesson.mp3";

    /**
     * Registered before the service is created, because field initializers run in order, so no
     * answer sent at start-up is missed.
     */
    private final Broadcasts answers = new Broadcasts(ACTION + "PLAY_STATE", ACTION + "PLAY_UPDATE_PROGRESS", ACTION + "CURRENT_MUSIC_CHANGED");
    private ServiceController<MusicPlayService> controller = Robolectric.buildService(MusicPlayService.class).create();
    /**
     * Tests check this one object across several sources, which holds only while the service keeps
     * the same player.
     */
    private final MediaPlayer player = ReflectionHelpers.getField(controller.get(), "player");
    private final Thread worker = ReflectionHelpers.getField(controller.get(), "workThread");

    {
        // Runs for each test before any command: the local file lasts 5000 ms and is ready at
        // once, while both network sources last 8000 ms and take 500 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NETWORK), new MediaInfo(8000, 500));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECURE), new MediaInfo(8000, 500));
    }

    @After
    public void tearDown() {
        // Null once a test has destroyed the service itself.
        if (controller != null) {
            controller.destroy();
        }
    }

    private static Intent command(String name) {
        return new Intent(ACTION + name);
    }

    private static void play(String path) {
        send(command("PLAY").putExtra("newmediapath", path));
    }

    private static void playFromAnalysis(String path, int duration, int start) {
        send(command("PLAY").putExtra("newmediapath", path).putExtra("fromanaly", true)
                .putExtra("playduration", duration).putExtra("playstartmills", start));
    }

    private static void seek(int millis) {
        send(command("SEEKTO").putExtra("currentProgress", millis));
    }

    private static void passes(int millis) {
        // Advancing simulated time also moves a playing shadow player forward by the same amount.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int state(String extra) {
        return answers.last(ACTION + "PLAY_STATE").getIntExtra(extra, -1);
    }

    /** What MediaPlayer reports as the network source buffers. */
    private void buffered(int percent) {
        // Calls the listener the service set on the player, just as the player would when
        // reporting buffering.
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener")
                .onBufferingUpdate(player, percent);
    }

    @Test
    public void playsLocalFileToItsEnd() throws Exception {
        MediaPlayer other = new MediaPlayer();
        other.setDataSource(LOCAL);
        other.prepare();
        other.start();
        // Puts a playing player into KaoBaPlayManager's private field so the pause can be
        // observed, then clears the field so later tests start without one.
        ReflectionHelpers.setStaticField(KaoBaPlayManager.class, "player", other);
        play(LOCAL);
        ReflectionHelpers.setStaticField(KaoBaPlayManager.class, "player", null);
        assertFalse(other.isPlaying());
        // The test expects playState 1 right after a new source starts and 4 after it ends, with
        // playduration carrying the 5000 ms length.
        assertEquals(1, state("playState"));
        assertEquals(5000, state("playduration"));
        // The worker thread sends progress; await runs the main looper until the first update
        // arrives.
        await(() -> answers.last(ACTION + "PLAY_UPDATE_PROGRESS") != null);
        // Five simulated seconds reach the end of the 5000 ms file.
        passes(5000);
        assertEquals(4, state("playState"));
    }

    @Test
    public void playsNetworkSourceWhenPrepared() {
        // Each source waits 500 ms in preparation, so it may be playing only after that time has
        // passed.
        for (String source : new String[] {SECURE, NETWORK}) {
            play(source);
            assertFalse(player.isPlaying());
            passes(500);
            assertTrue(player.isPlaying());
        }
        // The last PLAY_STATE answer, from NETWORK, reports its 8000 ms length.
        assertEquals(8000, state("playduration"));
        buffered(40);
        shadowOf(Looper.getMainLooper()).idle();
        // secondaryProgress carries the buffered percent as given, 40 here.
        assertEquals(40, answers.last(ACTION + "CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));
    }

    @Test
    public void playsFromAnalysisAtItsStart() {
        // A 3000 ms stretch from 1500 ms: playback starts at 1500, and the PLAY_STATE answer
        // carries no playduration, which reads as -1.
        playFromAnalysis(LOCAL, 3000, 1500);
        assertEquals(1500, player.getCurrentPosition());
        assertEquals(1, state("playState"));
        assertEquals(-1, state("playduration"));
    }

    @Test
    public void pauseThenResumeGoesOnWherePaused() {
        play(LOCAL);
        passes(1000);
        send(command("PAUSE"));
        passes(1000);
        send(command("PLAY").putExtra("newmedia", false));
        assertTrue(player.isPlaying());
        // Paused at 1000 ms, the player doesn't move during the next simulated second, and
        // newmedia false resumes it at 1000.
        assertEquals(1000, player.getCurrentPosition());
    }

    @Test
    public void stopStopsPlaying() {
        play(LOCAL);
        send(command("STOP"));
        assertEquals(State.STOPPED, shadowOf(player).getState());
    }

    @Test
    public void seekMovesWithinLengthAndResumesPaused() {
        play(LOCAL);
        send(command("PAUSE"));
        // 5000 is not below the 5000 ms length, so this seek is ignored and the position stays 0;
        // the 4000 seek is accepted and also resumes the paused player.
        seek(5000);
        assertEquals(0, player.getCurrentPosition());
        seek(4000);
        assertEquals(4000, player.getCurrentPosition());
        assertTrue(player.isPlaying());
    }

    @Test
    public void seekStaysInBufferedPartWithAnalysisOffset() {
        play(NETWORK);
        passes(500);
        // Half buffered: 50 percent of 8000 ms is 4000 ms, so a seek to 4000 is refused and a seek
        // to 3900 is accepted.
        buffered(50);
        seek(4000);
        assertEquals(0, player.getCurrentPosition());
        seek(3900);
        assertEquals(3900, player.getCurrentPosition());

        // With the analysis start at 2000 ms, the test still expects 4000 to be refused, which
        // leaves the player at its 2000 ms start, and 3900 to be accepted.
        playFromAnalysis(NETWORK, 6000, 2000);
        passes(500);
        buffered(50);
        seek(4000);
        assertEquals(2000, player.getCurrentPosition());
        seek(3900);
        assertEquals(3900, player.getCurrentPosition());
    }

    @Test
    public void stopServiceEndsEverything() throws Exception {
        play(LOCAL);
        await(() -> answers.last(ACTION + "PLAY_UPDATE_PROGRESS") != null);
        // The service stops itself; after it is destroyed, the worker must exit within three
        // seconds, the player must reach END, and the PLAY receiver must be gone.
        send(command("PLAY_STOP_SERVICE"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        controller = null;
        worker.join(3000);
        assertFalse(worker.isAlive());
        assertEquals(State.END, shadowOf(player).getState());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(command("PLAY")));
    }

    @Test
    public void badSourceOrEmptyPathPlaysNothing() {
        // Setting this source as the data source throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IOException("bad"));
        play("/sdcard/bad.mp3");
        play("");
        assertFalse(player.isPlaying());
        // Neither the failing source nor the empty path starts playback, and the last answer
        // reports playState 4.
        assertEquals(4, state("playState"));
    }

    @Test
    public void emptyPathClearsPauseSoResumeDoesNotStartResetPlayer() {
        // ASSERT makes any player call made in an invalid state fail the test, so a start on the
        // reset player would be caught.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        play(LOCAL);
        send(command("PAUSE"));
        // The empty path leaves the player idle and has to clear the paused flag as well, or the
        // resume below would call start on an idle player.
        play("");
        send(command("PLAY").putExtra("newmedia", false));
        assertEquals(State.IDLE, shadowOf(player).getState());
    }

    @Test
    public void progressFollowsThePlayerScreen() throws Exception {
        play(LOCAL);
        send(command("ACTIVITY_STOP"));
        // While the player screen is stopped, the worker blocks in WAITING and sends no progress.
        await(() -> worker.getState() == Thread.State.WAITING);
        Intent progress = answers.last(ACTION + "PLAY_UPDATE_PROGRESS");
        send(command("ACTIVITY_STARTED"));
        // After ACTIVITY_STARTED a new progress broadcast arrives, told apart from the earlier one
        // by identity.
        await(() -> answers.last(ACTION + "PLAY_UPDATE_PROGRESS") != progress);
    }
}
