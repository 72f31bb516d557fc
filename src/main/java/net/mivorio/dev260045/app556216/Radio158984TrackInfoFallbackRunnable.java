/*
 * Opens dialog 2 for one AudioItem without loaded tags. It clears the task and the pending item,
 * takes only the title and description from the item and blanks every other field.
 */
package net.mivorio.dev260045.app556216;

final class Radio158984TrackInfoFallbackRunnable implements Runnable
{
	final Radio158984 radio;
	final AudioItem item;

	Radio158984TrackInfoFallbackRunnable(Radio158984 me, AudioItem ai)
	{
		this.radio = me;
		this.item = ai;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.pendingTrackInfoItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// The scroll offset goes back to 0 for each new item.
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
