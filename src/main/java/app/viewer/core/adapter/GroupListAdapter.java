/*
 * Feeds group rows to a list view: each row shows a group's name and is set activated when that
 * name equals groupTitle. Rows are reused through convertView, so the text and state are set on
 * each call.
 */
package app.viewer.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lornevan.tcviewer.R;

import app.session.model.GroupInfo;

import java.util.List;

/**
 * One row per group: its name; the current group's row is marked.
 */
public class GroupListAdapter extends BaseAdapter {
    public final Context context;
    public List<GroupInfo> groups;
    public String groupTitle;

    public GroupListAdapter(Context context, List<GroupInfo> groups, String groupTitle) {
        this.context = context;
        this.groups = groups;
        this.groupTitle = groupTitle;
    }

    @Override
    public int getCount() {
        // A null list reports no rows; getItem and getView are only called for positions below
        // this count.
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.group_list_item, parent, false);
        GroupInfo group = groups.get(position);
        ((TextView) row.findViewById(R.id.groupNameText)).setText(group.name);
        // Set both ways on every bind so a recycled row drops an earlier mark; a null groupTitle
        // never matches.
        row.setActivated(group.name.equals(groupTitle));
        return row;
    }
}
