/*
 * Holds one SIP account's credentials and connection settings as a mutable bean that AccountKeeper
 * fills from shared preferences. Two setters normalise their input: a blank display name falls
 * back to a string resource, and an empty proxy address becomes null.
 */
package com.alnetec.common;

import android.content.Context;

import com.alnetec.R;

public class Account {

	private String name;
	private String password;
	private String domain;
	private String authUserId;
    private String displayName;
    private String proxyAddress;
    private boolean useOutboundProxy;
    /**
     * Transport code matching Common.Constants: 0 UDP, 1 TCP, 2 TLS; the loader defaults it to
     * UDP.
     */
    private int sipTransport;

	public Account() {
	}

	public Account(String name, String password, String domain, int sipTransport,
            String displayName, String authUserId, String proxyAddress, boolean useOutboundProxy) {
		this.name = name;
		this.password = password;
		this.domain = domain;
        this.sipTransport = sipTransport;
        this.displayName = displayName;
        this.authUserId = authUserId;
        this.proxyAddress = proxyAddress;
        this.useOutboundProxy = useOutboundProxy;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

    public int getSipTransport() {
        return sipTransport;
    }

    public void setSipTransport(int sipTransport) {
        this.sipTransport = sipTransport;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Null or empty input stores the localized default name from resources, so after this call the
     * display name is never empty; the context is read only in that case.
     */
    public void setDisplayNameOrDefault(Context context, String displayName) {
        if (displayName != null && displayName.length() > 0) {
            this.displayName = displayName;
        } else {
            this.displayName = context.getString(R.string.account_display_name_default);
        }
    }

    public String getAuthUserId() {
        return authUserId;
    }

    public void setAuthUserId(String authUserId) {
        this.authUserId = authUserId;
    }

    public String getProxyAddress() {
        return proxyAddress;
    }

    /**
     * Stores null instead of "" so callers can test for a missing proxy with a null check alone; a
     * null argument stays null.
     */
    public void setProxyAddress(String address) {
        proxyAddress = (address != null && address.equals("")) ? null : address;
    }

    /**
     * Only a flag; AccountKeeper clears the proxy address itself when this is false.
     */
    public boolean isUseOutboundProxy() {
        return useOutboundProxy;
    }

    public void setUseOutboundProxy(boolean useOutboundProxy) {
        this.useOutboundProxy = useOutboundProxy;
    }
}
