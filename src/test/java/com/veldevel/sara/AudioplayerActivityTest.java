/*
 * Tests AudioplayerActivity under Robolectric. Starting the activity must fill the track list from
 * the playlist, and tapping a track shows a progress dialog that is then replaced by a dialog with
 * the track's tags or by a toast. ShadowMediaMetadataRetriever supplies the tags or a failure for
 * each path, and AppRunner waits for the playlist broadcasts. startApp and titlesShown are static
 * so that AudioplayerStart can reuse them.
 */
package com.veldevel.sara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    /**
     * Broadcast names are the PlaylistManager action prefix followed by "broadcast.".
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix() + "broadcast.";

    private final AppRunner runner = new AppRunner(PREFIX + "PLAYLIST_LOADED", PREFIX + "PLAYLIST_SAVED");

    @After
    public void stopServices() {
        runner.close();
    }

    /** Starts the app as its launcher does and waits until the list shows the playlist. */
    static RecyclerView startApp(AppRunner runner, ActivityController<AudioplayerActivity> app, String playlistArrived) {
        // setup() takes the activity through create, start and resume. await then runs the
        // services it started until the playlist broadcast arrives, and the last idle lets the
        // list bind its rows.
        app.setup();
        runner.await(playlistArrived);
        RecyclerView list = app.get().findViewById(R.id.track_list);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * Reads only the rows currently attached to the list, so it assumes every row is a TextView
     * and every track is on screen.
     */
    static String[] titlesShown(RecyclerView list) {
        String[] titles = new String[list.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = ((TextView) list.getChildAt(i)).getText().toString();
        }
        return titles;
    }

    @Test
    public void listsThePlaylistExpandedAtFirstAndLoadedAfter() {
        String[] titles = runner.app.getResources().getStringArray(R.array.playlist_titles);
        ActivityController<AudioplayerActivity> first = Robolectric.buildActivity(AudioplayerActivity.class);
        assertArrayEquals(titles, titlesShown(startApp(runner, first, PREFIX + "PLAYLIST_SAVED")));
        // The first activity is destroyed before the second one starts.
        first.destroy();

        // With no current playlist, the second start is expected to announce PLAYLIST_LOADED
        // rather than PLAYLIST_SAVED.
        PlaylistManager.setCurrentPlaylist(null);
        assertArrayEquals(titles, titlesShown(startApp(runner, Robolectric.buildActivity(AudioplayerActivity.class), PREFIX + "PLAYLIST_LOADED")));
    }

    /** Taps a track and waits until its info or a toast shows; gives a field of dialog 2 if it is up. */
    private TextView pickTrack(int position, int field) throws InterruptedException {
        RecyclerView list = startApp(runner, Robolectric.buildActivity(AudioplayerActivity.class), PREFIX + "PLAYLIST_SAVED");
        list.getChildAt(position).performClick();
        // Polls up to 500 times at 10 ms (about 5 s) while the progress dialog is still the latest
        // and no toast has appeared.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null means the progress dialog was still the latest dialog, as happens when TrackLoader
        // fails and only a toast is shown.
        return dialog instanceof ProgressDialog ? null : (TextView) dialog.findViewById(field);
    }

    @Test
    public void showsATracksTags() throws Exception {
        String path = runner.app.getResources().getStringArray(R.array.playlist_files)[1];
        // The tags are registered for the path of track 1 before it is tapped.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Vel");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "River Song");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Water");
        TextView artist = pickTrack(1, R.id.track_artist);
        View fields = (View) artist.getParent();
        assertEquals("Path: " + path, ((TextView) fields.findViewById(R.id.track_path)).getText().toString());
        assertEquals("Artist: Vel", artist.getText().toString());
        assertEquals("Title: River Song", ((TextView) fields.findViewById(R.id.track_title)).getText().toString());
        assertEquals("Album: Water", ((TextView) fields.findViewById(R.id.track_album)).getText().toString());
        assertEquals("Type: audio/mpeg", ((TextView) fields.findViewById(R.id.track_type)).getText().toString());
    }

    @Test
    public void showsEmptyFieldsForATrackWithNoTags() throws Exception {
        // Track 0 has no registered tags, so TrackLoader sees all three as null, sends its type -3
        // message and returns no TrackInfo; the fields show empty values.
        TextView artist = pickTrack(0, R.id.track_artist);
        assertEquals("Artist: ", artist.getText().toString());
        View fields = (View) artist.getParent();
        assertEquals(runner.app.getString(R.string.track_has_no_info),
                ((TextView) fields.findViewById(R.id.track_message)).getText().toString());
    }

    @Test
    public void showsAToastForATrackThatCantBeRead() throws Exception {
        String path = runner.app.getResources().getStringArray(R.array.playlist_files)[2];
        // The IllegalArgumentException is a RuntimeException, which TrackLoader catches and
        // reports as a failure with message type -1.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        assertEquals(null, pickTrack(2, R.id.track_artist));
        assertEquals(runner.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // dialog 3 alone
    }
}
