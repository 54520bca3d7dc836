/*
 * Builds a single-choice list of the files in the public Music directory whose names end in a
 * known audio extension, and checks the entry whose path equals the selectedPath extra. Clicking
 * an entry returns that file to the caller and closes the screen; leaving with back gives the
 * default cancelled result. audioFiles and names share indexes, which is how a clicked position
 * maps back to its File.
 */
package com.brisavio.alarm.lib.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the audio files of the device's Music folder with the one at the "selectedPath" extra
 * marked. Picking one returns its path ("firedSoundPath") and name ("filename") with RESULT_OK.
 */
public class AudioListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final List<File> audioFiles = new ArrayList<File>();
        // listFiles returns null when the folder is missing or unreadable, which leaves the list
        // empty.
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).listFiles();
        if (files != null) {
            // File ordering compares pathnames, so within the folder the entries are alphabetical,
            // case-sensitive on Unix-like systems.
            Arrays.sort(files);
            for (File file : files) {
                // The name is lowercased first, so "Song.MP3" is kept; matches() must fit the
                // whole name, so "a.mp3.bak" is left out, and folders are excluded by isFile().
                if (file.isFile() && file.getName().toLowerCase().matches(".*\\.(mp3|wav|ogg|m4a|aac|flac|amr|mid|midi|wma)")) {
                    audioFiles.add(file);
                }
            }
        }

        List<String> names = new ArrayList<String>();
        for (File file : audioFiles) {
            names.add(file.getName());
        }

        ListView listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
        // A null selectedPath, or one that matches no file, leaves nothing checked.
        String selectedPath = getIntent().getStringExtra("selectedPath");
        for (int i = 0; i < audioFiles.size(); i++) {
            if (audioFiles.get(i).getPath().equals(selectedPath)) {
                listView.setItemChecked(i, true);
            }
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes audioFiles because names was built from it in the same order.
                File file = audioFiles.get(position);
                setResult(RESULT_OK, new Intent().putExtra("firedSoundPath", file.getPath())
                        .putExtra("filename", file.getName()));
                finish();
            }
        });
        setContentView(listView);
    }
}
