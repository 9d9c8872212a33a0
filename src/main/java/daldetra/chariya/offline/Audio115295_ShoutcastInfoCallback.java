/*
 * Receives the outcome of a NetworkInfoTask load for one track on owner's behalf. A loaded
 * ShoutcastInfo goes to Audio115295.showTrackInfo together with the track, and a failure may
 * record its url in owner.lastBadUrl.
 */
package daldetra.chariya.offline;

final class Audio115295_ShoutcastInfoCallback implements NetworkInfoTask.LoadCallback {
    final Audio115295 owner;
    final AudioItem track;

    Audio115295_ShoutcastInfoCallback(Audio115295 owner, AudioItem track) {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the returned url. Any other error is ignored here.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadUrl = url;
        }
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        // Track info display is left to Audio115295.
        Audio115295.showTrackInfo(owner, track, shoutcastInfo);
    }
}
