/*
 * Draws a textured Globe that carries the video frame, seen by a camera steered by device
 * orientation plus drag offsets. UpdateViewMatrix rebuilds mViewMatrix from an orientation
 * quaternion and multiplies in offsetQuaternion. UpdateOffsetMatrix reads camera axes from that
 * matrix to grow offsetQuaternion, which the next UpdateViewMatrix applies. draw() and draw(Eye)
 * combine the view with a projection, bind the Program and VideoTexture, upload the matrix and
 * draw the globe. The constructor creates GL objects, so it must run with a GL context current.
 */
package com.branovex.sdk.threesixty;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Display;

import androidx.annotation.Nullable;

import com.google.vr.sdk.base.Eye;

class Scene {

    private static final boolean USE_PERSPECTIVE_WORKAROUND = true;

    @Nullable
    private final Display display;

    private VideoTexture mTexture;
    private Program mProgram;
    private final Globe globe;
    private float[] mProjectionMatrix;
    private float[] mViewMatrix = new float[16];
    /**
     * Accumulated drag rotation, which starts as a zero-angle rotation.
     */
    private Quaternion offsetQuaternion;


    Scene(@Nullable Display display) {
        this.display = display;
        mTexture = new VideoTexture();
        globe = new Globe();
        mProgram = new Program();
        offsetQuaternion = Quaternion.fromAxisAndAngle(1.0f,0.0f,0.0f,0.0f);

    }

    VideoTexture getVideoTexture() {
        return mTexture;
    }

    void UpdateOffsetMatrix( float x_ang, float y_ang ) {

        // Only the larger drag component is applied, so a diagonal drag turns about one axis only.
        // Equal magnitudes, including no drag at all, leave the offset unchanged. Degrees are
        // converted to radians, so 90 becomes π/2.
        if( Math.abs(x_ang) < Math.abs(y_ang) ) { // Rotate up/down

            // Elements 0–2 of the current view matrix give the axis for up/down turns, and
            // elements 4–6 give the axis for left/right turns.
            Quaternion q = Quaternion.fromAxisAndAngle(-mViewMatrix[0], -mViewMatrix[1], -mViewMatrix[2], (float)(y_ang * Math.PI / 180.0));

            offsetQuaternion = Quaternion.multiply(offsetQuaternion, q);
            // Normalizing keeps the product a unit quaternion while rounding errors build up over
            // many frames.
            offsetQuaternion.normalize();

        } else if( Math.abs(y_ang) < Math.abs(x_ang) ) { // Rotate left/right

            Quaternion q = Quaternion.fromAxisAndAngle(-mViewMatrix[4], -mViewMatrix[5], -mViewMatrix[6], (float)(x_ang * Math.PI / 180.0));

            offsetQuaternion = Quaternion.multiply(offsetQuaternion, q);
            offsetQuaternion.normalize();

        }

    }

    void UpdateViewMatrix(Quaternion quat) {

        // rot[0] is used as yaw about y, rot[1] as pitch about x and rot[2] as roll about z, and
        // they are composed below as yaw · pitch · roll.
        float[] rot = quat.getEulerAngles();

        // With 0 degrees, both display-correction matrices below are identity rotations, so they
        // leave the head view unchanged.
        float displayRotationDegrees = 0.0f;


        float[] mSensorToDisplay = new float[16];
        Matrix.setRotateEulerM(mSensorToDisplay, 0, 0, 0, -displayRotationDegrees);

        float[] mEkfToHeadTracker = new float[16];
        Matrix.setRotateEulerM(mEkfToHeadTracker, 0, 0, 0, displayRotationDegrees);

        float[] yawM = new float[16];
        Matrix.setRotateM(yawM, 0, (float) Math.toDegrees(rot[0]), 0.0f, 1.0f, 0.0f);

        float[] pitchM = new float[16];
        Matrix.setRotateM(pitchM, 0, (float) Math.toDegrees(rot[1]), 1.0f, 0.0f, 0.0f);

        float[] rollM = new float[16];
        Matrix.setRotateM(rollM, 0, (float) Math.toDegrees(rot[2]), 0.0f, 0.0f, 1.0f);

        float[] yawPitchM = new float[16];
        Matrix.multiplyMM(yawPitchM, 0, yawM, 0, pitchM, 0);

        float[] rollPitchYaw = new float[16];
        Matrix.multiplyMM(rollPitchYaw, 0, yawPitchM, 0, rollM, 0);

        // The three vectors below are transformed by the composed rotation matrix.

        float[] UpVector = {0.0f, 1.0f, 0.0f, 1.0f};        // Up vector.
        float[] ForwardVector = {0.0f, 0.0f, -1.0f, 1.0f};  // Forward vector.
        float[] RightVector = {1.0f, 0.0f, 0.0f, 1.0f};     // Right vector.


        float[] up = new float[4];
        // The composed matrix is a pure rotation with no translation, so the w of 1 does not alter
        // the x, y and z results.
        Matrix.multiplyMV(up, 0, rollPitchYaw, 0, UpVector, 0);

        float[] forward = new float[4];
        Matrix.multiplyMV(forward, 0, rollPitchYaw, 0, ForwardVector, 0);

        float[] right = new float[4];
        Matrix.multiplyMV(right, 0, rollPitchYaw, 0, RightVector, 0);

        float[]  position = {0.0f, 0.0f, 0.0f};
        float[]  direction = {0.0f, 0.0f, 0.0f};

        direction[0] = position[0] + forward[0];
        direction[1] = position[1] + forward[1];
        direction[2] = position[2] + forward[2];

        // Normalize the direction.
        float directionLength = (float) Math.sqrt(direction[0] * direction[0] + direction[1] * direction[1] + direction[2] * direction[2]);
        direction[0] = forward[0] / directionLength;
        direction[1] = forward[1] / directionLength;
        direction[2] = forward[2] / directionLength;

        // The camera looks down negative z, so the z axis points opposite to the view direction.
        float[]  z = {0.0f, 0.0f, 0.0f};

        z[0] = -direction[0];
        z[1] = -direction[1];
        z[2] = -direction[2];

        // Up vector cross product Z
        float[]  upXz = {0.0f, 0.0f, 0.0f};

        // Up and z start perpendicular and a rotation keeps them so, so this cross product has
        // length 1 and scaleF is never zero.
        upXz[0] = (up[1] * z[2]) - (up[2] * z[1]);
        upXz[1] = (up[2] * z[0]) - (up[0] * z[2]);
        upXz[2] = (up[0] * z[1]) - (up[1] * z[0]);

        // Normalize up_X_z
        float scaleF = (float) Math.sqrt((upXz[0] * upXz[0]) + (upXz[1] * upXz[1]) + (upXz[2] * upXz[2]));
        upXz[0] /= scaleF;
        upXz[1] /= scaleF;
        upXz[2] /= scaleF;

        // X
        float[]  x = {0.0f, 0.0f, 0.0f};

        x[0] = upXz[0];
        x[1] = upXz[1];
        x[2] = upXz[2];

        // y = z cross product x
        float[]  y = {0.0f, 0.0f, 0.0f};

        y[0] = (z[1] * x[2]) - (z[2] * x[1]);
        y[1] = (z[2] * x[0]) - (z[0] * x[2]);
        y[2] = (z[0] * x[1]) - (z[1] * x[0]);

        float[]  t = {0.0f, 0.0f, 0.0f};

        // The camera sits at the origin, so every t term is 0. With the axes stored as rows and t
        // in elements 3, 7 and 11, mViewMatrix ends up in row-major order.
        t[0] = -((x[0] * position[0]) + (x[1] * position[1]) + (x[2] * position[2]));
        t[1] = -((y[0] * position[0]) + (y[1] * position[1]) + (y[2] * position[2]));
        t[2] = -((z[0] * position[0]) + (z[1] * position[1]) + (z[2] * position[2]));

        // View matrix from our 3 axis and camera position.
        mViewMatrix[0] = x[0];
        mViewMatrix[1] = x[1];
        mViewMatrix[2] = x[2];
        mViewMatrix[3] = t[0];

        mViewMatrix[4] = y[0];
        mViewMatrix[5] = y[1];
        mViewMatrix[6] = y[2];
        mViewMatrix[7] = t[1];

        mViewMatrix[8] = z[0];
        mViewMatrix[9] = z[1];
        mViewMatrix[10] = z[2];
        mViewMatrix[11] = t[2];

        mViewMatrix[12] = 0.0f;
        mViewMatrix[13] = 0.0f;
        mViewMatrix[14] = 0.0f;
        mViewMatrix[15] = 1.0f;

        float[] mTmpHeadView = new float[16];
        float[] mTmpHeadView2 = new float[16];

        System.arraycopy(mViewMatrix, 0, mTmpHeadView, 0, 16);

        Matrix.multiplyMM(mTmpHeadView2, 0, mSensorToDisplay, 0, mTmpHeadView, 0);

        Matrix.multiplyMM(mTmpHeadView, 0, mTmpHeadView2, 0, mEkfToHeadTracker, 0);

        float[] offsetM = offsetQuaternion.toMatrix();

        // The drag offset goes on the left, so the final view is offset · head view.
        Matrix.multiplyMM(mViewMatrix, 0, offsetM, 0, mTmpHeadView, 0);

    }

    private float[] getViewMatrix() {
        return mViewMatrix;
    }

    /**
     * The matrix is built on the first call and cached, so later calls return it unchanged
     * whatever fovDegrees they pass. With 90 degrees, t = tan(45°) = 1, so both scale terms are 1.
     * Like the view matrix, it is laid out row-major, with -1 in element 14.
     */
    private float[] getProjectionMatrix(float fovDegrees) {
        final float zNear = 0.1f;
        final float zFar = 2000f;
        final float aspect = 1;
        if (mProjectionMatrix == null) {
            mProjectionMatrix = new float[16];
            float t = (float) Math.tan(Math.toRadians(fovDegrees) * 0.5);

            float horizontalAspect;
            float verticalAspect;

            horizontalAspect = aspect;
            verticalAspect = 1.0f;

            mProjectionMatrix[0] = 1.0f / (horizontalAspect * t);
            mProjectionMatrix[1] = 0f;
            mProjectionMatrix[2] = 0f;
            mProjectionMatrix[3] = 0f;

            mProjectionMatrix[4] = 0f;
            mProjectionMatrix[5] = 1 / (verticalAspect * t);
            mProjectionMatrix[6] = 0f;
            mProjectionMatrix[7] = 0f;

            mProjectionMatrix[8] = 0f;
            mProjectionMatrix[9] = 0f;

            mProjectionMatrix[10] = -1.00005f;
            mProjectionMatrix[11] = -0.100005f;
            mProjectionMatrix[12] = 0f;
            mProjectionMatrix[13] = 0f;

            mProjectionMatrix[14] = -1f;
            mProjectionMatrix[15] = 0f;
        }
        return mProjectionMatrix;
    }


    private float[] getMvpMatrix(float fovDegrees) {
        float[] mvp = new float[16];
        // View and projection are both filled row-major. Multiplying them as view then projection
        // in column-major math, then transposing as draw() does, gives projection · view in the
        // layout OpenGL expects.
        Matrix.multiplyMM(mvp, 0, getViewMatrix(), 0, getProjectionMatrix(fovDegrees), 0);
        return mvp;
    }

    /**
     * This overload converts the view to column-major first, applies a 270-degree rotation about x
     * on the model side, and returns projection · view ready to upload without transposing. A
     * monocular eye gets the cached 90-degree projection, transposed. Other eyes use the Google VR
     * perspective with the same near and far planes.
     */
    private float[] getMvpMatrix(Eye eye) {


        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        Matrix.rotateM(m, 0, 270, 1.0f, 0, 0);

        float[] tmp = new float[16];
        Matrix.transposeM(tmp, 0, getViewMatrix(), 0);

        float[] v = new float[16];
        Matrix.multiplyMM(v, 0, tmp, 0, m, 0);

        float[] p = new float[16];
        if (eye.getType() == Eye.Type.MONOCULAR) {
            float fovDegrees = 90;
            Matrix.transposeM(p, 0, getProjectionMatrix(fovDegrees), 0);
        } else {
            p = eye.getPerspective(0.1f, 2000f);
        }

        float[] mvp = new float[16];
        Matrix.multiplyMM(mvp, 0, p, 0, v, 0);
        return mvp;
    }


    void draw(){

        float fovDegrees = 90f;

        // Depth testing is enabled and face culling disabled, so triangles are drawn whichever way
        // they are wound.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glCullFace(GLES20.GL_BACK);
        GLES20.glClearColor(1.0f, 0, 0, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glFrontFace(GLES20.GL_CW);

        {
            float[] mvp = getMvpMatrix(fovDegrees);
            float[] mvpT = new float[16];
            Matrix.transposeM(mvpT, 0, mvp, 0);

            {
                // The program must be active before glUniformMatrix4fv, because uniforms are set
                // on the current program. The texture and program are released in reverse order
                // once the globe is drawn.
                mProgram.activate();
                {
                    mTexture.activate();
                    {

                        GLES20.glUniformMatrix4fv(mProgram.uMvp, 1, false, mvpT, 0);


                        globe.draw(mProgram);

                    }
                    mTexture.deactivate();
                }
                mProgram.deactivate();
            }
        }
    }


    void draw(Eye eye){

        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glCullFace(GLES20.GL_BACK);
        GLES20.glClearColor(1.0f, 0, 0, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glFrontFace(GLES20.GL_CW);

        {
            // This matrix is already column-major, so it is uploaded as is.
            float[] mvpT = getMvpMatrix(eye);
            {
                mProgram.activate();
                {
                    mTexture.activate();
                    {
                        GLES20.glUniformMatrix4fv(mProgram.uMvp, 1, false, mvpT, 0);
                        globe.draw(mProgram);
                    }
                    mTexture.deactivate();
                }
                mProgram.deactivate();
            }
        }
    }


    void detach(){

    }
}
