/*
 * Shows a single picture full screen in a transparent, untitled window. The picture is loaded from
 * the URL in the launching intent's "previewURL" extra, and a PhotoViewAttacher is attached for
 * zoom and taps only after loading completes. A tap on the picture toasts the tap position in
 * percent. A tap on the view closes the screen with a slide-out animation, and each matrix change
 * writes the displayed rectangle into a text view. The attacher is cleaned up in onDestroy, but
 * only if it was ever created.
 */
package com.solvito.tiku.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.util.Utils;
import com.solvito.yishi.R;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewPictureActivity extends Activity {

    /**
     * Format for the tap toast: each %.2f takes one percentage, and %% prints a literal percent
     * sign.
     */
    static final String PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %%";

    private ImageView mImageView;
    private TextView mCurrMatrixTv;
    private TextView mBack;

    /**
     * Null until the image has loaded, because it is created in onLoadingComplete; on a failed or
     * cancelled load it stays null, so the picture cannot be zoomed and no tap closes the screen.
     */
    private PhotoViewAttacher mAttacher;

    /**
     * The last tap toast is kept so that the next tap can cancel it instead of queueing behind it.
     */
    private Toast mCurrentToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window feature requests must come before setContentView, so these run first in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.TRANSPARENT);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_picture);

        findViewById();
        initData();
    }

    private void findViewById() {
        mImageView = findViewById(R.id.iv_photo);
        mCurrMatrixTv = findViewById(R.id.tv_current_matrix);    // 显示初始的  放大缩小 位置 矩阵
    }

    private void initData() {

        // getExtras() is used without a check, so the launching intent must carry the "previewURL"
        // extra.
        String URL = getIntent().getExtras().getString("previewURL");

        ExamApplication.imageLoader.displayImage(URL, mImageView, Utils.options, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                mAttacher = new PhotoViewAttacher(mImageView);

                // 点击监听
                mAttacher.setOnViewTapListener(new ViewTapListener());
                // 显示初始的  放大缩小 位置 矩阵
                mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
                mAttacher.setOnPhotoTapListener(new PhotoTapListener());
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mAttacher) {
            mAttacher.cleanup();
        }
    }

    private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

        @Override
        public void onPhotoTap(View view, float x, float y) {
            // x and y arrive as fractions of the picture's width and height; for example, a tap at
            // x = 0.25, y = 0.5 shows "X: 25.00 % Y:50.00 %".
            float xPercentage = x * 100f;
            float yPercentage = y * 100f;

            if (mCurrentToast != null) {
                mCurrentToast.cancel();
            }
            mCurrentToast = Toast.makeText(PreviewPictureActivity.this,
                    String.format(PHOTO_TAP_TOAST_STRING, xPercentage, yPercentage), Toast.LENGTH_SHORT);
            mCurrentToast.show();

        }
    }

    private class ViewTapListener implements PhotoViewAttacher.OnViewTapListener {

        @Override
        public void onViewTap(View view, float x, float y) {
            // overridePendingTransition is called right after finish so that the exit uses these
            // two animations.
            PreviewPictureActivity.this.finish();
            PreviewPictureActivity.this.overridePendingTransition(R.anim.animation, R.anim.animation_right_out);
        }
    }

    private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

        @Override
        public void onMatrixChanged(RectF rect) {
            // Shows the displayed rectangle as RectF.toString() formats it, with its left, top,
            // right and bottom.
            mCurrMatrixTv.setText(rect.toString());
        }
    }
}
