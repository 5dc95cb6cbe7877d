package net.rendavo.qisasaya.nabilalawadi;

final class PodcastActivity$16 implements TrackInfoCallback {

	final Podcast31198 this$0;
	final AudioItem val$item;

	PodcastActivity$16(Podcast31198 this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackInfoTitle = val$item.title;
		// A null info blanks artist, album and year, so no values from an earlier track remain.
		// Shoutcast is always cleared.
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		// The flag is set before showDialog(2) runs.
		this$0.showingTrackInfo = true;
		this$0.trackInfoItem = null;
		this$0.showDialog(2);
	}

}
