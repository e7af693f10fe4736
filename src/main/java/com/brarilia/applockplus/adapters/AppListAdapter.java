/*
 * RecyclerView adapter that lists PackageLockRule items with an icon, name, lock state, an
 * optional group badge and a description. Binding reads each rule together with the
 * AppGroupManager groups and the poke-mode setting, and IconLoadTask loads the icons off the main
 * thread. Each bind records its position in the holder, so the click listeners report that
 * position to LockHost. The list is held by reference and edited only through insertApp and
 * removeApp, each of which forces a full refresh. Swipe-to-reveal hints are active only when an
 * action listener was supplied.
 */
package com.brarilia.applockplus.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.data.GroupLockRule;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.lockcallbacks.LockHost;
import com.brarilia.applockplus.managers.AppGroupManager;
import com.brarilia.applockplus.managers.ManagedState;
import com.brarilia.applockplus.ui.SwipeRevealHelper;
import com.brarilia.applockplus.utils.PokemonMode;

import java.lang.ref.WeakReference;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    /**
     * Mode values compared against mode: MODE_LIST hides the lock icon and shows plain
     * descriptions, while MODE_GROUPED shows group badges and lock-mode labels.
     */
    public static int MODE_GROUPED = 0;
    public static int MODE_LIST = 1;
    private List<PackageLockRule> appList;
    private PackageManager packageManager;
    private LockHost listener;
    private SwipeRevealHelper swipeHelper;
    private String highlightedPackage;
    private int mode;
    private boolean useSimpleLayout;
    private int[] groupColors;

    public AppListAdapter(LockHost listener, List<PackageLockRule> list) {
        this(listener, list, MODE_GROUPED, null, null);
    }

    /**
     * With a null actionListener no SwipeRevealHelper is built, so swipe listeners and hint
     * animations are skipped.
     */
    public AppListAdapter(LockHost listener, List<PackageLockRule> list, int mode,
                          SwipeRevealHelper.SwipeActionListener actionListener, String highlightedPackage) {
        Context context = listener.getContext();
        appList = list;
        packageManager = context.getPackageManager();
        this.listener = listener;
        this.mode = mode;

        groupColors = context.getResources().getIntArray(R.array.group_colors);

        if (actionListener != null) {
            swipeHelper = new SwipeRevealHelper(context, true, false, actionListener);
            swipeHelper.setSwipeRatio(0.5f);
        }

        this.highlightedPackage = highlightedPackage;
        // Read once here; onCreateViewHolder reads ManagedState again for each new row to decide
        // on click listeners.
        this.useSimpleLayout = ManagedState.isManagedState();
    }

    public void startHintAnimations() {
        if (swipeHelper != null)
            swipeHelper.startHintAnimations();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app_list, parent, false);

        ImageView icon = (ImageView) v.findViewById(R.id.applist_list_item_icon);
        TextView nameView = (TextView) v.findViewById(R.id.applist_list_item_name);
        TextView descView = (TextView) v.findViewById(R.id.applist_list_item_desc);
        ImageView lockIcon = (ImageView) v.findViewById(R.id.lock_icon);
        TextView groupIcon = (TextView) v.findViewById(R.id.tv_group_icon);
        View deleteView = v.findViewById(R.id.delete_item_view);

        if (mode == MODE_LIST) {
            lockIcon.setVisibility(View.GONE);
        }

        AppViewHolder vh = new AppViewHolder(v, icon, nameView, descView, lockIcon, groupIcon, deleteView);
        // The tag lets setupClickListeners find the holder from the view alone.
        v.setTag(vh);

        // In the managed state, rows get no click listeners at all.
        if (!ManagedState.isManagedState())
            setupClickListeners(v);

        if (swipeHelper != null)
            swipeHelper.attachSwipeListeners(v.findViewById(R.id.base_item), deleteView, null);

        return vh;
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        PackageLockRule app = appList.get(position);
        // Set before IconLoadTask is built, because the task takes its rule from this tag.
        holder.icon.setTag(app);

        // Load app icon.
        IconLoadTask iconLoadTask = new IconLoadTask(packageManager, holder.icon);
        iconLoadTask.execute();

        // Set app name.
        holder.nameView.setText(app.getTitle());
        // The click listeners read this field, so a tap reports the position from the latest bind.
        holder.position = position;

        boolean isPokeOn = PokemonMode.isPokeModeOn(listener.getContext());

        // && binds tighter than ||. With poke mode off, the plain lock drawable shows for mode 0
        // or for rules with class filters; with it on, it shows only for the one hard-coded
        // package id. Example: poke mode off, mode 2 and no filters gives lock_active.
        if (!isPokeOn && (app.getMode() == 0 || app.hasClassFilters()) ||
                isPokeOn && app.getPackageId().equalsIgnoreCase("com.nianticlabs.pokemongo")) {
            holder.lockIcon.setImageResource(R.drawable.lock);
        } else {
            holder.lockIcon.setImageResource(R.drawable.lock_active);
        }

        // The simple layout skips the description, the group badge and the swipe hint.
        if (!useSimpleLayout) {
            updateDescription(holder.descView, app);

            // Profile icon and color
            String profileName = app.getProfileName();
            GroupLockRule groupLockRule = TextUtils.isEmpty(profileName) ? null : AppGroupManager.getGroup(profileName);
            // A badge needs grouped mode and a profile name that resolves to a group. It shows the
            // name's first letter upper-cased, on a circle colored from group_colors at the group
            // id.
            if (mode == MODE_GROUPED && groupLockRule != null) {
                holder.groupIcon.setText(profileName.substring(0, 1).toUpperCase());

                GradientDrawable drawable = (GradientDrawable) holder.groupIcon.getBackground();
                drawable.setColor(groupColors[groupLockRule.getGroupId()]);

                holder.groupIcon.setVisibility(View.VISIBLE);
            } else {
                holder.groupIcon.setVisibility(View.GONE);
            }

            // Only one row gets the hint: the highlighted package, matched ignoring case, or row 0
            // when none is highlighted.
            if (swipeHelper != null && ((!TextUtils.isEmpty(highlightedPackage) && highlightedPackage.equalsIgnoreCase(app.getPackageId())) ||
                    (TextUtils.isEmpty(highlightedPackage) && position == 0))) {
                swipeHelper.queueHintAnimation(holder.baseItem, holder.deleteView, position);
            }
        }
    }

    /**
     * List mode shows the rule's own description and hides the view when it is empty. Grouped mode
     * uses the group's mode when the profile names an existing group, otherwise the rule's mode,
     * and hides the view when that mode is 0 or the rule has class filters. Otherwise the label is
     * picked from the rule's own mode. Example: group mode 0 with rule mode 1 hides the text.
     */
    private void updateDescription(TextView descView, PackageLockRule app) {
        if (mode == MODE_LIST) {
            if (TextUtils.isEmpty(app.getDescription())) {
                descView.setVisibility(View.GONE);
            } else {
                descView.setVisibility(View.VISIBLE);
                descView.setText(app.getDescription());
            }
        } else if (mode == MODE_GROUPED) {
            int applockMode;
            String profileName = app.getProfileName();
            if (!TextUtils.isEmpty(profileName) && AppGroupManager.getGroup(profileName) != null)
                applockMode = AppGroupManager.getGroup(profileName).getMode();
            else
                applockMode = app.getMode();

            if (applockMode == 0 || app.hasClassFilters()) {
                descView.setVisibility(View.GONE);
            } else {
                switch (app.getMode()) {
                    case 1:
                        descView.setVisibility(View.VISIBLE);
                        descView.setText(R.string.pass_lock);
                        break;
                    case 2:
                        descView.setVisibility(View.VISIBLE);
                        descView.setText(R.string.scheduled_lock);
                        break;
                    case 3:
                        descView.setVisibility(View.VISIBLE);
                        descView.setText(R.string.geo_lock);
                        break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return appList.size();
    }

    /**
     * Returns null for a missing list or an out-of-range position instead of throwing.
     */
    public PackageLockRule getAppAt(int position) {
        if (appList != null && position >= 0 && position < getItemCount())
            return appList.get(position);

        return null;
    }

    public void insertApp(int position, PackageLockRule pkg) {
        // position may equal the count, which appends at the end; other out-of-range positions are
        // ignored.
        if (appList == null || position < 0 || position > getItemCount())
            return;

        appList.add(position, pkg);
        // A full refresh re-binds every row, so the positions stored in the holders stay current.
        notifyDataSetChanged();
    }

    public void removeApp(int position) {
        // Out-of-range positions and a missing list are ignored.
        if (appList == null || position < 0 || position >= getItemCount())
            return;

        appList.remove(position);
        notifyDataSetChanged();
    }

    private void setupClickListeners(final View v) {
        final AppViewHolder holder = (AppViewHolder) v.getTag();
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

    public static class AppViewHolder extends RecyclerView.ViewHolder {
        public int position;
        public ImageView icon;
        public TextView nameView;
        public TextView descView;
        public TextView groupIcon;
        public ImageView lockIcon;
        public View deleteView;
        public View baseItem;

        public AppViewHolder(View v, ImageView icon, TextView nameView, TextView descView, ImageView lockIcon, TextView groupIcon, View deleteView) {
            super(v);
            this.icon = icon;
            this.nameView = nameView;
            this.descView = descView;
            this.lockIcon = lockIcon;
            this.groupIcon = groupIcon;
            this.deleteView = deleteView;
            baseItem = v.findViewById(R.id.base_item);
        }
    }

    /**
     * Looks up a package icon in the background and sets it only if the view still holds a rule
     * with the same title.
     */
    private class IconLoadTask extends AsyncTask<Void, Void, Drawable> {
        /**
         * Weak references let the view and the manager be released while the task runs; a cleared
         * reference skips the work.
         */
        private final WeakReference<PackageManager> packageManagerRef;
        private final WeakReference<ImageView> iconViewRef;
        private final PackageLockRule app;

        public IconLoadTask(PackageManager pm, ImageView iconView) {
            this.packageManagerRef = new WeakReference<>(pm);
            this.iconViewRef = new WeakReference<>(iconView);
            this.app = (PackageLockRule) iconView.getTag();
        }

        @Override
        protected Drawable doInBackground(Void... arg0) {
            Drawable result = null;
            PackageManager pm = getManager();
            if (pm != null) {
                try {
                    // A package that is not installed falls back to the default activity icon. A
                    // released manager yields null, which onPostExecute still sets.
                    result = pm.getApplicationIcon(app.getPackageId());
                } catch (PackageManager.NameNotFoundException e) {
                    // No package found. Set default icon.
                    result = pm.getDefaultActivityIcon();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            ImageView iconView = getImageView();
            if (iconView != null) {
                // Verify that the async AppData is still the same (can be different as it's a RecyclerView).
                PackageLockRule tagAppInfo = (PackageLockRule) iconView.getTag();
                if (tagAppInfo.getTitle().equals(app.getTitle())) {
                    iconView.setImageDrawable(result);
                }
            }
        }

        private PackageManager getManager() {
            return packageManagerRef != null ? packageManagerRef.get() : null;
        }

        private ImageView getImageView() {
            return iconViewRef != null ? iconViewRef.get() : null;
        }
    }
}
