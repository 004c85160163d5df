/*
 * Caches a single Account for the process and loads it lazily from the app's private shared
 * preferences on first demand. getAccount returns the cached value, or null if nothing has loaded
 * it yet. getOrLoadAccount reads preferences only while the cache is null, so nothing in this
 * class refreshes the account after the first load.
 */
package com.alnetec.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.alnetec.R;

public class AccountKeeper {

    /**
     * Created eagerly during class initialization, so getInstance needs no locking.
     */
    private static final AccountKeeper instance = new AccountKeeper();
	private Account account = null;

	private AccountKeeper() {
	}

    public static AccountKeeper getInstance() {
        return instance;
    }

    public Account getAccount() {
		return account;
	}

	/**
	 * Missing keys still produce a non-null Account, with null name, password, domain and auth id.
	 */
	public Account getOrLoadAccount(Context context) {

		if (account == null) {
			loadAccount(context);
		}
		return account;
	}

	private void loadAccount(Context context) {
		Account account = new Account();
		SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.shared_preferences_file_name), Context.MODE_PRIVATE);
		String name = prefs.getString(context.getString(R.string.account_name), null);
		String password = prefs.getString(context.getString(R.string.account_password), null);
		String domain = prefs.getString(context.getString(R.string.account_domain), null);

		account.setName(name);
		account.setPassword(password);
		account.setDomain(domain);

        // The empty default is replaced by setDisplayNameOrDefault with the resource default name.
        String displayName = prefs.getString(context.getString(R.string.pref_name_caller_name), "");
        boolean useOutboundProxy = prefs.getBoolean(context.getString(R.string.account_use_proxy), false);
		String authUserId = prefs.getString(context.getString(R.string.account_auth_userid), null);
		String proxyAddress = prefs.getString(context.getString(R.string.account_proxy_address), null);
		int sipTransport = prefs.getInt(context.getString(R.string.account_sip_transport), Common.Constants.SIP_TRANSPORT_UDP);

		account.setDisplayNameOrDefault(context, displayName);
		account.setUseOutboundProxy(useOutboundProxy);
        account.setAuthUserId(authUserId);
        // The saved proxy address is kept only when the outbound-proxy flag is on; otherwise it is
        // forced to null even if an address was stored.
        account.setProxyAddress(useOutboundProxy ? proxyAddress : null);
        account.setSipTransport(sipTransport);

		// Assigned last, after every field has been filled in.
		this.account = account;
	}
}
