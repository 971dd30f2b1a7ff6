/* Stand-in for Google VR's Viewport (com.google.vr.sdk.base): only the members this project uses. */
package com.google.vr.sdk.base;

/** The area a frame was drawn to; this stand-in draws nothing. */
public class Viewport {
}
