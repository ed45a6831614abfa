package com.sun.kvem.midp.policy;

public class PolicyFactory {

    /** Factory method - create a concrete policy instance based on the
     *  input constraints
     * @param constraints the field input constraints constant
     * @return a new Policy instance
     * @see Policy
     * @see javax.microedition.lcdui.TextField
     */
    public static Policy createPolicy(int constraints) {
        Policy result;

        // Strips the PASSWORD bit, so for example 65536|2 = 65538 gives 2, NUMERIC.
        int onlyMainConstraint = constraints & ~Policy.PASSWORD;

        switch (onlyMainConstraint) {
            case Policy.NUMERIC:
                result = new NumericPolicy();
                break;

            case Policy.ANY:
            case Policy.URL:
            case Policy.EMAILADDR:
                result = new TextPolicy();
                break;

            case Policy.PHONENUMBER:
                result = new PhonePolicy();
                break;

            // Any other bits still left, including unlisted flags, make the call throw.
            default:
                throw new IllegalArgumentException("constraint = " + constraints);
        }
        return result;
    }
}
