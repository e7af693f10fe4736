/*
 * Supplies a view pager with one or two fragment pages, an apps page and an optional groups page,
 * with both titles read from string resources once, at construction. getItem and getPageTitle both
 * send position 1 to the groups page and every other position to the apps page.
 */
package com.brarilia.applockplus.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.brarilia.applockplus.R;

public class AppsGroupsPagerAdapter extends FragmentPagerAdapter {
  private int pageCount;
  private Fragment firstFragment;
  private Fragment secondFragment;
  String appsTitle;
  String groupsTitle;

  public AppsGroupsPagerAdapter(Context ctx, FragmentManager fm, Fragment appsFragment, Fragment groupsFragment) {
    super(fm);
    firstFragment = appsFragment;
    secondFragment = groupsFragment;
    appsTitle = ctx.getString(R.string.apps);
    groupsTitle = ctx.getString(R.string.groups);

    // A null groups fragment sets the count to 1, which keeps position 1, and so the null
    // fragment, outside the pager's range.
    if (secondFragment == null) {
      pageCount = 1;
    } else {
      pageCount = 2;
    }
  }

  @Override
  public Fragment getItem(int position) {
    Fragment fragment;
    switch (position) {
      case 1:
        fragment = secondFragment;
        break;

      default:
        fragment = firstFragment;
        break;
    }
    return fragment;
  }

  @Override
  public int getCount() {
    return pageCount;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    String title;
    switch (position) {
      case 1:
        title = groupsTitle;
        break;
      default:
        title = appsTitle;
    }
    return title;
  }
}
