/*
 * Base for the list screens. Subclasses supply rows through buildMenuItem and row text through
 * getMenuItem, called with the row's position. refreshList clears and refills the single items
 * list the adapter is bound to, then notifies the adapter. Dialog answers go from onDialogResult
 * to onActionResult, which subclasses override. startAction stores the action in AdvRun.runMode
 * before showing the connect dialog, so the action is known when the answer arrives.
 */
package jp.co.renbezo.teikale;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.alnovio.common.OHActivity;

/**
 * A screen of rows. A row shows getMenuItem's text for level 16400 and, under it, for 16448; a
 * tap calls onMenuDetail. A dialog's result goes on to onActionResult.
 */
public abstract class OHListActivity extends OHActivity implements AdapterView.OnItemClickListener {
    private final ArrayList<ListItem> items = new ArrayList<ListItem>();
    private ArrayAdapter<ListItem> adapter;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter wraps the items list itself, so refilling it in refreshList changes what
        // shows once notifyDataSetChanged runs.
        adapter = new ArrayAdapter<ListItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1, items) {
            @Override
            public View getView(final int pos, final View convertView, final ViewGroup parent) {
                // super.getView inflates the two-line row and fills text1 from toString; both
                // lines are then overwritten with getMenuItem's text.
                final View row = super.getView(pos, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getMenuItem(pos, 16400, items.get(pos)));
                ((TextView) row.findViewById(android.R.id.text2)).setText(getMenuItem(pos, 16448, items.get(pos)));
                return row;
            }
        };
        final ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    protected abstract void buildMenuItem(int level, List vec);

    public abstract String getMenuItem(int pos, int level, ListItem item);

    public abstract byte[] getContextMenuItemData(ListItem item);

    public abstract void onMenuDetail(int level, int index, ListItem item);

    /** Adds a row for each title, its index as id. */
    protected static void addItems(final List vec, final String[] titles) {
        for (int i = 0; i < titles.length; ++i) {
            final ListItem item = new ListItem();
            item.title = titles[i];
            item.id = i;
            vec.add(item);
        }
    }

    protected void setHeader(final String header) {
        setTitle(header);
    }

    /** Rebuilds the rows through buildMenuItem. */
    public void refreshList(final String[] names) {
        items.clear();
        // Needs the adapter that onCreate builds, so subclasses call it only after super.onCreate.
        buildMenuItem(0, items);
        adapter.notifyDataSetChanged();
    }

    /** Keeps the action in AdvRun.runMode and asks to connect (101008). */
    protected void startAction(final int action) {
        AdvRun.runMode = action;
        showDialog(101008);
    }

    protected void onActionResult(final int result) {
    }

    @Override
    protected void onDialogResult(final int n) {
        super.onDialogResult(n);
        onActionResult(n);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The row's level is passed along; rows made by addItems carry level 0.
        onMenuDetail(items.get(position).level, position, items.get(position));
    }
}
