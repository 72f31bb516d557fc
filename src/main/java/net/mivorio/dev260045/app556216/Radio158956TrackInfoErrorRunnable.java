/*
 * Runnable that removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info string; no track-info fields change.
 */
package net.mivorio.dev260045.app556216;

import android.widget.Toast;

final class Radio158956TrackInfoErrorRunnable implements Runnable {

	final Radio158956 activity;
	
	Radio158956TrackInfoErrorRunnable(Radio158956 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		// Dialog 3 is removed before the toast.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
