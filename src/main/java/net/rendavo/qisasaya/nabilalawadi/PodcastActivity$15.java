package net.rendavo.qisasaya.nabilalawadi;

final class PodcastActivity$15 implements StatsDownloader.DownloadListener {

	final Podcast31198 this$0;
	final AudioItem val$item;

	PodcastActivity$15(Podcast31198 this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void onDownloadResult(String html, int downloadResponseCode) {
		// Only codes -3 and -1 store the stream's URI. Other codes leave the earlier lastBadHtml in place.
		if (downloadResponseCode == -3 || downloadResponseCode == -1) {
			this$0.lastBadHtml = html;
		}
	}

	@Override
	public final void onListenerStats(ListenerStats stats) {
		this$0.showTrackInfo(val$item, stats);
	}
}
