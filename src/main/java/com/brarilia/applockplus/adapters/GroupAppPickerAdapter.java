/*
 * Backs a list where the user chooses which apps belong to one lock group, and edits the given
 * GroupLockRule in place. The filter builds the visible list off the UI thread from allApps and
 * fills the icon cache once; getView reads only the published list and the cache. A click adds or
 * removes the app directly, or goes through a dialog when the app already belongs to another
 * group. The search view re-runs the filter on every text change.
 */
package com.brarilia.applockplus.adapters;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarilia.applockplus.R;
import com.brarilia.applockplus.data.GroupLockRule;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.managers.AppGroupManager;
import com.brarilia.common.dialogs.BrariliaDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists apps with a checkmark for membership in the group. Clicks toggle membership, and
 * the search filters by a case-insensitive label match.
 */
public class GroupAppPickerAdapter extends ArrayAdapter
    implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, Filterable {

  private PackageManager packageManager;
  private LayoutInflater inflater;
  /**
   * Colours indexed by group id, used for the badge of an app that belongs to another group.
   */
  private int[] groupColors;
  /**
   * The last dialog shown, kept so that a second click while it is still added does not open
   * another dialog on top.
   */
  private BrariliaDialog dialog;

  /**
   * The full list passed in. Filtering only reads it, and the PackageLockRule objects in it are
   * the same ones a click edits.
   */
  private List<PackageLockRule> allApps;
  /**
   * The rows on screen. It is only replaced as a whole by publishResults on the UI thread and is
   * never edited in place.
   */
  private ArrayList<PackageLockRule> filteredApps;
  /**
   * The group being edited; every membership change is written straight to this object.
   */
  private GroupLockRule group;
  private FragmentActivity activity;
  /**
   * Maps a package id to its icon. It is built once on the filter's worker thread during the first
   * pass and is only read after that.
   */
  private HashMap<String, Drawable> iconCache;
  /**
   * Created lazily by getFilter and reused for every query.
   */
  private Filter filter;

  /**
   * packageRules is kept by reference, not copied. The resource id 0 given to the base class is
   * never inflated, because getView is overridden.
   */
  public GroupAppPickerAdapter(FragmentActivity activity, List<PackageLockRule> packageRules, GroupLockRule group) {
    super(activity, 0);
    inflater = LayoutInflater.from(activity);
    packageManager = activity.getPackageManager();
    this.activity = activity;
    this.group = group;
    allApps = packageRules;
    filteredApps = new ArrayList<>();
    groupColors = activity.getResources().getIntArray(R.array.group_colors);
    // Runs the first pass, which fills filteredApps with all apps and builds iconCache. Until that
    // pass publishes, getCount() is 0, so no rows are drawn before the cache exists.
    getFilter().filter(null);
  }

  @Override
  public int getCount() {
    // Counts the filtered rows rather than allApps or the base adapter's own storage, which stays
    // empty, so the list shows exactly what the last published pass returned.
    return filteredApps.size();
  }

  @Override
  public View getView(int position, View convertView, final ViewGroup parent) {
    ViewHolder viewHolder;
    // A row is inflated only when no recycled view is given; a recycled row reuses the holder
    // stored in its tag.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.item_app_list, null);
      viewHolder = new ViewHolder();

      viewHolder.icon =
          (ImageView) convertView.findViewById(R.id.applist_list_item_icon);
      viewHolder.name = (TextView) convertView.findViewById(R.id.applist_list_item_name);
      viewHolder.description = (TextView) convertView.findViewById(R.id.applist_list_item_desc);
      viewHolder.lockIcon = (ImageView) convertView.findViewById(R.id.lock_icon);
      viewHolder.groupIcon = (TextView) convertView.findViewById(R.id.tv_group_icon);

      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    PackageLockRule packageLockRule = filteredApps.get(position);

    viewHolder.icon.setTag(packageLockRule);
    viewHolder.name.setText(packageLockRule.getTitle());
    viewHolder.position = position;

    // An app with no cache entry, such as one added to allApps after the first pass, gets a null
    // drawable.
    viewHolder.icon.setImageDrawable(iconCache.get(packageLockRule.getPackageId()));

    // The checkmark reflects membership in this group object, not the app's profile name, so it
    // changes as soon as the group changes.
    if (group.hasMember(packageLockRule.getPackageId())) {
      viewHolder.lockIcon.setImageResource(R.drawable.checkmark_checked);
    } else {
      viewHolder.lockIcon.setImageResource(R.drawable.checkmark);
    }

    String profileName = packageLockRule.getProfileName();
    // The badge shows only for apps in another group. It shows that group's first letter, so
    // "Work" gives "W", on a circle coloured by that group's id.
    if (!TextUtils.isEmpty(profileName)
        && !profileName.equalsIgnoreCase(group.getLabel())) {
      viewHolder.groupIcon.setText(profileName.substring(0, 1).toUpperCase());
      GradientDrawable bgShape = (GradientDrawable) viewHolder.groupIcon.getBackground();
      // The group id must be a valid index into group_colors, and the badge background must be a
      // GradientDrawable.
      bgShape.setColor(
          groupColors[AppGroupManager.getGroup(profileName).getGroupId()]);
      viewHolder.groupIcon.setVisibility(View.VISIBLE);
    } else {
      // Apps with no profile, or already in this group, show no badge; GONE also clears a badge
      // left over from a recycled row.
      viewHolder.groupIcon.setVisibility(View.GONE);
    }

    return convertView;
  }

  /**
   * One filter for the adapter, so its passes run one after another on one worker and publish in
   * the order they were asked for.
   */
  @Override
  public Filter getFilter() {
    if (filter != null) {
      return filter;
    }
    filter = new Filter() {
      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        results.count = 0;

        // Built apart from filteredApps, which getView reads; publishResults swaps it in on the
        // UI thread.
        ArrayList<PackageLockRule> matches = new ArrayList<>();

        // Matches on the displayed getTitle(). A null or empty constraint keeps every app.
        if (!TextUtils.isEmpty(constraint)) {
          for (PackageLockRule packageRule : allApps) {
            // Both sides are lower-cased, so the query "mail" matches a title such as "Gmail".
            if (packageRule.getTitle().toLowerCase()
                .contains(constraint.toString().toLowerCase())) {
              matches.add(packageRule);
            }
          }
        } else {
          matches.addAll(allApps);
        }

        // Pre-Cache app icons in background
        if (iconCache == null) {
          // Passes run one at a time on the filter's worker, so only one pass can find the cache
          // null. The cache covers every app in allApps, not only the matches, so later searches
          // need no icon lookups.
          iconCache = new HashMap<>();
          for (PackageLockRule packageRule : allApps) {
            try {
              iconCache.put(packageRule.getPackageId(),
                  packageManager.getApplicationIcon(packageRule.getPackageId()));
            } catch (PackageManager.NameNotFoundException exception) {
              // An app that can no longer be found gets the system's default activity icon rather
              // than being left out of the cache.
              iconCache.put(packageRule.getPackageId(), packageManager.getDefaultActivityIcon());
            }
          }
        }

        results.count = matches.size();
        results.values = matches;
        return results;
      }

      @Override
      protected void publishResults(CharSequence constraint, FilterResults results) {
        // A null result keeps the list that is already shown.
        if (results != null) {
          // Swapping the list on the UI thread and only then notifying keeps getCount and getView
          // reading one consistent list.
          filteredApps = (ArrayList<PackageLockRule>) results.values;
          notifyDataSetChanged();
        }
      }
    };
    return filter;
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    // view must be a row built by getView, because its tag is read as a ViewHolder.
    PackageLockRule packageLockRule = filteredApps.get(position);
    if (group.hasMember(packageLockRule.getPackageId())) {
      group.removeMember(packageLockRule.getPackageId());
      // Leaving the group also clears the app's profile name, so the badge and the next click
      // treat it as ungrouped; only the clicked row's icon is redrawn.
      packageLockRule.setProfileName(null);
      ((ViewHolder) view.getTag()).lockIcon.setImageResource(R.drawable.checkmark);
    } else {
      // An app outside this group has three outcomes. With no profile it joins at once, the system
      // apps profile only shows a notice, and any other group asks before moving.
      String profileName = packageLockRule.getProfileName();
      if (TextUtils.isEmpty(profileName)) {
        group.addMember(packageLockRule.getPackageId());
        ((ViewHolder) view.getTag()).lockIcon.setImageResource(R.drawable.checkmark_checked);
      } else if (profileName.equalsIgnoreCase(activity.getString(R.string.system_apps))) {
        // The system apps profile is recognised by its localised label, compared without regard to
        // case.
        showSystemAppDialog(profileName);
      } else {
        moveAppToGroup(packageLockRule, profileName);
      }
    }
  }

  private void moveAppToGroup(final PackageLockRule app, final String groupName) {
    // A new dialog is built only when none is added; while one is showing, further clicks on other
    // apps are ignored.
    if (dialog == null || !dialog.isAdded()) {
      dialog = new BrariliaDialog.Builder(activity)
          .setTitle(R.string.move_app_title)
          .setMessage(Html.fromHtml(activity.getString(R.string.move_app_content, groupName)))
          .setCancelButton()
          .setPositiveButton(R.string.move_positive_btn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // After the confirm, the app joins, its profile becomes this group's name, and the
              // whole list is redrawn, because the clicked row is not updated here.
              AppGroupManager.removeGroupMember(groupName, app.getPackageId());
              group.addMember(app.getPackageId());
              app.setProfileName(group.getLabel());
              notifyDataSetChanged();
            }
          }).show(activity.getSupportFragmentManager());
    }
  }

  private void showSystemAppDialog(final String groupName) {
    if (dialog == null || !dialog.isAdded()) {
      // No confirm button is added, so the app's membership stays as it is.
      dialog = new BrariliaDialog.Builder(activity)
          .setTitle(R.string.move_system_app_title)
          .setMessage(Html.fromHtml(activity.getString(R.string.move_system_app_content, groupName)))
          .show(activity.getSupportFragmentManager());
    }
  }

  /**
   * Every query text change re-runs the filter, and empty text restores the full list.
   */
  @Override public boolean onQueryTextChange(String s) {
    getFilter().filter(s);
    // Returning false leaves the search view free to do its default handling of the text change.
    return false;
  }

  @Override public boolean onQueryTextSubmit(String s) {
    // Submitting adds nothing, because every keystroke has already filtered the list; false lets
    // the search view run its default action.
    return false;
  }

  /**
   * Row views are cached as the row's tag so recycled rows skip the lookups. onItemClick reads
   * lockIcon from it.
   */
  public static class ViewHolder {

    public ImageView icon;
    public TextView name;
    public TextView description;
    public ImageView lockIcon;
    /**
     * Rewritten by getView each time the row is bound to a new position.
     */
    public int position;
    /**
     * The coloured letter badge shown for an app that is in another group.
     */
    public TextView groupIcon;
  }
}
