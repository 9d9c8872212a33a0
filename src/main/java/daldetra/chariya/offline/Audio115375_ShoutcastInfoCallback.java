/*
 * Delivers a NetworkInfoTask outcome for one item to audio. A loaded ShoutcastInfo is shown
 * through audio.showTrackInfo together with the item, and onError may keep the failing url in
 * audio.lastBadUrl.
 */
package daldetra.chariya.offline;

final class Audio115375_ShoutcastInfoCallback implements NetworkInfoTask.LoadCallback
{

	final Audio115375 audio;
	final AudioItem item;

	Audio115375_ShoutcastInfoCallback(final Audio115375 audio, final AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onError(final String url, int error)
	{

		// Only these two codes record the URL; every other code is ignored.
		if (error == NetworkInfoTask.ERROR_NETWORK
				|| error == NetworkInfoTask.ERROR_BAD_ANSWER)
		{

			audio.lastBadUrl = url;
		}
	}

	@Override
	public void onLoaded(final ShoutcastInfo shoutcastInfo)
	{

		audio.showTrackInfo(item, shoutcastInfo);
	}

}
