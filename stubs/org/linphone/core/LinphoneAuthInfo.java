/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no package registry serves: written
 * from the app's own calls, not from the SDK. Credentials that answer a registrar's digest challenge.
 */
package org.linphone.core;

public class LinphoneAuthInfo {
    final String username, userId, password, domain;

    /**
     * A null or empty userId authenticates as username.
     */
    public LinphoneAuthInfo(String username, String userId, String password, String domain) {
        this.username = username;
        this.userId = userId == null || userId.isEmpty() ? username : userId;
        this.password = password == null ? "" : password;
        this.domain = domain;
    }
}
