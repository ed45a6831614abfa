package com.sun.kvem.midp.policy;

/**
 * The class implementing the input constraints PHONENUMBER - only
 * characters from the set 0-9, '#', '*', '+'.
 * <b>NOTE</b>
 * When the input constraints PHONENUMBER is set, any
 * number of '+' characters can be entered in any position
 */
class PhonePolicy implements Policy {

    PhonePolicy() {}

    public int policyType() { return PHONENUMBER; }

    public boolean checkChar(char ch, int pos) {
        // Plus, star and hash are allowed at any position and any number of times.
        if (ch >= '0' && ch <= '9' || ch == '#' || ch == '*' || ch == '+')
            return true;
        else
            return false;
    }
}
