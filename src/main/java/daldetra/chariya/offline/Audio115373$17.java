package daldetra.chariya.offline;

final class Audio115373$17 implements TrackInfoCallback  {
        final Audio115373 audio;
        final AudioItem item;
        
        Audio115373$17(Audio115373 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
            audio.removeDialog(3);
            Audio115373.access$5400(audio);
            audio.trackInfoTitle = item.title;

            // A null result still shows the dialog, with artist, album and year blanked so values
            // from an earlier item are not shown.
            if ( trackInfo == null ) {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            } else {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            }

            // Always cleared on this path.
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;

            Audio115373.access$5100(audio);
            audio.showingTrackInfo = true;
            Audio115373.access$5600(audio);
            audio.showDialog(2);
		}
}
