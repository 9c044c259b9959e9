/*
 * The value that DownloadService.state holds; every constant other than READ_LIST names the step
 * that failed.
 */
package jp.co.alnovio.common;

/**
 * Where the update stands: READ_LIST while it works, else the step that failed.
 */
public enum DownloadState {
	READ_LIST, DISK_LESS, NET_CONNECT, DOWNLOAD, VERIFY, SAVE_FILE, MEM_LESS, LOAD_LIST
}
