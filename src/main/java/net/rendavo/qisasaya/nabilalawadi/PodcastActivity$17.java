package net.rendavo.qisasaya.nabilalawadi;

final class PodcastActivity$17 implements Runnable {

	final Podcast31198 this$0;
	final AudioItem val$item;

	PodcastActivity$17(Podcast31198 this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void run() {
		// Same fields as the track-info callback, but artist, album and year are always blank.
		// The loader and the track it was asked for are cleared before the fields are set.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
