/*
 * Stand-in for com.denzcoskun.imageslider.models.SlideModel of the ImageSlider library
 * (com.github.denzcoskun:ImageSlideshow), which is published only on JitPack, a registry not
 * reachable here. Holds one slide: an image URL and its scale type (the slider shows every
 * slide fitted, the only type the app uses).
 */
package com.denzcoskun.imageslider.models;

import com.denzcoskun.imageslider.constants.ScaleTypes;

public class SlideModel {
    private final String imageUrl;
    private final ScaleTypes scaleType;

    public SlideModel(String imageUrl, ScaleTypes scaleType) {
        this.imageUrl = imageUrl;
        this.scaleType = scaleType;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
