/*
 * Lets the user choose the data folder from two fixed choices. Each row's second line shows that
 * folder's path. The marker is worked out by comparing with AppCommon.dataDir on every redraw, so
 * it follows the preference. A tap writes the "path" preference that dataDir reads, then redraws.
 */
package jp.co.alnovio.common;

import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.List;

import jp.co.renbezo.teikale.ListItem;
import jp.co.renbezo.teikale.OHListActivity;

/**
 * データ格納先の変更・確認: the internal and the external files folder with their paths, the one
 * in use marked. A tap makes it the data folder; nothing is moved, the next update check fills it.
 */
public class FaChgPath extends OHListActivity {
	private static final String[] titles = { "内部ストレージ", "外部ストレージ" };
	private File[] folders;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		folders = new File[] { getFilesDir(), getExternalFilesDir(null) };
		setHeader("データ格納先の変更・確認");
		refreshList(null);
	}

	@Override
	protected void buildMenuItem(int level, List vec) {
		addItems(vec, titles);
	}

	@Override
	public String getMenuItem(int pos, int level, ListItem item) {
		if (level == 16400) {
			// Example: with the preference unset, dataDir is the files folder, so row 0 gets the ●
			// marker.
			return (folders[pos].equals(AppCommon.dataDir()) ? "● " : "") + titles[pos];
		}
		return folders[pos].getPath();
	}

	@Override
	public byte[] getContextMenuItemData(ListItem item) {
		return null;
	}

	@Override
	public void onMenuDetail(int level, int index, ListItem item) {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
				.putString("path", folders[index].getPath()).apply();
		refreshList(null);
	}
}
