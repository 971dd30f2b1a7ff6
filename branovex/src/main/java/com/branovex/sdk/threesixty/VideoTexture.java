/*
 * Creates one OpenGL ES external texture, filtered nearest when shrunk and linear when enlarged,
 * and binds it to unit 0 or unbinds it; every call needs a current GL context.
 */
package com.branovex.sdk.threesixty;

import android.opengl.GLES20;

class VideoTexture {
	private static int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
    public int mID;
    
    public VideoTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mID = textures[0];
        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, mID);
        
        GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR); 
    }
    
    public void activate() {
    	GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, mID);
    }
    
    public void deactivate() {
    	// Binding zero clears whatever external texture the active unit holds, not only this one.
    	GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, 0);
    }
}
