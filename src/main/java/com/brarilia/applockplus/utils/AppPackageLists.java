/*
 * Holds two fixed arrays of package ids, one for messaging apps and one for social apps, which
 * serve as candidate lists when the default groups are seeded.
 */
package com.brarilia.applockplus.utils;

/**
 * Package ids of well-known apps for the default "Messengers" and "Social media" groups
 * (AppGroupManager.loadDefaultGroups); only the installed ones join a group.
 */
public class AppPackageLists {

    /**
     * These are exact package ids. Adding one here only adds a candidate for the Messengers group,
     * and the array is public and mutable, so callers must treat it as read-only.
     */
    public static final String[] messagingApps = {
            "com.whatsapp",
            "com.facebook.orca",
            "org.telegram.messenger",
            "com.viber.voip",
            "com.skype.raider",
            "jp.naver.line.android",
            "com.tencent.mm",
            "com.kakao.talk",
            "com.google.android.apps.messaging",
            "com.android.mms",
            "com.samsung.android.messaging",
            "org.thoughtcrime.securesms"
    };

    /**
     * Candidates for the Social media group, with the same rules as the messaging list.
     */
    public static final String[] socialApps = {
            "com.facebook.katana",
            "com.facebook.lite",
            "com.instagram.android",
            "com.twitter.android",
            "com.snapchat.android",
            "com.linkedin.android",
            "com.pinterest",
            "com.tumblr",
            "com.reddit.frontpage",
            "com.zhiliaoapp.musically",
            "com.vkontakte.android"
    };
}
