/*
 * Supplies the branoVex licence the application was given. PlayerSDK keeps the loader it was
 * initialised with; the native licence check and the view registration read the licence through
 * it. A loader only hands over the licence text; it checks nothing.
 */
package com.branovex;

import androidx.annotation.NonNull;

public interface LicenseLoader {

    /**
     * @return the licence as bytes
     * @throws Exception if the licence cannot be read
     */
    @NonNull
    byte[] getLicenseData() throws Exception;
}
