/*
 * Handles a failed track-info fetch by closing dialog 3 and showing a long toast, with audio as
 * the Context.
 */
package daldetra.chariya.offline;

import android.widget.Toast;

final class Audio115375_TrackInfoError implements Runnable
{

	final Audio115375 audio;

	Audio115375_TrackInfoError(final Audio115375 audio)
	{
		super();
		this.audio = audio;
	}

	@Override
	public void run()
	{

		// Removes dialog 3 and shows a toast instead of the track info dialog.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
