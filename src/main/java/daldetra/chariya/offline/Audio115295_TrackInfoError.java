/*
 * Runs when fetching track info fails: it closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info text, using owner as the Context.
 */
package daldetra.chariya.offline;

import android.widget.Toast;

final class Audio115295_TrackInfoError implements Runnable {
    final Audio115295 owner;

    Audio115295_TrackInfoError(Audio115295 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // On failure, dialog 3 is removed before the toast is shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
