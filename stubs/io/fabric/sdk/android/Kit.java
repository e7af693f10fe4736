// Stand-in for Fabric's Kit in this build: a marker base class of the kits handed to Fabric.with.
package io.fabric.sdk.android;

/**
 * No abstract members, unlike Fabric's Kit.
 */
public abstract class Kit<Result> {
}
