package com.Evnotro.Dj2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /** A screen in miniature: it only records what the rows report. */
    public static class ListActivity extends Activity
            implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
        final List<String> events = new ArrayList<>();
        RecyclerView list;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            list = new RecyclerView(this);
            list.setLayoutManager(new LinearLayoutManager(this));
            setContentView(list);
        }

        @Override
        public void onItemClick(int position) {
            events.add("click " + position);
        }

        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int position) {
            menu.add(6, position, 0, "Info");
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            events.add("menu " + item.getGroupId() + "/" + item.getItemId());
            return true;
        }
    }

    @Test
    public void rowsShowTracksAndReportTapsAndContextMenuItems() {
        ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        Playlist playlist = builder.addTracks(activity, R.array.Audio618963_track_files, R.array.Audio618963_track_titles,
                R.array.Audio618963_track_descriptions, R.array.Audio618963_track_types).build();
        playlist.setCurrentIndex(1);
        activity.list.setAdapter(new PlaylistAdapter(activity, activity, activity, playlist, R.layout.audio_list_row_audio618963));
        activity.list.measure(0, 0);
        activity.list.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();

        View row = activity.list.getChildAt(1);
        TextView title = row.findViewById(R.id.row_title);
        assertEquals("Tone B", title.getText().toString());
        assertEquals("One second of a 660 Hz tone", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        assertTrue(row.isActivated());
        assertFalse(activity.list.getChildAt(0).isActivated());

        row.performClick();
        assertTrue(row.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[click 1, menu 6/1]", activity.events.toString());
    }
}
