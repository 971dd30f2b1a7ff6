/* Stand-in for Yospace's VASTProperty (com.yospace.admanagement): only the members this project uses. */
package com.yospace.admanagement;

/** One named value of an advert's VAST data. */
public class VASTProperty {
    private final String value;

    public VASTProperty(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
