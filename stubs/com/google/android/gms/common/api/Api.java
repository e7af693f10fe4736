// Stand-in for Google Play services' Api in this build: names an API added to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api<O> {

    public interface ApiOptions {
        interface NoOptions extends ApiOptions {
        }
    }
}
