/*
 * Runnable for a failed track-info load: it closes the progress dialog and tells the user in a
 * long toast that no track information could be had.
 */
package net.rendavo.qisasaya.nabilalawadi;

import android.widget.Toast;

final class Podcast31198_TrackInfoFailure implements Runnable {

	final Podcast31198 activity;

	Podcast31198_TrackInfoFailure(Podcast31198 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Only the progress dialog is closed; the track-info fields stay as they were.
		activity.removeDialog(Podcast31198.TRACK_INFO_PROGRESS_DIALOG_ID);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
