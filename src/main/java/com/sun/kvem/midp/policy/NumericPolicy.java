package com.sun.kvem.midp.policy;

/**
 * The class implementing the input constraints NUMERIC - only
 * characters from the set 0-9 or a single "-" at the beginning of
 * text field.
 *
 */
class NumericPolicy implements Policy {

    NumericPolicy() {}

    public int policyType() { return NUMERIC; }

    public boolean checkChar(char ch, int pos) {
        // A minus sign is accepted only at position 0; digits are accepted anywhere.
        if ((ch >= '0' && ch <='9') || (ch == '-' && pos == 0))
            return true;
        else
            return false;
    }
}
