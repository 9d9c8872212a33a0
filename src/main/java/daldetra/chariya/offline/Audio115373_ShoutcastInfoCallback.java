package daldetra.chariya.offline;

final class Audio115373_ShoutcastInfoCallback implements NetworkInfoTask.LoadCallback {

    final Audio115373 audio;
    final AudioItem item;

    Audio115373_ShoutcastInfoCallback(Audio115373 audio, AudioItem item) {
	    this.audio = audio;
	    this.item = item;
    }

	@Override
	public void onError(String html, int errno) {
		// Only errors -3 and -1 keep the returned HTML. Other codes leave lastBadHtml unchanged.
		if (errno == -3 || errno == -1) {
			audio._lastBadUrl = html;
		}
	}

	@Override
	public void onLoaded(ShoutcastInfo shoutcast) {
		audio.showTrackInfo(item, shoutcast);
	}
}
