package com.mivorio.dev335074.app408184;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.stubs.StubServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared test helpers: the stub server, local broadcast capture and waiting on the main looper. */
final class TestSupport {
    private static StubServer server;

    private TestSupport() {
    }

    /** One stub server, kept for the whole run, on the port the resource arrays and the feed name (stub.port). */
    static synchronized StubServer stubServer() throws IOException {
        if (server == null) {
            server = new StubServer(Integer.getInteger("stub.port", StubServer.DEFAULT_PORT), new File("stubs/www")).start();
        }
        return server;
    }

    /**
     * Sends the app's requests for the port the resource arrays and the feed name (8089) to the
     * stub server, whatever its port, as to an HTTP proxy; returns the selector to put back.
     */
    static ProxySelector routeArraysToStub() throws IOException {
        return routeArraysTo(stubServer());
    }

    /** The same for the given stub server. */
    static ProxySelector routeArraysTo(StubServer server) {
        ProxySelector previous = ProxySelector.getDefault();
        URI stub = URI.create(server.url("/"));
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(stub.getHost(), stub.getPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(uri.getPort() == StubServer.DEFAULT_PORT ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return previous;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Records the local broadcasts of the given actions. */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new CopyOnWriteArrayList<>();

        Broadcasts(Context context, String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        Intent first(String action) {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            return null;
        }

        Intent await(String action) {
            TestSupport.await(() -> first(action) != null);
            return first(action);
        }
    }
}
