// Stand-in for Facebook Audience Network's Ad in this build.
package com.facebook.ads;

public interface Ad {
}
