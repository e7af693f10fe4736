// Stand-in for Google+ (Plus) in this build.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public class Plus {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();
    public static final People PeopleApi = new People();
}
