package net.rendavo.qisasaya.nabilalawadi;

import android.widget.Toast;

final class PodcastActivity$18 implements Runnable {

	final Podcast31198 this$0;

	PodcastActivity$18(Podcast31198 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Only dialog 3 is closed; the track-info fields stay as they were.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
