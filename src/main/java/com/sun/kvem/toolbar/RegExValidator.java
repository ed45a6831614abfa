/*
 * Checks a settings value against a regular expression. On a mismatch it throws an exception whose
 * message has a localized header naming the field and one localized line per error code. Error
 * codes are keywords, and decodeError turns each into a message filled in with a fixed format
 * example or limit.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.util.ToolkitResources;

public class RegExValidator implements Validator {

    private String property = new String();
    private String regularExpression = new String();
    private String[] errors = new String[0];
    private final String LENGTH = "length";
    private final String INTEGER = "integer";
    private final String MICRO_EDITION_CONFIG = "MicroEditionConfig";
    private final String MICRO_EDITION_PROFILE = "MicroEditionProfile";
    private final String VERSION = "version";
    private final String ABSOLUTE_URL = "valid_url";
    private final String ILLEGAL_CHARS = "illegal_chars";
    private final String DATE = "date";


    public RegExValidator(String property, String ReqExpr, String[] errorMsges){
        this.property = property;
        // '%' stands in for ',' in the stored expression
        regularExpression = ReqExpr.replace('%',',');
        errors = errorMsges;
    }

    /**
     * The whole value must match, since String.matches anchors both ends; value must be non-null.
     */
    public void validate(String field, String value) throws Exception {
        StringBuffer errs = new StringBuffer();
        if(!value.matches(regularExpression))
        {
            errs.append(ToolkitResources.format("SETTINGS_VALIDATION_MESSAGE", field));
            errs.append("\n");
            for ( int count =0; count < errors.length; count++){
                errs.append(decodeError(errors[count], value));
                errs.append("\n");
            }
            // Callers receive every decoded message, joined by newlines, in one plain Exception.
            throw new Exception(errs.toString());
        }
    }

    private String decodeError(String errStr, String value){
        String message = new String();
        if (errStr.startsWith(LENGTH)){
            // For a code such as "length(20)" the text between the first '(' and the first ')' is
            // passed on, here "20"; the code must contain both brackets.
            message = ToolkitResources.format("LENGTH_VALID_ERROR", errStr.substring(errStr.indexOf('(')+1,errStr.indexOf(')')));
        } else if (errStr.equals(INTEGER)){
            message = ToolkitResources.format("TYPE_INTEGER_VALID_ERROR");
        } else  if (errStr.equals(MICRO_EDITION_CONFIG)){
            message = ToolkitResources.format("MICRO_EDITION_VALID_ERROR", new String("CLDC-1.0, CLDC-1.0.4, CLDC-1.1"));
        } else  if (errStr.equals(MICRO_EDITION_PROFILE)){
            message = ToolkitResources.format("MICRO_EDITION_VALID_ERROR", new String("MIDP-1.0, MIDP-2.0, MIDP-2.1"));
        }else  if (errStr.equals(VERSION)){
            message = ToolkitResources.format("VERSION_VALID_ERROR","xx.xx[.xx]");
        }else  if (errStr.equals(ABSOLUTE_URL)){
            message = ToolkitResources.format("ABSOLUTE_URL_VALID_ERROR", "http://, https://");
        } else  if (errStr.equals(ILLEGAL_CHARS)){
            message = ToolkitResources.format("ILLEGAL_URL_CHARS_ERROR", "space,^,\\,<,>,\",|,{,}");
        } else  if (errStr.equals(DATE)){
            message = ToolkitResources.format("ILLEGAL_DATES_ERROR","(Mon, 12 Jun 1982 23:59:59 GMT) OR ( Monday, 02-Jun-82 23:59:59 GMT) OR (Mon Jun  2  23:59:59 1999)");
        }
        // An unknown code yields an empty message, which validate still writes as a blank line.
        return message;
    }

}
