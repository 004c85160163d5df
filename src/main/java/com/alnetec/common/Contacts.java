/*
 * Keeps a bounded, serializable list of at most ten Contact objects, the unit that Common writes
 * to the contacts file. add throws the checked MaximumContactsException once the list is full,
 * while get and remove ignore out-of-range indexes instead of throwing.
 */
package com.alnetec.common;

import java.io.Serializable;
import java.util.ArrayList;

public class Contacts implements Serializable {

    private static final int MAXIMUM_SIZE = 10;

    ArrayList<Contact> contacts;

    {
        // Runs for every constructor; deserialization restores the list from the stream instead.
        contacts = new ArrayList<>(MAXIMUM_SIZE);
    }

    /**
     * Inner class, so it is created through a Contacts instance, as add does.
     */
    public class MaximumContactsException extends Exception {

    }

    public boolean isFull() {
        return contacts.size() >= MAXIMUM_SIZE;
    }

    /**
     * Returns the new element's index, e.g. 0 for the first contact; duplicates are allowed.
     */
    public int add(Contact contact) throws MaximumContactsException {
        if (contacts.size() >= MAXIMUM_SIZE) {
            throw new MaximumContactsException();
        } else {
            contacts.add(contact);
            return contacts.size() - 1;
        }
    }

    public int size() {
        return contacts.size();
    }

    public Contact get(int i) {
        if (i < contacts.size() && i >= 0) {
            return contacts.get(i);
        } else
            return null;
    }

    /**
     * Matches on name and number only, ignoring the PIN, and returns the first match or -1.
     */
    public int indexOf(Contact contact) {
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getName().equals(contact.getName()) &&
                    contacts.get(i).getNumber().equals(contact.getNumber())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exact string match, so "123" and "+123" are treated as different numbers.
     */
    public int indexOfNumber(String number) {
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).getNumber().equals(number)) {
                return i;
            }
        }
        return -1;
    }

    public void remove(int i) {
        if (i >= 0 && i < contacts.size()) {
            contacts.remove(i);
        }
    }
}
