/*
 * Compiles and links a shader pair that samples an external OES texture, such as a SurfaceTexture
 * video frame, and transforms positions by the Mvpm matrix. The constructor builds the program and
 * caches its uniform and attribute locations in package-visible fields, which callers use between
 * activate() and deactivate(). All work goes through GLES20, so construction and every call need a
 * current GL context on the rendering thread.
 */
package com.branovex.sdk.threesixty;

import android.opengl.GLES20;

import com.branovex.logutils.Log;

/**
 * The OpenGL program class responsible to draw an external texture.
 */
class Program {
  private final String mVertexShaderSrc = "uniform highp mat4 Mvpm;\n" + //
      "attribute highp vec4 Position;\n" + //
      "attribute highp vec2 TexCoord;\n" + //
      "varying highp vec2 oTexCoord;\n" + //
      "void main()\n" + //
      "{\n" + //
      "   gl_Position = Mvpm * Position;\n" + //
      "   oTexCoord = TexCoord;\n" + //
      "}\n";
  /**
   * Samples Texture0 at the interpolated coordinate and forces alpha to 1, so every output pixel
   * is opaque.
   */
  private final String mFragmentShaderSrc = "#extension GL_OES_EGL_image_external : require\n" //
      + "precision highp float;\n" //
      + "uniform lowp vec4 UniformColor;\n" //
      + "uniform samplerExternalOES Texture0;\n" //
      + "varying highp vec2 oTexCoord;\n" //
      + "void main()\n" //
      + "{\n" //
      + "   gl_FragColor = texture2D(Texture0, oTexCoord);\n" //
      + "\tgl_FragColor.w = 1.0;\n" //
      + "}\n";

  /**
   * 0 when compiling or linking failed.
   */
  int mProgramID; // program name
  int uMvp; // model-view-projection matrix uniform
  int aPosition; // position attribute
  int aTexCoord; // texcoord attribute
  int uColor; // color uniform

  private static final String TAG = "Program";

  public Program() {
    mProgramID = buildProgram(mVertexShaderSrc, mFragmentShaderSrc);
  }

  /**
   * Method to create a simple shader.
   */
  private int loadShader(int type, String aProgramSource) {
    // Returns 0 if the shader cannot be created or fails to compile. On a compile failure the
    // shader's info log is written to the log and the shader object is deleted.
    int shader = GLES20.glCreateShader(type);
    if (shader != 0) {
      GLES20.glShaderSource(shader, aProgramSource);
      GLES20.glCompileShader(shader);
      int[] compiled = new int[1];
      GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
      if (compiled[0] == 0) {
        Log.e(TAG, "Could not compile shader " + type + ":");
        Log.e(TAG, GLES20.glGetShaderInfoLog(shader));
        GLES20.glDeleteShader(shader);
        shader = 0;
      }
    }
    return shader;
  }

  /**
   * Method to create a program.
   */
  private int buildProgram(String aVertexSource, String aPixelSource) {
    // Each failure path deletes the shader objects already created before returning 0, so a failed
    // build leaves no shaders behind.
    int vertexShaderHandle = loadShader(GLES20.GL_VERTEX_SHADER, aVertexSource);
    if (vertexShaderHandle == 0) {
      return 0;
    }

    int pixelShaderHandle = loadShader(GLES20.GL_FRAGMENT_SHADER, aPixelSource);
    if (pixelShaderHandle == 0) {
      GLES20.glDeleteShader(vertexShaderHandle);
      return 0;
    }

    int program = GLES20.glCreateProgram();
    if (program == 0) {
      GLES20.glDeleteShader(vertexShaderHandle);
      GLES20.glDeleteShader(pixelShaderHandle);
      return 0;
    }

    GLES20.glAttachShader(program, vertexShaderHandle);
    GLES20.glAttachShader(program, pixelShaderHandle);
    // Position is bound to 0 and TexCoord to 1 before glLinkProgram, because attribute bindings
    // only take effect at link time.
    GLES20.glBindAttribLocation(program, 0, "Position");
    GLES20.glBindAttribLocation(program, 1, "TexCoord");
    GLES20.glLinkProgram(program);
    // Once linked, the program keeps its own executable, so the shaders can be detached and
    // deleted straight away.
    GLES20.glDetachShader(program, vertexShaderHandle);
    GLES20.glDetachShader(program, pixelShaderHandle);
    GLES20.glDeleteShader(vertexShaderHandle);
    GLES20.glDeleteShader(pixelShaderHandle);

    int[] linkStatus = new int[1];
    GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
    if (linkStatus[0] != GLES20.GL_TRUE) {
      Log.e(TAG, "Could not link program: ");
      Log.e(TAG, GLES20.glGetProgramInfoLog(program));
      GLES20.glDeleteProgram(program);
      return 0;
    }

    // glUniform applies to the program in use, so the program is bound briefly to point the
    // Texture0 sampler at texture unit 0. It is unbound again before returning.
    GLES20.glUseProgram(program);
    uMvp = GLES20.glGetUniformLocation(program, "Mvpm");
    uColor = GLES20.glGetUniformLocation(program, "UniformColor");
    int uTex = GLES20.glGetUniformLocation(program, "Texture0");
    if (uTex >= 0) {
      GLES20.glUniform1i(uTex, 0);
    }
    aPosition = GLES20.glGetAttribLocation(program, "Position");
    aTexCoord = GLES20.glGetAttribLocation(program, "TexCoord");
    GLES20.glUseProgram(0);
    return program;
  }

  public void activate() {
    GLES20.glUseProgram(mProgramID);
    // Sets UniformColor to opaque white each time the program is bound.
    GLES20.glUniform4f(uColor, 1, 1, 1, 1);
  }

  public void deactivate() {
    GLES20.glUseProgram(0);
  }
}
