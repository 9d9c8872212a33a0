/*
 * Passes a NetworkInfoTask result for one item back to audio. A loaded ShoutcastInfo goes to
 * audio.showTrackInfo together with the item, while onError decides whether the failing url is
 * stored in audio._lastBadUrl.
 */
package daldetra.chariya.offline;

final class Audio115373_ShoutcastInfoCallback implements NetworkInfoTask.LoadCallback {

    final Audio115373 audio;
    final AudioItem item;

    Audio115373_ShoutcastInfoCallback(Audio115373 audio, AudioItem item) {
	    this.audio = audio;
	    this.item = item;
    }

	@Override
	public void onError(String url, int errorCode) {
		// Only these two errors keep the url. Other codes leave _lastBadUrl unchanged.
		if (errorCode == NetworkInfoTask.ERROR_NETWORK || errorCode == NetworkInfoTask.ERROR_BAD_ANSWER) {
			audio._lastBadUrl = url;
		}
	}

	@Override
	public void onLoaded(ShoutcastInfo shoutcast) {
		audio.showTrackInfo(item, shoutcast);
	}
}
