/*
 * Drives the picture preview screen under Robolectric, opening it with a previewURL extra and
 * sending touches to its photo view. Most tests write a 400 by 100 PNG to a temporary folder, wait
 * until the screen's private mAttacher zoom helper exists, and then use the picture's display
 * rectangle to place taps above it or on it. The assertions cover closing with its animations, the
 * tap-position toasts, the matrix label after a double tap, and a load that fails.
 */
package com.solvito.tiku.picture;

import static com.solvito.tiku.Broadcasts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.yishi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import uk.co.senab.photoview.PhotoViewAttacher;

@RunWith(RobolectricTestRunner.class)
public class PreviewPictureActivityTest {

    /**
     * Each test gets a fresh folder for its picture files, and the folder is removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<PreviewPictureActivity> controller;
    private PreviewPictureActivity activity;

    private void open(String url) {
        controller = Robolectric.buildActivity(PreviewPictureActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreviewPictureActivity.class).putExtra("previewURL", url));
        // setup() takes the screen through create, start and resume, so it is showing before any
        // touch arrives.
        activity = controller.setup().get();
    }

    /** Opens a wide picture, which leaves room above and below it, and gives its place on the screen. */
    private RectF openPicture() throws Exception {
        File picture = folder.newFile("wide.png");
        // The image is all black; only its 4:1 shape matters, and opensPictureWithZoom checks that
        // shape against the display rectangle.
        ImageIO.write(new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB), "png", picture);
        open("file://" + picture);
        // The attacher exists only after the image has loaded; await keeps running the main
        // looper, for ten seconds at most, until it appears.
        await(() -> attacher() != null);
        // new RectF copies the coordinates, so the returned rectangle keeps the picture's place
        // from before any later tap zooms it.
        return new RectF(attacher().getDisplayRect());
    }

    private PhotoViewAttacher attacher() {
        // Reads the activity's private field by reflection; it is still null when the picture
        // failed to load.
        return ReflectionHelpers.getField(activity, "mAttacher");
    }

    private void tap(float x, float y, int taps) {
        View photo = activity.findViewById(R.id.iv_photo);
        long now = SystemClock.uptimeMillis();
        // Sends one down every 100 ms, each with its up 10 ms later, so taps = 2 gives downs at
        // now and now + 100, which is close enough together to count as a double tap.
        for (long down = now; down < now + taps * 100; down += 100) {
            photo.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            photo.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, x, y, 0));
        }
        // A simulated second is longer than the double-tap timeout, so the confirmation of a
        // single tap fires before the test asserts anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void opensPictureWithZoom() throws Exception {
        RectF picture = openPicture();
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // Fitted to the screen, the 400 by 100 picture keeps a width-to-height ratio of 4, within
        // 0.1.
        assertEquals(4f, picture.width() / picture.height(), 0.1f);
    }

    @Test
    public void tapBesidePictureCloses() throws Exception {
        RectF picture = openPicture();
        // Half of the top edge's y lies in the empty band above the picture, so this tap lands
        // outside it.
        tap(picture.centerX(), picture.top / 2, 1);
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.animation, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.animation_right_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void tapOnPictureToastsItsPosition() throws Exception {
        RectF picture = openPicture();
        // A quarter of the way across at mid height, which the toast reports as X 25.00 % and Y
        // 50.00 %.
        tap(picture.left + picture.width() / 4, picture.centerY(), 1);
        assertEquals("Photo Tap! X: 25.00 % Y:50.00 %", ShadowToast.getTextOfLatestToast());
        Toast first = ShadowToast.getLatestToast();
        tap(picture.centerX(), picture.centerY(), 1);
        // The second tap has to cancel the earlier toast before it shows its own.
        assertTrue(shadowOf(first).isCancelled());
        assertEquals("Photo Tap! X: 50.00 % Y:50.00 %", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zoomShowsTheMatrix() throws Exception {
        RectF before = openPicture();
        // Two taps 100 ms apart on the centre make a double tap, which zooms, so the display
        // rectangle moves.
        tap(before.centerX(), before.centerY(), 2);
        RectF after = attacher().getDisplayRect();
        assertNotEquals(before, after);
        // The label must show the display rectangle after the zoom, written in RectF's toString
        // form.
        assertEquals(after.toString(), ((TextView) activity.findViewById(R.id.tv_current_matrix)).getText().toString());
    }

    @Test
    public void failedPictureLeavesNoZoomAndClosesCleanly() throws Exception {
        // This file is never created, so the load fails.
        String missing = "file://" + folder.getRoot() + "/missing.png";
        open(missing);
        // Loading the same address again waits for the preview's own load to end.
        assertNull(ExamApplication.imageLoader.loadImageSync(missing));
        // Delivers whatever the load posted to the main thread before the test checks that no zoom
        // helper was made.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(attacher());
        // Pausing, stopping and destroying the screen must go through without error even though it
        // has no attacher.
        controller.pause().stop().destroy();
    }
}
