// Stand-in for the Facebook SDK's ShareContent in this build.
package com.facebook.share.model;

public abstract class ShareContent {
}
