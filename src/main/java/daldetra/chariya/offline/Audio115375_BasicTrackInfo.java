/*
 * Opens dialog 2 for an item when only its own details are known. After dialog 3 is removed,
 * progress hidden and audio's track-info state reset, it fills title and description, refreshes
 * the views and sets showingTrackInfo.
 */
package daldetra.chariya.offline;

final class Audio115375_BasicTrackInfo implements Runnable
{

	final Audio115375 audio;
	final AudioItem item;

	Audio115375_BasicTrackInfo(final Audio115375 audio, final AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run()
	{

		// Fallback that shows only the item's title and description, with every other field blank.
		audio.removeDialog(3);
		audio.hideProgress();
		audio.resetTrackInfoState();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
