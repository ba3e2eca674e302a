/*
 * Stand-in for com.wireguard.android.backend.GoBackend of com.wireguard.android:tunnel (the AAR is
 * used for everything else). The real class drives wireguard-go through the AAR's native
 * libwg-go.so and its own GoBackend.VpnService, which only run on Android; the build drops the
 * AAR's GoBackend*.class and compiles this file instead. Written from its callers (TunnelManager,
 * HvzeApp), it is a WireGuard device with no packets to move: UP/DOWN with a Config and the
 * tunnel's state callbacks, statistics for the configured peers, always-on and its callback.
 *
 * It behaves like a device with a network: a peer whose endpoint's host resolves (through the JVM's
 * resolver, which jdk.net.hosts.file points at this machine) reports a fresh handshake and traffic
 * that grows while the tunnel is up; a peer whose host does not resolve reports none, so
 * TunnelManager's failover sees a live or a dead endpoint. The device's test side (static, at the
 * bottom) starts the VPN as always-on the way Android would; reset() clears it between tests.
 */
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;
import com.wireguard.config.InetEndpoint;
import com.wireguard.config.Peer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Set;

public final class GoBackend implements Backend {
    private static final Object LOCK = new Object();
    private static volatile AlwaysOnCallback alwaysOnCallback;
    private static volatile boolean alwaysOn;
    // One device per app, like Android's one VPN: the tunnel that is up and its config.
    private static Tunnel currentTunnel;
    private static Config currentConfig;
    private static long upSince;

    public GoBackend(final Context context) {
    }

    public static void setAlwaysOnCallback(final AlwaysOnCallback cb) {
        alwaysOnCallback = cb;
    }

    @Override
    public Set<String> getRunningTunnelNames() {
        synchronized (LOCK) {
            return currentTunnel == null ? Collections.emptySet() : Collections.singleton(currentTunnel.getName());
        }
    }

    @Override
    public Tunnel.State getState(final Tunnel tunnel) {
        synchronized (LOCK) {
            return currentTunnel == tunnel ? Tunnel.State.UP : Tunnel.State.DOWN;
        }
    }

    /** Each peer of the running config: live (handshake now, traffic since UP) if its endpoint's host resolves. */
    @Override
    public Statistics getStatistics(final Tunnel tunnel) {
        final Statistics stats = new Statistics();
        synchronized (LOCK) {
            if (currentTunnel != tunnel) return stats;
            final long now = System.currentTimeMillis();
            for (final Peer peer : currentConfig.getPeers()) {
                final InetEndpoint endpoint = peer.getEndpoint().orElse(null);
                if (endpoint != null && resolves(endpoint.getHost())) {
                    stats.add(peer.getPublicKey(), now - upSince, now - upSince, now);
                } else {
                    stats.add(peer.getPublicKey(), 0, 0, 0);
                }
            }
        }
        return stats;
    }

    private static boolean resolves(final String host) {
        try {
            InetAddress.getByName(host);
            return true;
        } catch (final UnknownHostException e) {
            return false;
        }
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public boolean isAlwaysOn() {
        return alwaysOn;
    }

    @Override
    public boolean isLockdownEnabled() {
        return false;
    }

    /**
     * UP remembers the config (a new one replaces the running one), DOWN forgets it; the tunnel
     * hears the new state. DOWN of a tunnel that is not up changes nothing.
     */
    @Override
    public Tunnel.State setState(final Tunnel tunnel, final Tunnel.State state, final Config config) throws Exception {
        synchronized (LOCK) {
            if (state == Tunnel.State.UP) {
                if (config == null) throw new BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG);
                currentTunnel = tunnel;
                currentConfig = config;
                upSince = System.currentTimeMillis();
            } else {
                if (currentTunnel != tunnel) return Tunnel.State.DOWN;
                currentTunnel = null;
                currentConfig = null;
            }
        }
        tunnel.onStateChange(state);
        return state;
    }

    public interface AlwaysOnCallback {
        void alwaysOnTriggered();
    }

    // ---- The device's test side: the network and Android around it. ----

    /** Android starts the VPN as always-on: always-on reads true and the callback runs. */
    public static void triggerAlwaysOn() {
        alwaysOn = true;
        final AlwaysOnCallback cb = alwaysOnCallback;
        if (cb != null) cb.alwaysOnTriggered();
    }

    /** The config the device runs now, null while it is down. */
    public static Config getRunningConfig() {
        synchronized (LOCK) {
            return currentConfig;
        }
    }

    /** Back to a fresh device: down, not always-on. The callback stays. */
    public static void reset() {
        synchronized (LOCK) {
            currentTunnel = null;
            currentConfig = null;
        }
        alwaysOn = false;
    }
}
