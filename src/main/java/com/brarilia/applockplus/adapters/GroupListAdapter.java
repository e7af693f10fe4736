/*
 * RecyclerView adapter that shows GroupLockRule items with a colored first-letter badge, a name, a
 * lock icon and a mode label. Each bind stores the row position in the holder. The click
 * listeners, set up once for each created row, read that position to report taps to LockHost. The
 * list is held by reference, and this class never edits it.
 */
package com.brarilia.applockplus.adapters;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.data.GroupLockRule;
import com.brarilia.applockplus.lockcallbacks.LockHost;

import java.util.List;

public class GroupListAdapter extends RecyclerView.Adapter<GroupListAdapter.GroupViewHolder> {
    private List<GroupLockRule> groups;
    private LockHost listener;
    /**
     * Colors from the group_colors array, indexed by each group's id.
     */
    private int[] groupColors;


    public GroupListAdapter(LockHost listener, List<GroupLockRule> groups) {
        this.groups = groups;
        this.listener = listener;
        this.groupColors = listener.getContext().getResources().getIntArray(R.array.group_colors);
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_group_list, parent, false);

        TextView groupIcon = (TextView) v.findViewById(R.id.tv_group_icon);
        TextView nameView = (TextView) v.findViewById(R.id.tv_name);
        TextView descView = (TextView) v.findViewById(R.id.tv_desc);
        ImageView lockIcon = (ImageView) v.findViewById(R.id.iv_lock_icon);

        GroupViewHolder vh = new GroupViewHolder(v, groupIcon, nameView, descView, lockIcon);
        v.setTag(vh);

        setupClickListeners(v);

        return vh;
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        GroupLockRule group = groups.get(position);
        // The badge shows the first letter of the label upper-cased; for example, the label "work"
        // gives "W".
        holder.groupIcon.setText(group.getLabel().substring(0, 1).toUpperCase());

        GradientDrawable drawable = (GradientDrawable) holder.groupIcon.getBackground();
        // The group id indexes group_colors directly, so ids must stay below the array length.
        drawable.setColor(groupColors[group.getGroupId()]);

        holder.nameView.setText(group.getLabel());
        // Read by the click listeners, so taps report the latest bound position.
        holder.position = position;

        // Mode 0 gets the plain lock drawable; any other mode gets lock_active.
        if (group.getMode() == 0) {
            holder.lockIcon.setImageResource(R.drawable.lock);
        } else {
            holder.lockIcon.setImageResource(R.drawable.lock_active);
        }

        // Modes 1 to 3 show their label string and mode 0 hides the view; any other value changes
        // neither.
        switch (group.getMode()) {
            case 0:
                holder.descView.setVisibility(View.GONE);
                break;
            case 1:
                holder.descView.setVisibility(View.VISIBLE);
                holder.descView.setText(R.string.pass_lock);
                break;
            case 2:
                holder.descView.setVisibility(View.VISIBLE);
                holder.descView.setText(R.string.scheduled_lock);
                break;
            case 3:
                holder.descView.setVisibility(View.VISIBLE);
                holder.descView.setText(R.string.geo_lock);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * A tap on the lock icon calls onLockIconClicked, while a tap elsewhere on the row calls
     * onRowClicked. Both use the position from the last bind.
     */
    private void setupClickListeners(final View v) {
        final GroupViewHolder holder = (GroupViewHolder) v.getTag();
        holder.lockIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLockIconClicked(holder.position);
            }
        });
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRowClicked(holder.position);
            }
        });
    }

    /**
     * Holds the row's views plus the position that onBindViewHolder writes for the click
     * listeners.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public int position;
        public TextView groupIcon;
        public TextView nameView;
        public TextView descView;
        public ImageView lockIcon;

        public GroupViewHolder(View v, TextView groupIcon, TextView nameView, TextView descView, ImageView lockIcon) {
            super(v);
            this.groupIcon = groupIcon;
            this.nameView = nameView;
            this.lockIcon = lockIcon;
            this.descView = descView;
        }
    }
}
