/*
 * Runnable that closes the track-info progress dialog and opens the track-info dialog filled only
 * from the item's own title and description. It writes the same activity fields that the metadata
 * listener writes, so the dialog reads them the same way whichever path ran.
 */
package net.rendavo.qisasaya.nabilalawadi;

final class Podcast31198_BasicTrackInfo implements Runnable {

	final Podcast31198 activity;
	final AudioItem item;

	Podcast31198_BasicTrackInfo(Podcast31198 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same fields as the track-info callback, but artist, album and year are always blank.
		// The loader and the track it was asked for are cleared before the fields are set.
		activity.removeDialog(Podcast31198.TRACK_INFO_PROGRESS_DIALOG_ID);
		activity.infoTask = null;
		activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Zero starts the description at its top rather than where an earlier track's dialog was
		// left.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Podcast31198.TRACK_INFO_DIALOG_ID);
	}

}
