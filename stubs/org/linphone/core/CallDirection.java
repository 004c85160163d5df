/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no package registry serves: written
 * from the app's own calls, not from the SDK. Which side started a call.
 */
package org.linphone.core;

public enum CallDirection {
    Outgoing, Incoming
}
