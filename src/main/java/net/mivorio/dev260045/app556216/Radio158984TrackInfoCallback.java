/*
 * Callback that copies a track's loaded tags, with the AudioItem's title and description, into
 * Radio158984's track-info fields. It then clears the task and the pending item and opens dialog
 * 2.
 */
package net.mivorio.dev260045.app556216;

final class Radio158984TrackInfoCallback implements TrackInfoCallback
{
	final Radio158984 radio;
	final AudioItem item;

	Radio158984TrackInfoCallback(Radio158984 me, AudioItem ai)
	{
		this.radio = me;
		this.item = ai;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo ti) {
		// Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.trackInfoTitle = this.item.title;
		// A null result gives empty artist, album and year, so no earlier track's values remain.
		if (ti != null) {
			this.radio.trackInfoArtist = ti.artist;
			this.radio.trackInfoAlbum = ti.album;
			this.radio.trackInfoYear = ti.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.pendingTrackInfoItem = null;
		this.radio.showDialog(2);
	}
}
