/*
 * A plain mutable holder. addItems fills only title and id, so level stays 0 unless it is set.
 */
package jp.co.renbezo.teikale;

import android.graphics.Bitmap;

/** A row of a list screen. */
public class ListItem {
    public Bitmap icon;
    public String title;
    public int level;
    public int id;
    public long time;
}
