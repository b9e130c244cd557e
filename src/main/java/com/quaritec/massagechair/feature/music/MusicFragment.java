/*
 * Plays one of three looping MP3 assets with play, pause, stop and next controls. The player and
 * the song index are static, so playback and the current song outlive one fragment instance, and
 * initView and initMusic read them to restore the pause button and label when a view is created
 * while music plays. Each path in this class that drops the player stops and releases it first.
 */
package com.quaritec.massagechair.feature.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quaritec.massagechair.R;
import com.quaritec.massagechair.util.Analytics;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MusicFragment extends Fragment {

    public static final String TAG = "Music";

    /**
     * Null whenever nothing is loaded; set by playMusic and cleared by the stop button, by
     * playMusic itself and by onDestroy.
     */
    private static MediaPlayer mediaPlayer;

    private static final String MUSIC_PATH = "music";

    /**
     * Per instance and false at start, so on a fresh fragment a play tap restarts the song instead
     * of resuming it.
     */
    private boolean isPaused = false;

    private ImageView iv_music_play;
    private ImageView iv_music_pause;
    private TextView tv_music_name;

    private List<String> musicFileName;
    private List<String> musicDisplayName;

    /**
     * Index into both name lists; kept static so a recreated fragment labels the song that is
     * still playing.
     */
    private static int currentSongIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("onCreateView");
        View view = inflater.inflate(R.layout.fragment_music, container, false);
        initView(view);
        initMusic();
        return view;
    }

    private void initView(View v) {
        iv_music_play = v.findViewById(R.id.iv_music_play);
        iv_music_pause = v.findViewById(R.id.iv_music_pause);
        tv_music_name = v.findViewById(R.id.tv_music_name);

        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            showPauseBtn();
        }

        iv_music_play.setOnClickListener(view -> {
            // Resume only when paused with a live player; after stop the player is null, so the
            // tap reloads the current song from its beginning.
            if (isPaused && mediaPlayer != null) {
                mediaPlayer.start();
                showPauseBtn();
            } else {
                playMusic();
            }
        });

        iv_music_pause.setOnClickListener(view -> {

            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }

            isPaused = true;
            showPlayBtn();

        });

        v.findViewById(R.id.iv_music_stop).setOnClickListener(view -> {
            showPlayBtn();
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        });

        v.findViewById(R.id.iv_music_next).setOnClickListener(view -> {
            // Wraps around the list: with three songs, index 2 becomes (2 + 1) % 3 = 0.
            currentSongIndex = ((currentSongIndex + 1) % musicFileName.size());
            playMusic();
        });
    }

    private void initMusic() {
        musicFileName = new ArrayList<>();
        musicFileName.add("osim_ulove_relax.mp3");
        musicFileName.add("osim_ulove_relax_two.mp3");
        musicFileName.add("osim_ulove_relax_three.mp3");
        musicDisplayName = new ArrayList<>();
        musicDisplayName.add(getString(R.string.osim_ulove_relax));
        musicDisplayName.add(getString(R.string.osim_ulove_relax_two));
        musicDisplayName.add(getString(R.string.osim_ulove_relax_three));

        // The label is filled only for a playing player; a paused one leaves the layout's default
        // text.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            tv_music_name.setText(musicDisplayName.get(currentSongIndex));
        }
    }

    private void playMusic() {
        isPaused = false;
        tv_music_name.setText(musicDisplayName.get(currentSongIndex));
        showPauseBtn();
        try {
            // Release the previous player before creating a new one so two players do not overlap.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            mediaPlayer = new MediaPlayer();
            AssetFileDescriptor afd = getActivity().getAssets().openFd(MUSIC_PATH + "/" + musicFileName.get(currentSongIndex));
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // setDataSource has taken what it needs once it returns, so the descriptor is closed
            // right away.
            afd.close();
            mediaPlayer.setLooping(true);
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            // Prepares off the calling thread; the listener above starts playback once preparation
            // finishes.
            mediaPlayer.prepareAsync();

            Bundle param = new Bundle();
            param.putInt(Analytics.PARAM_MUSIC_ID, currentSongIndex);
            Analytics.logEvent(Analytics.EVENT_MUSIC_PLAYED, param);

        } catch (Exception e) {
            Timber.e(e);
        }
    }

    private void showPlayBtn() {
        iv_music_pause.setVisibility(View.GONE);
        iv_music_play.setVisibility(View.VISIBLE);
    }

    private void showPauseBtn() {
        iv_music_play.setVisibility(View.GONE);
        iv_music_pause.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
