package com.galmelor.pointer.lib.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;

public final class AuthUtils {

    public static final String ACCOUNT_TYPE = "com.galmelor.pointer";

    private AuthUtils() {
    }

    /**
     * The account of this app's type with the given name, or the first one when name is null;
     * null when there is none.
     */
    public static Account getAccount(Context context, String name) {
        for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
            if (null == name || name.equals(account.name))
                return account;
        }
        return null;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
