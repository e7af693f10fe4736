/*
 * Reacts to package add and remove broadcasts, ignoring those sent during an app update. Each
 * handled event records the package-list change time. In managed mode it only resyncs the app
 * list. Otherwise a new install asks InstallPackageService to prompt for locking and to save a
 * rule, and a removal drops the package's rule or group membership. Pokemon Go also gets a notice
 * on install and has its mode switched off on removal.
 */
package com.brarilia.applockplus.receivers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.brarilia.applockplus.ApplockApp;
import com.brarilia.applockplus.AppPrefs;
import com.brarilia.applockplus.R;
import com.brarilia.applockplus.activities.PokemonActivity;
import com.brarilia.applockplus.data.PackageLockRule;
import com.brarilia.applockplus.managers.AppGroupManager;
import com.brarilia.applockplus.managers.LockedAppManager;
import com.brarilia.applockplus.managers.ManagedState;
import com.brarilia.applockplus.services.InstallPackageService;
import com.brarilia.applockplus.services.SyncAppListService;
import com.brarilia.applockplus.utils.PokemonMode;

public class InstallPackageObserver extends WakefulBroadcastReceiver {

    private static final String TAG = InstallPackageObserver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // The name stays empty when the intent has no data URI, and the emptiness check below then
        // ignores the broadcast.
        String packageName = "";
        if (intent.getData() != null) {
            // A package broadcast's data URI has the form "package:<name>", so the scheme-specific
            // part is the bare package name.
            packageName = intent.getData().getEncodedSchemeSpecificPart();
        }
        String action = intent.getAction();

        // EXTRA_REPLACING is true on the remove and add broadcasts sent while an app is being
        // updated, so updates count neither as installs nor as removals.
        if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) && !TextUtils.isEmpty(packageName)) {
            AppPrefs.setPackageListChangedTime(context, System.currentTimeMillis());
            if (ManagedState.isManagedState()) {

                //managed mode: just start the sync service
                SyncAppListService.start(context);

            } else if ((Intent.ACTION_PACKAGE_ADDED.equals(action)) //detect new app install
                    && AppPrefs.isLockAppCheckboxPre(context)) {

                // Both service helpers do nothing unless locking is enabled. The lock request is
                // queued before the save, and the IntentService handles them in that order.
                InstallPackageService.lockApp(ApplockApp.getInstance().getApplicationContext(), packageName);
                InstallPackageService.queueSave(context, packageName);

                if (packageName.equalsIgnoreCase(PokemonMode.POKEMON_GO_PACKAGE)) {
                    showPokemonNotification(context);
                }

            } else if ((Intent.ACTION_PACKAGE_REMOVED.equals(action)) //detect new app remove
                    && AppPrefs.isSetupComplete(context)) {

                // Removals are handled only after setup is complete. Before that, the broadcast
                // changes nothing but the stored change time.
                forgetPackage(packageName);

                if (packageName.equalsIgnoreCase(PokemonMode.POKEMON_GO_PACKAGE)) {
                    PokemonMode.setPokeModeOn(context, false);
                }
            }
        }
    }

    /**
     * A rule in a group leaves that group, its rule removed too; an ungrouped rule is removed;
     * no rule means nothing to do.
     */
    private void forgetPackage(String packageName) {
        PackageLockRule packageLockRule = LockedAppManager.getLockedAppInfo(packageName);

        //remove it from its group if it's in one
        if (packageLockRule != null) {
            String groupId = packageLockRule.getProfileName();
            if (!TextUtils.isEmpty(groupId)) {

                AppGroupManager.removeGroupMember(groupId, packageLockRule.getPackageId());

            } else {
                LockedAppManager.removeApp(packageName);
            }
        }
    }

    /**
     * The request code and notification id are both 3562, so repeated calls replace one
     * notification and refresh its PendingIntent instead of stacking. SelfPackageUpdateReceiver
     * calls this too.
     */
    public static void showPokemonNotification(Context context) {
        PendingIntent pIntent = PendingIntent.getActivity(context, 3562,
                new Intent(context, PokemonActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(context.getString(R.string.pokemon_notification_title))
                .setContentText(context.getString(R.string.pokemon_notification_desc))
                .setContentIntent(pIntent).build();
        NotificationManagerCompat.from(context).notify(3562, n);
    }
}
