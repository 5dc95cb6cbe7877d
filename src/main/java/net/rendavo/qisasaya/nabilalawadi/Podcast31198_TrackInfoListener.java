/*
 * Callback for a metadata load that fills the activity's track-info fields from the loaded
 * metadata and the item it was made for, then shows the track-info dialog. It also drops the
 * activity's references to the finished loader and the requested track, so a later request starts
 * from a clean state.
 */
package net.rendavo.qisasaya.nabilalawadi;

final class Podcast31198_TrackInfoListener implements TrackInfoCallback {

	final Podcast31198 activity;
	final AudioItem item;

	Podcast31198_TrackInfoListener(Podcast31198 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(Podcast31198.TRACK_INFO_PROGRESS_DIALOG_ID);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
		// A null info blanks artist, album and year, so no values from an earlier track remain.
		// Shoutcast is always cleared.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Zero starts the description at its top rather than where an earlier track's dialog was
		// left.
		activity.trackInfoScrollY = 0;
		// The flag is set before the track-info dialog is shown.
		activity.showingTrackInfo = true;
		// Cleared here after the fields are set, whereas the basic-info runnable clears it before
		// them.
		activity.trackInfoItem = null;
		activity.showDialog(Podcast31198.TRACK_INFO_DIALOG_ID);
	}

}
