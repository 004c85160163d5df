/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no package registry serves: written
 * from the app's own calls, not from the SDK. Why a registration failed, or why a call is declined.
 */
package org.linphone.core;

/**
 * The SDK has more reasons, such as Busy.
 */
public enum Reason {
    Declined, BadCredentials, Unauthorized, IOError
}
