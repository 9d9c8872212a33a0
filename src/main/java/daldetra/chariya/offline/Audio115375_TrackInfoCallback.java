/*
 * Shows the result of a track-info lookup for one item. It removes dialog 3, hides progress and
 * fills audio's fields, taking artist, album and year from the result only when it is not null. It
 * then refreshes the views, sets showingTrackInfo, resets the track-info state and opens dialog 2.
 */
package daldetra.chariya.offline;

final class Audio115375_TrackInfoCallback implements TrackInfoCallback
{

	final Audio115375 audio;
	final AudioItem item;

	Audio115375_TrackInfoCallback(final Audio115375 audio, final AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo)
	{

		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.hideProgress();
		audio.trackInfoTitle = item.title;
		// A null result clears artist, album and year, so values from a previous item never show.
		if (trackInfo != null)
		{

			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is always blank on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.resetTrackInfoState();
		audio.showDialog(2);
	}

}
