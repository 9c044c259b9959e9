/*
 * Shows and edits the settings kept in AdvRun. keys, fields and steps line up by index: the
 * preference key, the AdvRun field reached by reflection, and the cycle for number settings.
 * titles has one more entry than keys, so the last row opens FileAdmin instead. A tap flips a
 * boolean or moves a number to its next step, saves it with apply, writes the same value into
 * AdvRun and redraws.
 */
package jp.co.renbezo.teikale;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.List;

import jp.co.alnovio.common.FileAdmin;

/**
 * Settings: each setting that the title reads, with its value; a tap changes it and saves it at
 * once. The last row opens file management.
 */
public class Option extends OHListActivity {
    private static final String[] titles = { "ボイス", "効果音", "BGM", "オートモード", "文字速度", "スキップ", "オートセーブ", "ファイル管理" };
    private static final String[] keys = { "voice", "sound", "music", "talkauto", "talkspeed", "talkskip", "autosave" };
    private static final String[] fields = { "voiceEnabled", "soundEnabled", "musicEnabled", "talkAuto", "talkSpeed", "talkSkip", "autoSave" };
    /** The values that a tap steps through, for the number settings. */
    private static final int[][] steps = { null, null, null, null, { 30, 60, 90 }, { 0, 1 }, { 0, 1 } };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeader("設定");
        refreshList(null);
    }

    private static Object value(final int index) {
        try {
            // Looks the field up by name as a public static, so renaming an AdvRun field makes
            // this throw IllegalStateException at run time.
            return AdvRun.class.getField(fields[index]).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void buildMenuItem(final int level, final List vec) {
        addItems(vec, titles);
    }

    @Override
    public String getMenuItem(final int pos, final int level, final ListItem item) {
        if (level == 16400) {
            return titles[pos];
        }
        // The file-management row has no value line.
        if (pos >= keys.length) {
            return null;
        }
        final Object value = value(pos);
        // Booleans show as ON or OFF and numbers as their value; for example, talkSpeed 60 shows
        // "60".
        return value instanceof Boolean ? ((Boolean) value ? "ON" : "OFF") : value.toString();
    }

    @Override
    public byte[] getContextMenuItemData(final ListItem item) {
        return null;
    }

    @Override
    public void onMenuDetail(final int level, final int index, final ListItem item) {
        if (index == keys.length) {
            startActivity(new Intent(getApplicationContext(), FileAdmin.class));
            return;
        }
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        Object value = value(index);
        if (value instanceof Boolean) {
            value = !(Boolean) value;
            editor.putBoolean(keys[index], (Boolean) value);
        } else {
            final int[] step = steps[index];
            int next = step[0];
            // Checks every step except the last; a value equal to the last step, or missing from
            // the table, goes to step[0]. Example for talkSpeed: 30 becomes 60, 60 becomes 90, and
            // 90 or 45 becomes 30.
            for (int i = 0; i < step.length - 1; ++i) {
                if (step[i] == (Integer) value) {
                    next = step[i + 1];
                }
            }
            value = next;
            editor.putInt(keys[index], next);
        }
        editor.apply();
        try {
            // set unboxes the Boolean or Integer into the primitive field, so AdvRun matches the
            // saved preference.
            AdvRun.class.getField(fields[index]).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        refreshList(null);
    }
}
