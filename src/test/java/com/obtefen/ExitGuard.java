/*
 * Test helper that installs itself as the JVM security manager so that calling System.exit throws
 * ExitCalled carrying the status.
 */
package com.obtefen;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.security.Permission;

/**
 * Plays the system's part when the app closes itself: System.exit throws instead of ending the
 * test JVM, and the exit status is kept. Install with {@link #install()}, always {@link #remove()}.
 */
@DoNotInstrument
public final class ExitGuard extends SecurityManager {
    public static final class ExitCalled extends SecurityException {
        public final int status;

        ExitCalled(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    public static void install() {
        System.setSecurityManager(new ExitGuard());
    }

    public static void remove() {
        // Call this in a finally block or an @After method. Otherwise later tests keep a manager
        // under which every exit throws.
        System.setSecurityManager(null);
    }

    @Override
    public void checkExit(int status) {
        // Throwing here stops Runtime.exit before the JVM halts, so the test can catch ExitCalled
        // and read its status.
        throw new ExitCalled(status);
    }

    /**
     * Left empty so every other permission check passes. Without it, an installed manager would
     * make ordinary file, reflection and class-loading calls throw.
     */
    @Override
    public void checkPermission(Permission perm) {
    }
}
