/*
 * Shows dialog 2 for an item with no looked-up details. It removes dialog 3, hides progress and
 * resets audio's track-info state before filling anything. Title and description come from the
 * item and the rest are blanked. The views are then refreshed and _showingTrackInfo is set before
 * the dialog opens.
 */
package daldetra.chariya.offline;

final class Audio115373_BasicTrackInfo implements Runnable {
        final Audio115373 audio;
        final AudioItem item;
        
        Audio115373_BasicTrackInfo(Audio115373 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public void run() {
                // Show the track info with only the item's own details.
                audio.removeDialog(3);
                audio.hideProgress();
                audio.resetTrackInfoState();
                
                audio._trackInfoTitle = item.title;
                // Cleared explicitly so details from a previously shown item do not carry over
                // into dialog 2.
                audio._trackInfoArtist = "";
                audio._trackInfoAlbum = "";
                audio._trackInfoYear = "";
                audio._trackInfoShoutcast = "";
                audio._trackInfoDescription = item.description;
                audio.updateTrackInfoViews();
                audio._showingTrackInfo = true;
                audio.showDialog(2);
        }
}
