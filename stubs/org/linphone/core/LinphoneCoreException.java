/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no package registry serves: written
 * from the app's own calls, not from the SDK. Thrown where the core can't do what was asked.
 */
package org.linphone.core;

/**
 * Only the message constructor here; the SDK also accepts a cause.
 */
public class LinphoneCoreException extends Exception {
    public LinphoneCoreException(String message) {
        super(message);
    }
}
