/*
 * Holds one payment provider's name, adapter name, currency and provider-specific info. The last
 * three are filled from a tag-properties entry whose key is built from the provider's name, so
 * setName must be called before setTagProperties; otherwise the key is built from the empty
 * default name.
 */
package com.sun.kvem.extension.modules;

import java.util.Properties;

public class ProviderInfo {

    private static final String PAY_PREFIX     = "Pay-";
    private static final String PAY_INFO_POSTFIX = "-Info";

    private String name       = "";
    private String currency   = "";
    private String adapterName= "";
    private String paySpecInfo= "";
    private Properties tagProps;


    public String getName() {
        return name;
    }

    public String getAdapterName() {
        return adapterName;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPaymentSpecificInfo() {
        return paySpecInfo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAdapterName(String adapterName) {
        this.adapterName = adapterName;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPaymentSpecificInfo(String info) {
        this.paySpecInfo = info;
    }

    public Properties getTagProperties() {
        return tagProps;
    }

    /**
     * Looks up "Pay-<name>-Info" and splits its value on commas: the adapter name, then the
     * currency, then everything else as payment-specific info. Fields missing from the value leave
     * the earlier values as they were, and a null map or missing key changes nothing but the
     * stored map.
     */
    public void setTagProperties(Properties tagProps) {
        this.tagProps = tagProps;
        if (tagProps != null) {
            String info = tagProps.getProperty(PAY_PREFIX + this.name + PAY_INFO_POSTFIX);
            if (info != null) {
                String[] infoFields = info.split(",");
                if (infoFields.length > 0) {
                    adapterName = infoFields[0].trim();
                    if (infoFields.length > 1) {
                        currency = infoFields[1].trim();
                        if (infoFields.length > 2) {
                            // Taking a substring of the raw value keeps any later commas; e.g.
                            // "adapterA,USD,x,y" gives adapter "adapterA", currency "USD" and info
                            // "x,y".
                            paySpecInfo = info.substring(info.indexOf(infoFields[2])).trim();
                        }
                    }
                }

            }
        }
    }

    public String toString() {
        return name;
    }
}
