/*
 * Shows the song history in a ListView. The adapter is bound once to the songs list. Each onResume
 * fetches the History data on a new background thread, parses every track into a Song and swaps
 * the list on the UI thread. Titles are split on " - " into artist and title, and the small
 * artwork URL is kept only when ConfigSingleton reports live.
 */
package com.calteto.m3e65adf13;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {
    View v;
    /**
     * Set in onAttach when the context is an Activity; getHistory posts through its runOnUiThread.
     */
    Activity activity;
    /**
     * The adapter holds this same list. Tracks are read on a background thread; the list is
     * refilled and the adapter notified on the UI thread.
     */
    ArrayList<Song> songs = new ArrayList<>();
    SongHistoryListAdapter songHistoryListAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            activity =(Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.song_history, container, false);

        initListView();

        return v;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Refetches on every resume, so returning to the screen refreshes the list.
        getHistory();

        super.onResume();
    }

    private void initListView() {
        songHistoryListAdapter = new SongHistoryListAdapter(v.getContext(), songs);
        ListView listView = v.findViewById(R.id.lvMain);
        listView.setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {
        // A new thread per call keeps the network request off the main thread.
        new Thread() {
            @Override
            public void run() {
                JSONObject history = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();

                if(history != null) {
                    try {
                        JSONArray tracks = history.getJSONArray("tracks");

                        // The list is replaced only after every track has been read. A null
                        // response or a missing array or field leaves the previous list shown.
                        final ArrayList<Song> fetched = new ArrayList<>();

                        for(int i = 0; i < tracks.length(); i++) {
                            JSONObject track = tracks.getJSONObject(i);
                            String artist;
                            String title;
                            String fullTitle = track.getString("title");

                            // Titles come as "Artist - Title"
                            if(!fullTitle.contains(" - ")) {
                                title = fullTitle;
                                artist = "";
                            } else {
                                // Same split as the notification updater: "A - B" gives artist A,
                                // title B; parts after the second are dropped.
                                String[] arr = fullTitle.split(" - ");

                                if(arr.length == 0) {
                                    title = "";
                                    artist = "";
                                } else if (arr.length == 1) {
                                    title = arr[0];
                                    artist = "";
                                } else {
                                    title = arr[1];
                                    artist = arr[0];
                                }
                            }

                            if(config.getLive()) {
                                // Constructor order is title, artist, image, bigImage, time; only
                                // the small artwork is filled.
                                fetched.add(new Song(title, artist, track.getString("artwork_url"), "", ""));
                            } else {
                                fetched.add(new Song(title, artist, "", "", ""));
                            }
                        }

                        // ListView requires its adapter's data to change on the UI thread, so
                        // clearing, refilling and notifyDataSetChanged all run there together.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(fetched);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
