/*
 * Plays one audio file, given by path, in a dialog fixed to the bottom of the screen with no
 * dimming, offering play/pause, restart, share and cancel controls. newInstance packs the title,
 * message and path into the arguments, and onCreateDialog builds the views and sets the player's
 * data source. The show listener prepares the player and starts a background ProgressUpdater that
 * polls the playback position into the progress bar every 200 ms. The click handlers and lifecycle
 * callbacks share the player, playbackState and the updater: onStop pauses and stops polling,
 * onStart replaces a stopped updater, and onDestroy stops it and releases the player.
 */
package com.talratec.android.tracker.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talratec.android.tracker.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AudioPlayerDialog extends DialogFragment {

    /**
     * Static, so the application context of the context passed to newInstance is shared by every
     * instance and is what builds the share URI.
     */
    private static Context appContext;
    /**
     * Only passed to and from the holder across state saving; the interface declares no methods.
     */
    private AudioPlayerListener listener;
    /**
     * Stays 0 until the show listener prepares the player, then holds one of the PlaybackState
     * constants.
     */
    private int playbackState;
    private MediaPlayer mediaPlayer;
    private ImageButton playStopButton;
    private ImageButton shareButton;
    private ImageButton replayButton;
    private Button cancelButton;
    /**
     * Null until the dialog is first shown. A stopped updater's loop has ended and cannot run
     * again, so onStart swaps in a new instance instead of reusing it.
     */
    private ProgressUpdater progressUpdater = null;
    private ProgressBar progressBar;

    /**
     * The static context is overwritten on every call, so the last caller's application context
     * serves every instance. The strings go into the arguments so they come back when the fragment
     * is recreated.
     */
    public static AudioPlayerDialog newInstance(final Context context, final String title, final String message, final String filepath) {
        final AudioPlayerDialog dialog = new AudioPlayerDialog();
        appContext = context.getApplicationContext();
        final Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("filepath", filepath);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        // Fragment fields are lost on recreation, so the listener is parked in the process-wide
        // holder before the state is saved.
        AudioListenerHolder.getInstance().setListener(this.listener);
        super.onSaveInstanceState(outState);
    }

    public interface AudioPlayerListener {
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {

        // A non-null saved state means recreation, so the listener that onSaveInstanceState left
        // in the holder is read back.
        if (savedInstanceState != null) {
            this.listener = AudioListenerHolder.getInstance().getListener();
        }

        final String title = this.getArguments().getString("title");
        final String message = this.getArguments().getString("message");
        final String filepath = this.getArguments().getString("filepath");
        final Dialog dialog = new Dialog(this.getActivity());

        dialog.setContentView(R.layout.dialog_audio_play);

        dialog.setTitle(title);

        final TextView textView1 = (TextView) dialog.findViewById(R.id.editText_text1);
        textView1.setText(message);

        dialog.setCanceledOnTouchOutside(false);

        // A new player is made each time the dialog is built. A failing setDataSource is only
        // logged here and leaves the player without a source.
        this.mediaPlayer = new MediaPlayer();
        try {
            this.mediaPlayer.setDataSource(filepath);
        } catch (final IOException e) {
            e.printStackTrace();
        }

        // playStop
        this.playStopButton = (ImageButton) dialog.findViewById(R.id.btn_play_stop);
        this.playStopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The toggle follows the player's own isPlaying rather than playbackState. The
                // icon argument is 1 after pausing (play icon) and 0 after starting (pause icon).
                if (AudioPlayerDialog.this.mediaPlayer.isPlaying()) {
                    AudioPlayerDialog.this.mediaPlayer.pause();
                    AudioPlayerDialog.this.playbackState = PlaybackState.PAUSED;
                    AudioPlayerDialog.this.updatePlayButton(1);
                } else {
                    AudioPlayerDialog.this.mediaPlayer.start();
                    AudioPlayerDialog.this.playbackState = PlaybackState.PLAYING;
                    AudioPlayerDialog.this.updatePlayButton(0);
                }
            }
        });

        this.shareButton = (ImageButton) dialog.findViewById(R.id.btn_share);
        this.shareButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                final Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("audio/*");
                final File audioFile = new File(filepath);
                // The file path becomes a content URI through FileProvider under the fixed
                // authority, using the static application context. The authority has to match the
                // FileProvider the app registers, or getUriForFile throws.
                final Uri audioUri = FileProvider.getUriForFile(AudioPlayerDialog.appContext, "com.talratec.android.tracker.provider", audioFile);
                sendIntent.putExtra(Intent.EXTRA_STREAM, audioUri);
                AudioPlayerDialog.this.startActivity(Intent.createChooser(sendIntent, "Share Sound File"));
            }
        });

        // progress
        this.progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar);

        // replay
        this.replayButton = (ImageButton) dialog.findViewById(R.id.btn_replay);
        this.replayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Restart only rewinds. A paused player stays paused at position 0, and the icon
                // is just resynced with the current play state.
                AudioPlayerDialog.this.mediaPlayer.seekTo(0);
                if (AudioPlayerDialog.this.mediaPlayer.isPlaying()) {
                    AudioPlayerDialog.this.updatePlayButton(0);
                } else {
                    AudioPlayerDialog.this.updatePlayButton(1);
                }
            }
        });

        //Cancel
        this.cancelButton = (Button) dialog.findViewById(R.id.button_cancel);
        this.cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Cancelling, rather than dismissing, routes through onCancel, which stops
                // progress polling.
                dialog.cancel();
            }

        });

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialogInterface) {
                try {
                    // 0: the player has not been prepared yet; the updater is created and started
                    // only then.
                    if (AudioPlayerDialog.this.playbackState == 0) {
                        // The updater is assigned before prepare, so onCancel and onDestroy still
                        // find a non-null updater when prepare throws.
                        AudioPlayerDialog.this.progressUpdater =
                                new ProgressUpdater();
                        AudioPlayerDialog.this.mediaPlayer.prepare();
                        final Thread th = new Thread(AudioPlayerDialog.this.progressUpdater);
                        th.start();
                        // Marking PREPARED keeps later shows of the same dialog from preparing and
                        // starting a thread again.
                        AudioPlayerDialog.this.playbackState = PlaybackState.PREPARED;
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                    // When preparation fails, only the playback controls are disabled; share and
                    // cancel keep working.
                    AudioPlayerDialog.this.playStopButton.setEnabled(false);
                    AudioPlayerDialog.this.replayButton.setEnabled(false);
                } catch (final IllegalStateException e) {
                    e.printStackTrace();
                    AudioPlayerDialog.this.playStopButton.setEnabled(false);
                    AudioPlayerDialog.this.replayButton.setEnabled(false);
                }
            }
        });

        //Set position
        final Window window = dialog.getWindow();
        final WindowManager.LayoutParams wlp = window.getAttributes();
        // Gravity and the cleared dim flag leave the screen behind the bottom-anchored dialog
        // fully visible.
        wlp.gravity = Gravity.BOTTOM;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        return dialog;
    }

    /**
     * A state of 0 shows the pause icon (audio playing); every other value shows the play icon.
     */
    public final void updatePlayButton(final int state) {
        if (state == 0) {
            this.playStopButton.setImageResource(R.drawable.ic_pause_black_24dp);
        } else {
            this.playStopButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // A new polling thread starts only when the existing updater was stopped, as happens in
        // onStop while audio is playing. A null updater means the dialog has not been shown yet,
        // and the show listener will create one.
        if (this.progressUpdater != null && this.progressUpdater.stopFlag.get()) {
            this.progressUpdater = new ProgressUpdater();
            new Thread(this.progressUpdater).start();
        }
    }

    @Override
    public final void onStop() {
        // The player is paused and the updater stopped only when audio is still playing at stop
        // time; onStart starts a new updater.
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
            this.playbackState = PlaybackState.PAUSED;
            this.updatePlayButton(1);
            // Stopping the poll while paused lets the thread exit; without it the loop would keep
            // running while the fragment is stopped.
            this.progressUpdater.stop();
        }
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // Polling is told to stop before the player is released, since the loop reads the player's
        // position.
        if (this.progressUpdater != null) {
            this.progressUpdater.stop();
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public final void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        // Only progress polling stops on cancel; the player is released later, in onDestroy.
        this.progressUpdater.stop();

    }

    /**
     * Integer states for playbackState. None of them is 0, so 0 is left free to mean "not prepared
     * yet".
     */
    public static final class PlaybackState {
        public static final int PAUSED = 1;
        public static final int STOPPED = 2;
        public static final int PLAYING = 3;
        public static final int PREPARED = 4;
        private static final int[] values = {PAUSED, STOPPED, PLAYING, PREPARED};

        protected PlaybackState() {
        }
    }

    /**
     * Runs on its own thread until stop() is called. The AtomicBoolean makes a stop set on the UI
     * thread visible to the polling loop.
     */
    private final class ProgressUpdater implements Runnable {

        private AtomicBoolean stopFlag = new AtomicBoolean(false);

        public void stop() {
            this.stopFlag.set(true);
        }

        @Override
        public void run() {
            while (!stopFlag.get()) {
                // Percent played comes from a floating-point ratio. For example, a position of
                // 30000 ms in a 120000 ms file gives 0.25 × 100 = 25.
                progressBar.setProgress((int) ((double) AudioPlayerDialog.this.mediaPlayer.getCurrentPosition() / (double) AudioPlayerDialog.this.mediaPlayer.getDuration() * 100));

                try {
                    // Any exception during the sleep is swallowed, so only the stop flag ends the
                    // loop.
                    Thread.sleep(200);
                } catch (final Exception e) {
                }
            }
        }
    }

    /**
     * A lazily created singleton with one slot. It carries the latest saved listener across
     * recreation, and each save overwrites it.
     */
    private static final class AudioListenerHolder {
        private static AudioListenerHolder instance;
        private AudioPlayerListener listener;

        private AudioListenerHolder() {
        }

        static AudioListenerHolder getInstance() {
            if (instance == null) {
                instance = new AudioListenerHolder();
            }
            return instance;
        }

        final AudioPlayerListener getListener() {
            return this.listener;
        }

        final void setListener(final AudioPlayerListener listener) {
            this.listener = listener;
        }
    }
}
