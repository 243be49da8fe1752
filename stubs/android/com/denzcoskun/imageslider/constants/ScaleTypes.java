/*
 * Stand-in for com.denzcoskun.imageslider.constants.ScaleTypes of the ImageSlider library
 * (com.github.denzcoskun:ImageSlideshow), which is published only on JitPack, a registry not
 * reachable here. Only FIT is used by the app.
 */
package com.denzcoskun.imageslider.constants;

public enum ScaleTypes {
    FIT
}
