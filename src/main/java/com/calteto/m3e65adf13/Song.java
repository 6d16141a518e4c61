/*
 * Holds one history row; the constructor takes the two image URLs before time, unlike the field
 * order.
 */
package com.calteto.m3e65adf13;

public class Song {
    String title;
    String artist;
    String time;
    String imageUrl;
    String bigImageUrl;

    Song(String _title, String _artist, String _image, String _bigImage, String _time) {
        title = _title;
        artist = _artist;
        time = _time;
        imageUrl = _image;
        bigImageUrl = _bigImage;
    }
}
