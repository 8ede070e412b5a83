package com.veldevel.sara;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as its launcher does, lets the playlist come in and prints the
 * track titles its list shows. Not part of the test run: mvn -B -q test -Dtest=AudioplayerStart
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerStart {

    @Test
    public void start() {
        // The first start, with no saved playlist, sends PLAYLIST_EXPANDED once the list is built.
        String expanded = PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        // try-with-resources closes the runner, ending its receiver and services with the run.
        try (AppRunner runner = new AppRunner(expanded)) {
            String[] titles = AudioplayerActivityTest.titlesShown(
                    AudioplayerActivityTest.startApp(runner, Robolectric.buildActivity(AudioplayerActivity.class), expanded));
            System.out.println("The track list shows " + titles.length + " tracks:");
            for (String title : titles) {
                System.out.println("  " + title);
            }
        }
    }
}
