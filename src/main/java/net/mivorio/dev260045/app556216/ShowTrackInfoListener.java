/*
 * Passes stream-info task results to the activity: track info goes to showTrackInfo together with
 * the bound item, and error codes are filtered before any url is stored in lastBadHtml.
 */
package net.mivorio.dev260045.app556216;

final class ShowTrackInfoListener implements StreamInfoTask.DialogListener {

	final Radio158956 activity;
	final AudioItem item;
	
	ShowTrackInfoListener(Radio158956 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(StreamStatus info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public void onError(String url, int code) {
		// Only these error codes keep the url
		if (code == StreamInfoTask.ERROR_BAD_HTML) {
			activity.lastBadHtml = url;
			return;
		}
		if (code == StreamInfoTask.ERROR_CONNECTION) {
			activity.lastBadHtml = url;
		}
	}
}
