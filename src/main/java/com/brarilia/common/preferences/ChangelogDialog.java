package com.brarilia.common.preferences;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;

import com.brarilia.common.R;
import com.brarilia.common.dialogs.BrariliaDialog;

/**
 * Set of methods to (conditionally) show changelog dialog.
 *
 * <p/> Client code must first call {@link #enableChangelog(android.content.Context)} to indicate
 * that the changelog content might be different with respect to the moment when the initialization
 * happens (e.g. app upgraded). Then in the main activity call
 * {@link #showChangelog(android.support.v4.app.FragmentActivity, int, int, int, int)} and the
 * dialog will be shown if it was enabled and will not bother the user on the other initializations
 * (e.g. a simple orientation change).
 */
public class ChangelogDialog {
    private static final String TAG = ChangelogDialog.class.getSimpleName();

    /**
     * Enables the changelog dialog to be shown; after the next call to {@link #showChangelog(android.support.v4.app.FragmentActivity,
     * int, int, int, int)} the preferences will be consumed.
     *
     * @param context to get the app instance preferences
     */
    public static void enableChangelog(Context context) {
        // Stored as true, but only the presence of the key is checked when showing.
        SharedPrefs.putBoolean(context, "pref_should_show", true);
    }

    /**
     * If enabled through {@link #enableChangelog(android.content.Context)}, this attempts to show a
     * dialog where to show changes made in current app's version, and disable the dialog for the
     * rest of the app run.
     *
     * @param activity to retrieve the text from
     * @param iconId res id for the header icon
     * @param titleId res id for the header
     * @param okTextId res id for the button
     * @param itemsId res id for the string array of changes to show
     * @return true if the dialog was shown on screen
     */
    public static boolean showChangelog(android.support.v4.app.FragmentActivity activity, int iconId,
                                        int titleId, int okTextId, int itemsId) {
        boolean shown = false;

        // Only the presence of the key matters, not its stored value.
        if (SharedPrefs.hasPref(activity, "pref_should_show")) {

            String versionText = "";
            try {
                PackageManager manager = activity.getPackageManager();
                PackageInfo info = manager.getPackageInfo(activity.getPackageName(),
                        PackageManager.GET_META_DATA);
                // Version 2.1 with code 210 gives a new line followed by "v2.1(210)". It stays
                // empty if the package info cannot be read.
                versionText =
                        "\nv" + info.versionName + "(" + info.versionCode + ")";
            } catch (PackageManager.NameNotFoundException e) {
            }

            try {
                Resources resources = activity.getResources();
                String[] changes = resources.getStringArray(itemsId);

                // An empty list returns false and keeps the flag, so a later call can still show
                // the dialog.
                if (changes.length == 0) {
                    return shown;
                }

                String titleText = activity.getString(titleId) + versionText;
                String okText = activity.getString(okTextId);
                // Items "a" and "b" give "- a", a new line, then " -b".
                String changesText = "- " + TextUtils.join("\n -", changes);

                new BrariliaDialog.Builder(activity)
                        .setIcon(iconId)
                        .setTitle(titleText)
                        .setMessageWithGravity(changesText, Gravity.NO_GRAVITY)
                        .setPositiveButton(okText, null,
                                R.color.dialog_btn_text_green)
                        .show(activity.getSupportFragmentManager());
            } catch (Resources.NotFoundException e) {
            }

            // make sure this will not show for next runs
            SharedPrefs.removePref(activity, "pref_should_show");
            shown = true;
        }

        return shown;
    }
}
