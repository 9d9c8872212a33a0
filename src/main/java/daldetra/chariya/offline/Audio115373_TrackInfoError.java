/*
 * Runs when a track-info fetch fails: it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, using audio as the Context.
 */
package daldetra.chariya.offline;

import android.widget.Toast;

final class Audio115373_TrackInfoError implements Runnable {
        final Audio115373 audio;
        
        Audio115373_TrackInfoError(Audio115373 audio) {
            this.audio = audio;
        }

        @Override
        public void run() { 
                // Removes dialog 3 first, as the success paths do, then reports that no track info
                // could be fetched.
                audio.removeDialog(3);
                Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
}
