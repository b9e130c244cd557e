/*
 * Checks the music screen's player controls over its three bundled tracks. Each track's asset is
 * registered with Robolectric's media shadow under a data source built from its file descriptor
 * and offset. A create listener records every MediaPlayer the app makes. The test then clicks
 * play, pause, next and stop, and after each step compares the newest player's data source and
 * state, the shown title, and which of the play and pause icons is visible.
 */
package com.quaritec.massagechair.feature.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.feature.MainActivity;
import com.quaritec.massagechair.feature.MainActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicFragmentTest {

    /**
     * Players in the order the app created them; the last one is the player in use.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private MainActivity activity;

    @Test
    public void playPauseStopAndNextOverTheThreeTracks() throws Exception {
        // Each asset's data source is told apart by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "music@" + offset);
        List<DataSource> tracks = new ArrayList<>();
        for (String name : new String[]{"osim_ulove_relax", "osim_ulove_relax_two", "osim_ulove_relax_three"}) {
            AssetFileDescriptor afd = MainActivityTest.app().getAssets().openFd("music/" + name + ".mp3");
            DataSource track = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Gives each track a 1000 ms duration and no preparation delay, so prepare completes
            // at once.
            ShadowMediaPlayer.addMediaInfo(track, new ShadowMediaPlayer.MediaInfo(1000, 0));
            tracks.add(track);
        }
        // Set before the activity launches, so no player created during start-up is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        activity = MainActivityTest.launch();
        click(R.id.nav_music);
        String[] titles = {activity.getString(R.string.osim_ulove_relax),
                activity.getString(R.string.osim_ulove_relax_two), activity.getString(R.string.osim_ulove_relax_three)};

        click(R.id.iv_music_play);
        assertPlaying(tracks.get(0), titles[0], State.STARTED);
        MediaPlayer first = players.get(0);

        click(R.id.iv_music_pause);
        assertPlaying(tracks.get(0), titles[0], State.PAUSED);
        click(R.id.iv_music_play);
        // Resuming after a pause reuses the same player instead of creating a new one.
        assertSame(first, last());
        assertPlaying(tracks.get(0), titles[0], State.STARTED);

        click(R.id.iv_music_next);
        // Next releases the previous player, whose shadow then reports END.
        assertEquals(State.END, shadowOf(first).getState());
        assertPlaying(tracks.get(1), titles[1], State.STARTED);
        click(R.id.iv_music_next);
        assertPlaying(tracks.get(2), titles[2], State.STARTED);
        click(R.id.iv_music_next);
        // A third next wraps round from the last track back to the first.
        assertPlaying(tracks.get(0), titles[0], State.STARTED);

        click(R.id.iv_music_stop);
        assertEquals(State.END, shadowOf(last()).getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_music_play).getVisibility());
    }

    private void assertPlaying(DataSource track, String title, State state) {
        // Each check reads the newest player, since each next replaces the player in use.
        assertEquals(track, shadowOf(last()).getDataSource());
        assertEquals(state, shadowOf(last()).getState());
        assertEquals(title, ((TextView) activity.findViewById(R.id.tv_music_name)).getText().toString());
        boolean playing = state == State.STARTED;
        // The play and pause icons swap: while STARTED, play is GONE and pause is VISIBLE, and
        // otherwise the reverse holds.
        assertEquals(playing ? View.GONE : View.VISIBLE, activity.findViewById(R.id.iv_music_play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, activity.findViewById(R.id.iv_music_pause).getVisibility());
    }

    private MediaPlayer last() {
        return players.get(players.size() - 1);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idles the main looper so work the click posted, such as a fragment change, finishes
        // before the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
