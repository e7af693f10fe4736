// Stand-in for the Facebook SDK's Sharer in this build.
package com.facebook.share;

public interface Sharer {

    class Result {
    }
}
