// A small working replacement of Google Cloud Messaging's Task in this build: the service and tag of a
// scheduled task.
package com.google.android.gms.gcm;

public abstract class Task {
    private final String serviceName;
    private final String tag;

    Task(Class<? extends GcmTaskService> service, String tag) {
        this.serviceName = service.getName();
        this.tag = tag;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTag() {
        return tag;
    }
}
