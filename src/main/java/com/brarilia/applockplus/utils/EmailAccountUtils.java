package com.brarilia.applockplus.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Pattern;

public class EmailAccountUtils {

    private static final String TAG = EmailAccountUtils.class.getSimpleName();

    /**
     * @param context context used for query
     *
     * @return email account associated to the device, or an empty string if none found
     */
    public static String getAccountEmail(Context context) {
        // Starts empty, so the account lookup always runs. Returns the first account name that
        // matches the email pattern, in AccountManager order.
        String email = "";

        if (TextUtils.isEmpty(email)) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(context).getAccounts();
            for (Account account : accounts) {
                if (emailPattern.matcher(account.name).matches()) {
                    email = account.name;
                    break;
                }
            }
        }

        return email;
    }
}
