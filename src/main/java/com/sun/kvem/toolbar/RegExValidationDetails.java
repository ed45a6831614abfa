/*
 * Pairs a regular expression with the error codes to report when a value fails it; both are
 * returned exactly as passed in.
 */
package com.sun.kvem.toolbar;

public class RegExValidationDetails {

    private String regEx;
    private String[] errorMsges;

    public RegExValidationDetails(String regEx, String[] errorMsges){
        this.regEx = regEx;
        this.errorMsges = errorMsges;
    }

    public String[] getErrorMsges(){
        return errorMsges;
    }

    public String getRegEx(){
       return regEx;
    }
}
