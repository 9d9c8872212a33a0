package daldetra.chariya.offline;

final class Audio115373$18 implements Runnable {
        final Audio115373 audio;
        final AudioItem item;
        
        Audio115373$18(Audio115373 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void run() {
                // Show the track info with only the item's own details.
                audio.removeDialog(3);
                Audio115373.access$5400(audio);
                Audio115373.access$5600(audio);
                
                audio.trackInfoTitle = item.title;
                // Cleared explicitly so details from a previously shown item do not carry over
                // into dialog 2.
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
                audio.trackInfoShoutcast = "";
                audio.trackInfoDescription = item.description;
                Audio115373.access$5100(audio);
                audio.showingTrackInfo = true;
                audio.showDialog(2);
        }
}
