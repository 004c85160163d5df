/*
 * Picks a name to show for a SIP address, falling back to its user name when the display name is
 * null or empty.
 */
package com.alnetec.linphone;

import org.linphone.core.LinphoneAddress;

public class LinphoneUtils {

    /**
     * The address's display name, else its user name.
     */
    public static String getAddressDisplayName(LinphoneAddress address) {
        String displayName = address.getDisplayName();
        return displayName != null && displayName.length() > 0 ? displayName : address.getUserName();
    }
}
