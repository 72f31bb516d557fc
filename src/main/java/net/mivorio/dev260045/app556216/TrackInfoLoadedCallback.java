/*
 * Copies a loaded TrackInfo into Radio158817's track-info fields, then closes dialog 3 and shows
 * dialog 2. Title and description always come from the bound item.
 */
package net.mivorio.dev260045.app556216;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
	private final Radio158817 _radio;
	private final AudioItem _item;

	TrackInfoLoadedCallback(Radio158817 radio, AudioItem item)
	{
		_radio = radio;
		_item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		_radio.removeDialog(3);
		_radio.trackInfoTask = null;
		_radio.trackInfoTitle = _item.title;
		// With a null trackInfo, artist, album and year are cleared to empty strings instead of
		// keeping earlier values.
		if (trackInfo != null)
		{
			_radio.trackInfoArtist = trackInfo.artist;
			_radio.trackInfoAlbum = trackInfo.album;
			_radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			_radio.trackInfoArtist = "";
			_radio.trackInfoAlbum = "";
			_radio.trackInfoYear = "";
		}
		_radio.trackInfoShoutcast = "";
		_radio.trackInfoDescription = _item.description;
		_radio.trackInfoScrollY = 0;
		_radio.showingTrackInfo = true;
			
		// The pending item is cleared only after every field is set, just before the dialog is
		// shown.
		_radio.pendingItem = null;
		_radio.showDialog(2);
	}
}
