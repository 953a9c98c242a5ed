package com.pridelor.libbase;

import java.util.HashSet;
import java.util.Set;

/**
 * Remembers, for the life of the process, which permissions were already asked. A permission asked
 * before gets the rationale dialog instead of the system prompt, and phone state is asked once.
 */
public class PermissionStateCache {
    private static final PermissionStateCache INSTANCE = new PermissionStateCache();
    private final Set<String> requested = new HashSet<>();
    private boolean phoneStateRequested;

    public static PermissionStateCache getInstance() {
        return INSTANCE;
    }

    public synchronized boolean hasRequested(String permission) {
        return requested.contains(permission);
    }

    public synchronized void markRequested(String permission) {
        requested.add(permission);
    }

    public synchronized boolean canRequestPhoneState() {
        return !phoneStateRequested;
    }

    public synchronized void markPhoneStateRequested() {
        phoneStateRequested = true;
    }
}
