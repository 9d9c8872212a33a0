/*
 * Fills owner's track-info fields from the track alone and opens dialog 2. It removes dialog 3,
 * then clears the fields and resets their scroll through Audio115295's static helpers. Artist,
 * album, year and Shoutcast are left blank, the views are refreshed and showingTrackInfo is set.
 */
package daldetra.chariya.offline;

final class Audio115295_BasicTrackInfo implements Runnable {
    final Audio115295 owner;
    final AudioItem track;

    Audio115295_BasicTrackInfo(Audio115295 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run() {
        // Same display as the track-info callback, but with no lookup: only title and description
        // are shown.
        owner.removeDialog(3);
        Audio115295.clearTrackInfo(owner);
        Audio115295.resetTrackInfoScroll(owner);
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        // Views are refreshed after all fields are assigned.
        Audio115295.updateTrackInfoViews(owner);
        // The flag is set before showDialog(2) runs, so it already holds when the dialog opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
