package com.alnetec.common;

public class NumberAutocompleter {

    private static NumberAutocompleter instance;

    private NumberAutocompleter() {
    }

    /**
     * Lazy singleton without locking; the object holds no state, so a second instance would behave
     * the same.
     */
    public static NumberAutocompleter instance() {
        if (instance == null) {
            instance = new NumberAutocompleter();
        }
        return instance;
    }

    public String autocomplete(String address) {
        if (address == null || address.isEmpty()) {
            return address;
        }
        if (isValidIp(address) && !address.contains("@") && !address.contains("sip")) {
            address = "@" + address;
        }
        // Also reached by input that already starts with '@', e.g. "@host" becomes
        // "sip:user@host".
        if (address.startsWith("@")) {
            address = "user" + address;
        }
        if (address.contains("@") && !address.startsWith(("sip:"))) {
            address = "sip:" + address;
        }

        return address;
    }

    /**
     * Requires exactly four dot-separated integers from 0 to 255; an empty part such as in
     * "1..2.3" makes parseInt throw, which returns false.
     */
    public static boolean isValidIp(String ip) {
        try {
            if (ip == null || ip.isEmpty()) {
                return false;
            }
            String[] parts = ip.split("\\.");
            if (parts.length != 4) {
                return false;
            }

            for (String s : parts) {
                int i = Integer.parseInt(s);
                if ((i < 0) || (i > 255)) {
                    return false;
                }
            }
            // split drops trailing empty strings, so "1.2.3.4." yields four parts and is rejected
            // only here.
            return !ip.endsWith(".");
        } catch (NumberFormatException nfe) {
            return false;
        }
    }
}
