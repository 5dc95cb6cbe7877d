/*
 * Listener for a stats download that notes the stream URI when its stats page was unusable. It
 * hands the statistics, with the item it was made for, to the activity's track-info display.
 */
package net.rendavo.qisasaya.nabilalawadi;

final class Podcast31198_StatsListener implements StatsDownloader.DownloadListener {

	final Podcast31198 activity;
	final AudioItem item;

	Podcast31198_StatsListener(Podcast31198 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(String streamUri, int downloadResponseCode) {
		// Only HTTP_ERROR and BAD_PAGE store the stream's URI. Other codes leave the earlier
		// lastBadStatsUri in place.
		if (downloadResponseCode == StatsDownloader.HTTP_ERROR || downloadResponseCode == StatsDownloader.BAD_PAGE) {
			activity.lastBadStatsUri = streamUri;
		}
	}

	@Override
	public final void onListenerStats(ListenerStats stats) {
		// StatsDownloader calls onDownloadResult first, so lastBadStatsUri is already updated when
		// this runs; stats is never null here.
		activity.showTrackInfo(item, stats);
	}
}
