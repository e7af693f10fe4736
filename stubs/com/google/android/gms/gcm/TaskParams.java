// A small working replacement of Google Cloud Messaging's TaskParams in this build: the tag of the task being run.
package com.google.android.gms.gcm;

public class TaskParams {
    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
