/*
 * Lazily creates and starts one process-wide Volley queue that keeps no response cache. When
 * BackendConfig.pinnedHashes is set, connections use a socket factory that SecurityUtils builds
 * from those hashes; otherwise HurlStack's default connection setup is used. The choice is made
 * once, on the first call, so later changes to the hashes do not affect the queue already built.
 */
package com.brarilia.common.backend.certs;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.brarilia.common.backend.BackendConfig;
import com.brarilia.common.security.SecurityUtils;

import javax.net.ssl.SSLSocketFactory;

public class SingletonRequestQueue extends RequestQueue {

    private static SingletonRequestQueue instance;

    private SingletonRequestQueue(Cache cache, Network network) {
        super(cache, network);
    }

    /**
     * This is synchronized so two threads cannot each build and start a queue; the context matters
     * only on the first call.
     */
    public synchronized static SingletonRequestQueue getInstance(Context context) {

        if (instance == null) {

            HurlStack stack;

            if (BackendConfig.pinnedHashes != null) {
                // Use a socket factory built for the configured pins
                SSLSocketFactory sslSocketFactory = SecurityUtils.createPinnedSocketFactory(context, BackendConfig.pinnedHashes);
                // The null argument means no URL rewriter is applied.
                stack = new HurlStack(null, sslSocketFactory);
            } else {
                stack = new HurlStack();
            }

            Network network = new BasicNetwork(stack);
            instance = new SingletonRequestQueue(new NoCache(), network);

            // The queue is started before it is returned, so callers can add requests at once;
            // with NoCache every request goes to the network.
            instance.start();
        }
        return instance;
    }
}
