/*
 * Builds one RegExValidator per field that BuildSettings lists, keyed by field id, from that
 * field's expression and error codes.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.util.ToolkitResources;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsValidators {

    /**
     * Static and never cleared, so repeated calls overwrite entries, and a field that later lacks
     * details keeps its old validator.
     */
    private static HashMap validatorsHashMap = new HashMap();

    public static HashMap assignValidators(){
        String[] fieldIDs= BuildSettings.getInstance().getAllFields();
        for ( int counter =0; counter < fieldIDs.length; counter++){
            ArrayList arrList = new ArrayList();
            String fieldID = fieldIDs[counter];
            RegExValidationDetails valDetails = BuildSettings.getInstance().getValidationValue(fieldID);
            // Fields without details are reported on standard output and skipped.
            if (valDetails == null){
                System.out.println(
                        ToolkitResources.format(
                            "NO_VALIDATION_ERROR", fieldID));
                continue;
            }
            String[] errors = valDetails.getErrorMsges();

            String ReqExpr = valDetails.getRegEx();
            RegExValidator validator = new RegExValidator(fieldID,ReqExpr, errors);
            validatorsHashMap.put(fieldID, validator);
        }
        return validatorsHashMap;
    }
}
