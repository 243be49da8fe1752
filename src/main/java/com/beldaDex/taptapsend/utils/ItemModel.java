/*
 * Immutable record of four strings fixed by the constructor. Title, description and image URL each
 * have a getter that returns the stored value.
 */
package com.beldaDex.taptapsend.utils;

public class ItemModel {
    private final String title;
    private final String description;
    private final String imageUrl;
    private final String exchar;

    public ItemModel(String title, String description, String imageUrl, String exchar) {
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.exchar = exchar;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
