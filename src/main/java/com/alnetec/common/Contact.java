/*
 * Represents a phone-book entry with a name, a number and an optional DTMF PIN. It is serializable
 * for the contacts file and converts to and from JSON for the preference backup. The JSON form
 * carries the PIN key only when sending is enabled, and reading that key back turns the flag on,
 * so the flag round-trips through the key's presence. fromJsonObject validates with isValid and
 * throws UnsupportedOperationException on bad input, which the backup loader catches per entry.
 */
package com.alnetec.common;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements Serializable {

    /**
     * JSON keys; renaming them would stop previously saved backup entries from matching.
     */
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String DTMF_PIN = "dtmf_pin";

    public static final int MAX_DTMF_PIN_LENGTH = 4;
    private String name = "";
    private String number = "";
    private String dtmfPin = "";
    private boolean isNeededToSendDTMFPin = false;

    public Contact() {
    }

    public Contact(String name, String number) {
        setName(name);
        setNumber(number);
    }

    /**
     * Copies every field of the argument into this instance; this does not override Object.clone
     * and returns nothing.
     */
    public void clone(Contact contact) {
        setName(contact.name);
        setNumber(contact.number);
        setDtmfPin(contact.dtmfPin);
        setNeededToSendDTMFPin(contact.isNeededToSendDTMFPin);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Null becomes "", so name and number stay non-null through the setters; Contacts.indexOf
        // relies on this when it calls equals.
        this.name = (name == null) ? "" : name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = (number == null) ? "" : number;
    }

    public boolean isNeededToSendDTMFPin() {
        return isNeededToSendDTMFPin;
    }

    public void setNeededToSendDTMFPin(boolean isNeededToSendDTMFPin) {
        this.isNeededToSendDTMFPin = isNeededToSendDTMFPin;
    }

    public String getDtmfPin() {
        return dtmfPin;
    }

    /**
     * Appends the terminating '#': PIN "1234" becomes "1234#", and an empty PIN gives "#".
     */
    public String getDtmfPinToSend() {
        return dtmfPin + "#";
    }

    public void setDtmfPin(String dtmfPin) {
        this.dtmfPin = dtmfPin;
    }

    /**
     * Rejects null fields, a contact whose name and number are both empty, and a PIN longer than
     * four characters or containing anything but ASCII digits; "12a" and "12345" fail, while ""
     * passes.
     */
    public static boolean isValid(Contact contact) {
        if (contact.name == null || contact.number == null || contact.dtmfPin == null) {
            return false;
        }
        if (contact.name.equals("") && contact.number.equals("")) {
            return false;
        }
        if (contact.dtmfPin.length() > MAX_DTMF_PIN_LENGTH) {
            return false;
        }
        if (contact.dtmfPin.length() > 0) {
            for (int i = 0; i < contact.dtmfPin.length(); i++) {
                if (contact.dtmfPin.charAt(i) < '0' || contact.dtmfPin.charAt(i) > '9') {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Missing name or number keys read as "" through optString; a PIN key that is present sets the
     * flag even when its value is empty.
     */
    public static Contact fromJsonObject(JSONObject jsonObject) throws UnsupportedOperationException {
        if (jsonObject == null)
            throw new UnsupportedOperationException("Cannot create a contact from a null!");
        Contact contact = new Contact();
        String name = jsonObject.optString(Contact.NAME);
        if (name != null)
            contact.name = name;
        String number = jsonObject.optString(Contact.NUMBER);
        if (number != null)
            contact.number = number;
        String dtmfPin = jsonObject.optString(Contact.DTMF_PIN);
        if (jsonObject.has(Contact.DTMF_PIN)) {
            contact.dtmfPin = dtmfPin;
            contact.isNeededToSendDTMFPin = true;
        } else {
            contact.isNeededToSendDTMFPin = false;
        }
        // Runs after all fields are set, so a PIN such as "12345", or an entry with neither a name
        // nor a number, is rejected.
        if (!isValid(contact))
            throw new UnsupportedOperationException("Cannot create an empty contact!");
        return contact;
    }

    public static JSONObject toJsonObject(Contact contact) throws UnsupportedOperationException {
        if (contact == null)
            throw new UnsupportedOperationException("Cannot create a json from a null!");
        // The keys are constants and the values are strings, so put is not expected to throw; the
        // catches only log.
        JSONObject json = new JSONObject();
        try {
            json.put(NAME, contact.name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            json.put(NUMBER, contact.number);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The PIN key is written only when the flag is set, because fromJsonObject restores the
        // flag from the key's presence.
        if (contact.isNeededToSendDTMFPin) {
            try {
                json.put(DTMF_PIN, contact.dtmfPin);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }
}
