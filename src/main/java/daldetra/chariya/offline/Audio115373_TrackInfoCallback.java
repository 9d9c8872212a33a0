/*
 * Handles a track-info lookup result for one item. It removes dialog 3 and hides progress, then
 * sets title and description from the item, and artist, album and year from the result when there
 * is one. Finally it refreshes the views, sets _showingTrackInfo, resets the track-info state and
 * opens dialog 2.
 */
package daldetra.chariya.offline;

final class Audio115373_TrackInfoCallback implements TrackInfoCallback  {
        final Audio115373 audio;
        final AudioItem item;
        
        Audio115373_TrackInfoCallback(Audio115373 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
            audio.removeDialog(3);
            audio.hideProgress();
            audio._trackInfoTitle = item.title;

            // A null result still shows the dialog, with artist, album and year blanked so values
            // from an earlier item are not shown.
            if ( trackInfo == null ) {
                audio._trackInfoArtist = "";
                audio._trackInfoAlbum = "";
                audio._trackInfoYear = "";
            } else {
                audio._trackInfoArtist = trackInfo.artist;
                audio._trackInfoAlbum = trackInfo.album;
                audio._trackInfoYear = trackInfo.year;
            }

            // Always cleared on this path.
            audio._trackInfoShoutcast = "";
            audio._trackInfoDescription = item.description;

            audio.updateTrackInfoViews();
            audio._showingTrackInfo = true;
            // Here the state is reset after the fields are filled and the views refreshed;
            // Audio115373_BasicTrackInfo resets it before filling.
            audio.resetTrackInfoState();
            audio.showDialog(2);
		}
}
