/* Stand-in for the Google IMA SDK's ImaSdkSettings: the project only hands it on to the ads loader, so it holds nothing; only the members this project uses. */
package com.google.ads.interactivemedia.v3.api;

/** SDK settings an app may give the IMA plugin. No member of it is read by this project. */
public class ImaSdkSettings {
}
