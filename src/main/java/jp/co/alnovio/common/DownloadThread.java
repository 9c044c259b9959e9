/*
 * Runs a DownloadService's download cycle on its own thread. Each pass reads the saved item list
 * through init.readList and publishes it to AppCommon when no flag bit is set. Once pendingCount
 * reaches zero, the pass refreshes the lists at most hourly, writes them, prunes old files and
 * downloads files. A failed step ends the loop, and the service's state then picks the result code
 * sent before the service stops itself.
 */
package jp.co.alnovio.common;

import java.io.File;
import java.util.ArrayList;

import jp.co.renbezo.teikale.DownloadItem;

final class DownloadThread extends Thread {

	/**
	 * The owning service, whose flags, pendingCount, state and lastUpdateTime this thread reads
	 * and changes.
	 */
	final DownloadService service;
	
	DownloadThread(DownloadService s) {
		this.service = s;
	}

	@Override
	public final void run() {
		while (true) {
			// while the file check flag is set, wait and retry
			if ((DownloadService.flags & 1) <= 0) {
				final ArrayList<DownloadItem> vec = new ArrayList<DownloadItem>();
				final long timestamp = init.readList(vec);
				// Zero means no list was read; the files directory then decides between failing
				// with -20009 and counting the step as done anyway.
				if (timestamp != 0L) {
					final DownloadItem[] newItems = vec.toArray(new DownloadItem[0]);
					// With another flag bit set, the list is not published and pendingCount is not
					// decremented; those bits are cleared, leaving flags at zero.
					if (DownloadService.flags > 0) {
						DownloadService.flags &= 1;
					} else {
						AppCommon.newItems = newItems;
						AppCommon.listTimestamp = timestamp;
						String[] list = OHActivity.appContext.getFilesDir().list();
						if (list != null) {
							for (int i=0;i<list.length;i++) {
								AppCommon.log("dir:"+i+"="+list[i]);
							}
						}
						// pendingCount counts outstanding steps; while any remain, the check below
						// restarts the pass at once, skipping the one-second sleep.
						service.pendingCount--;
					}
				} else {
					File fileDir = OHActivity.appContext.getFilesDir();
					String[] list = fileDir.list();
					AppCommon.log("getFileDir="+fileDir.isDirectory()+":"+(list != null ? list.length : "null"));
					if (fileDir.isDirectory() == false) {
						service.state = DownloadState.READ_LIST;
						AppCommon.endDownload();
						service.sendResult(-20009);
						service.stopSelf();
						return;
					} else {
						if (list != null) {
							for (int i=0;i<list.length;i++) {
								AppCommon.log("dir:"+i+"="+list[i]);
							}
						}
						service.pendingCount--;
					}
				}
				if (service.pendingCount > 0) { continue; }
				// refresh the lists when never done or older than one hour
				if (service.lastUpdateTime == 0L
					     || service.lastUpdateTime < System.currentTimeMillis()-3600000L) {
					// Any step may raise pendingCount, and the pass then restarts from the list
					// read instead of continuing.
					if (!service.downloadDatList()) { break; }
					if (service.pendingCount > 0) { continue; } 
					DownloadService.log("st00:");
					if (!service.downloadAllList()) { break; }
					if (service.pendingCount > 0) { continue; } 
					DownloadService.log("st01:");
					if (!init.writeList(true)) {
						service.state = DownloadState.SAVE_FILE;
						break;
					}
					if (service.pendingCount > 0) { continue; } 
					DownloadService.log("st02:");
					service.removeOldFiles();
					DownloadService.log("st03:");
					service.updateFileList();
					DownloadService.log("st04:");
					// Set only after every refresh step succeeded, so an interrupted refresh is
					// repeated on the next pass.
					service.lastUpdateTime = System.currentTimeMillis ();
				} 
				if (!service.downloadFiles()) { break; }
				if (service.pendingCount > 0) { continue; }
				break;
			}
			// Reached only while flag bit 0 is set; other passes either continue or break before
			// this.
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) { }
		}
		AppCommon.endDownload();
		// States not listed send no result before the service stops.
		switch (service.state) {
		case VERIFY:
			service.sendResult(-20007);
			break;
		case DOWNLOAD:
			service.sendResult(-20002);
			break;
		case MEM_LESS:
			service.sendResult(-20005);
			break;
		case LOAD_LIST:
			service.sendResult(-20008);
			break;
		case DISK_LESS:
			service.sendResult(-20006);
			break;
		case NET_CONNECT:
			service.sendResult(-20004);
			break;
		case SAVE_FILE:
			service.sendResult(-20003);
			break;
		default:
			break;
		}
		service.stopSelf();
	}
}
