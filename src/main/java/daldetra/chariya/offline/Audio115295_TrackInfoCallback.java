/*
 * Handles the answer of a track-info lookup for one track. It removes dialog 3 and clears owner's
 * fields, then takes title and description from the track and artist, album and year from the
 * answer. It then refreshes the views and opens dialog 2. Unlike Audio115295_BasicTrackInfo, the
 * scroll is reset after the views are refreshed and showingTrackInfo is set.
 */
package daldetra.chariya.offline;

final class Audio115295_TrackInfoCallback implements TrackInfoCallback {
    final Audio115295 owner;
    final AudioItem track;

    Audio115295_TrackInfoCallback(Audio115295 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
        owner.removeDialog(3);
        Audio115295.clearTrackInfo(owner);
        owner.trackInfoTitle = track.title;
        // With no track info, the fields get empty strings rather than null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            //set to empty strings rather than null
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is blanked on this path whatever the answer holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        // The views are refreshed only after every field is set. Dialog 2 opens last.
        Audio115295.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio115295.resetTrackInfoScroll(owner);
        owner.showDialog(2);
    }
}
