// A small working replacement of Google Cloud Messaging's Task in this build: the service and tag of a
// scheduled task, and the builder settings its two kinds share.
package com.google.android.gms.gcm;

public abstract class Task {
    private final String serviceName;
    private final String tag;

    Task(Builder<?> b) {
        // An unset service throws NullPointerException here, where the library's build throws
        // IllegalArgumentException instead.
        this.serviceName = b.service.getName();
        this.tag = b.tag;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTag() {
        return tag;
    }

    public abstract static class Builder<B extends Builder<B>> {
        private Class<? extends GcmTaskService> service;
        private String tag;

        public B setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return self();
        }

        public B setTag(String tag) {
            this.tag = tag;
            return self();
        }

        // Network, persistence, update and charging settings have no effect in this build.
        public B setRequiredNetwork(int requiredNetwork) {
            return self();
        }

        public B setPersisted(boolean persisted) {
            return self();
        }

        public B setUpdateCurrent(boolean updateCurrent) {
            return self();
        }

        public B setRequiresCharging(boolean requiresCharging) {
            return self();
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }
    }
}
