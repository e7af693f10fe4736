// Stand-in for Google Play services' ConnectionResult in this build: the result codes the callers compare.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;
}
