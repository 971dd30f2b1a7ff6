/* Stand-in for Mux's CustomData (com.mux.stats.sdk): only the members this project uses. */
package com.mux.stats.sdk.core.model;

/** Free-form key/value data; see BaseQueryData. */
public class CustomData extends BaseQueryData {
}
