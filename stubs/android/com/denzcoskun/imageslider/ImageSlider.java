/*
 * Stand-in for com.denzcoskun.imageslider.ImageSlider of the ImageSlider library
 * (com.github.denzcoskun:ImageSlideshow), which is published only on JitPack, a registry not
 * reachable here. A small view usable from XML: it shows one slide at a time with Picasso and
 * moves to the next slide every 3 seconds while it is attached to a window.
 */
package com.denzcoskun.imageslider;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.denzcoskun.imageslider.constants.ScaleTypes;
import com.denzcoskun.imageslider.models.SlideModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ImageSlider extends FrameLayout {
    private static final long PERIOD = 3000;
    private final ImageView imageView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<SlideModel> slides = new ArrayList<>();
    private int position;
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (!slides.isEmpty()) {
                position = (position + 1) % slides.size();
                show();
            }
            handler.postDelayed(this, PERIOD);
        }
    };

    public ImageSlider(Context context) {
        this(context, null);
    }

    public ImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setImageList(List<SlideModel> imageList) {
        slides.clear();
        slides.addAll(imageList);
        position = 0;
        show();
        handler.removeCallbacks(next);
        if (isAttachedToWindow()) {
            handler.postDelayed(next, PERIOD);
        }
    }

    public void setImageList(List<SlideModel> imageList, ScaleTypes scaleType) {
        setImageList(imageList);
    }

    private void show() {
        if (!slides.isEmpty()) {
            Picasso.get().load(slides.get(position).getImageUrl()).into(imageView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        handler.removeCallbacks(next);
        handler.postDelayed(next, PERIOD);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
