// Stand-in for the Facebook SDK's GraphResponse in this build.
package com.facebook;

/**
 * Empty, unlike the SDK's, which carries the answer's JSON and any error.
 */
public class GraphResponse {
}
