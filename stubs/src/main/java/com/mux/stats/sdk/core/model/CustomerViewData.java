/* Stand-in for Mux's CustomerViewData (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.model;

/** Free-form key/value data; see BaseQueryData. */
public class CustomerViewData extends BaseQueryData {
}
