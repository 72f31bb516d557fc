/*
 * Passes one item's StreamInfoTask outcome to its Radio158935 screen. The error url goes to
 * lastBadHtml. The status goes to showTrackInfo, which gets StreamStatus.empty() after an error
 * and then shows just the title and description.
 */
package net.mivorio.dev260045.app556216;

final class Radio158935StreamInfoListener implements StreamInfoTask.DialogListener
{
	@Override
	public final void onError(String url, int code)
	{
		switch(code)
		{
		// Only these two codes record the url. Any other code leaves lastBadHtml unchanged.
		case StreamInfoTask.ERROR_CONNECTION:
		case StreamInfoTask.ERROR_BAD_HTML:
			owner.lastBadHtml = url;
			break;
		}
	}

	@Override
	public final void onTrackInfo(StreamStatus streamStatus)
	{
		owner.showTrackInfo(item, streamStatus);
	}
	
	Radio158935StreamInfoListener(Radio158935 radio158935, AudioItem audioitem)
	{
		super();
		owner = radio158935;
		item = audioitem;
	}

	private final Radio158935 owner;
	private final AudioItem item;
}
