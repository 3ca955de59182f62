/*
 * Builds a plain list of screen titles at startup and, when a row is tapped, starts the matching
 * activity by its class name.
 */
package com.Evnotro.Dj2020;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the seven screens by title and opens the one tapped. */
public class MainActivity extends AppCompatActivity {
    /**
     * Simple class names inside this package, in the same order as TITLES; a row's position
     * indexes both arrays, so they must stay parallel.
     */
    static final String[] SCREENS = {"Audio618962", "Audio618963", "Audio618964", "Audio618967", "Audio618972", "Audio618975", "Audio618976"};
    static final int[] TITLES = {R.string.Audio618962_activity_title, R.string.Audio618963_activity_title,
            R.string.Audio618964_activity_title, R.string.Audio618967_activity_title, R.string.Audio618972_activity_title,
            R.string.Audio618975_activity_title, R.string.Audio618976_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        // A fixed id lets the framework save and restore the view's state when the activity is
        // recreated.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The class name is the package name plus the simple name, so each screen must
                // live in the app's package and be declared in the manifest, or startActivity
                // throws ActivityNotFoundException.
                startActivity(new Intent().setClassName(MainActivity.this, getPackageName() + "." + SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
