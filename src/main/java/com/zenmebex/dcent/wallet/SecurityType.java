/*
 * Lists the app's unlock methods and converts between them and the string values of a settings
 * choice list. getAvailableType leaves out UNDEFINED, and also FINGERPRINT when the device reports
 * no fingerprint hardware. getEntryValues and getEntries turn that same filtered list into
 * parallel arrays of ordinal strings and display names, so index i in one matches index i in the
 * other. The two get overloads map either form back to a constant and fall back to PIN when
 * nothing matches.
 */
package com.zenmebex.dcent.wallet;

import android.content.Context;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public enum SecurityType {
    UNDEFINED("Undefined"),
    PIN("PIN"),
    FINGERPRINT("Fingerprint");

    /**
     * Display name, also the key matched by get(String).
     */
    private String mName;

    SecurityType(String name) {
        mName = name;
    }

    public String toString() {
        return mName;
    }

    public static List<SecurityType> getAvailableType(Context context) {
        List<SecurityType> types = new ArrayList<>();

        for (SecurityType type : SecurityType.values()) {
            if (type != SecurityType.UNDEFINED) {
                if (!(type == SecurityType.FINGERPRINT && !FingerprintManagerCompat.from(context).isHardwareDetected()))
                    types.add(type);
            }
        }

        return types;
    }

    public static CharSequence[] getEntryValues(Context context) {
        List<SecurityType> availables = getAvailableType(context);
        CharSequence[] array = new CharSequence[availables.size()];

        Iterator<SecurityType> iterator = availables.iterator();
        int index = 0;

        while (iterator.hasNext()) {
            // Values are ordinals as text; FINGERPRINT becomes "2", which get(int) maps back after
            // parsing.
            array[index++] = Integer.toString(iterator.next().ordinal());
        }

        return array;
    }

    public static CharSequence[] getEntries(Context context) {
        List<SecurityType> availables = getAvailableType(context);
        CharSequence[] array = new CharSequence[availables.size()];

        Iterator<SecurityType> iterator = availables.iterator();
        int index = 0;

        while (iterator.hasNext()) {
            array[index++] = iterator.next().toString();
        }


        return array;
    }

    public static SecurityType get(int ordinal) {
        for (SecurityType type : SecurityType.values()) {
            if (type.ordinal() == ordinal)
                return type;
        }

        // An ordinal outside the constants, such as -1 or 3, yields PIN rather than null.
        return SecurityType.PIN;
    }

    public static SecurityType get(String text) {
        for (SecurityType type : SecurityType.values()) {
            // Matching is exact and case-sensitive against the display name; a null text throws
            // NullPointerException.
            if (text.equals(type.toString()))
                return type;
        }

        return SecurityType.PIN;
    }
}
