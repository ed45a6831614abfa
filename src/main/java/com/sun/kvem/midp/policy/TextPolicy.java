package com.sun.kvem.midp.policy;

/**
 * The class implementing the input constraint ANY - any possible
 * character can be entered in any order
 */
class TextPolicy implements Policy {

    TextPolicy() {}

    /**
     * Reports NUMERIC even though every character is accepted.
     */
    public int policyType() { return NUMERIC; }

    public boolean checkChar(char ch, int pos) {
        // Accepts every character at every position.
        return true;
    }
}
