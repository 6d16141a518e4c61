/*
 * Turns a list of Song objects into rows of the song_item layout, filling in title, artist and
 * time text and handing each image URL to an ImageLoader. The adapter keeps the caller's list
 * itself rather than a copy, so rows show whatever that list holds when views are rebuilt.
 */
package com.calteto.m3e65adf13;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Song> objects;

    public ImageLoader imageLoader;

    SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        ctx = context;
        objects = songs;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        imageLoader = new ImageLoader();
        imageLoader.clearCache();
    }

    @Override
    public int getCount() {
        return objects.size();
    }
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever items are inserted or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is; inflating with attachToRoot false leaves adding the row
        // to the list view.
        if (view == null) {
            view = lInflater.inflate(R.layout.song_item, parent, false);
        }

        // For positions past the end, the view is returned untouched, so a recycled row keeps its
        // old content.
        if (position < getCount()){
            Song song = getSong(position);

            // A null entry also leaves a recycled row showing its previous song.
            if (song != null) {

                ((TextView) view.findViewById(R.id.songTitle)).setText(song.title);
                ((TextView) view.findViewById(R.id.songArtist)).setText(song.artist);
                ((TextView) view.findViewById(R.id.songTime)).setText(song.time);
                imageLoader.DisplayImage(song.imageUrl, view.findViewById(R.id.songImage), R.drawable.avatar);
            }
        }

        return view;
    }

    Song getSong(int position) {
        return ((Song) getItem(position));
    }
}
