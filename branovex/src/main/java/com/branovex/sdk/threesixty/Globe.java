/*
 * Builds a sphere mesh of radius 100 meant to be seen from inside, then draws it from GPU buffers.
 * The constructor fills an interleaved array of positions and texture coordinates and builds a
 * triangle index list. It uploads both into a vertex and an index buffer object, so it needs a
 * current GLES context on the calling thread. draw binds those buffers to a Program's aPosition
 * and aTexCoord attributes and issues one indexed triangle draw.
 */
package com.branovex.sdk.threesixty;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

class Globe {
    private static final int FLOAT_SIZE_BYTES = 4;
    private static final int SHORT_SIZE_BYTES = 2;

    private static final int COORDS_PER_VERTEX = 3;
    private static final int COORDS_PER_UV = 2;
    /**
     * Each vertex holds five floats, x, y, z then u, v, so the byte stride is 20.
     */
    private static final int STRIDE = COORDS_PER_VERTEX + COORDS_PER_UV;

    /**
     * These are one-element arrays because glGenBuffers writes the new buffer names into an array;
     * build fills them and draw reads them.
     */
    int[] mVBO = new int[1];
    int[] mIBO = new int[1];

    private FloatBuffer mVertexBuffer;
    private ShortBuffer mIndexBuffer;
    private int mIndexCount;

    public Globe() {
        build();
    }

    private void build() {
        //build the mesh
        float mScaleU = 1.0f;
        float mScaleV = 1.0f;
        // Three extra rows at each pole split the first and last latitude bands into quarters.
        int mPoleVertCount = 3;
        float mRad = 100.0f;
        int mVerticalSegmentCount = 64;
        int mHorizontalSegmentCount = 128;

        // (64 + 1 + 3 * 2) rows by 129 columns gives 71 * 129 = 9159 vertices, so every index fits
        // in a short.
        int mVertCount = (mVerticalSegmentCount + 1 + mPoleVertCount * 2) * (mHorizontalSegmentCount + 1);

        float pos[] = new float[mVertCount * (COORDS_PER_UV + COORDS_PER_VERTEX)];

        for (int v = 0; v <= mVerticalSegmentCount + mPoleVertCount * 2; ++v) {
            float subv;
            if (v <= mPoleVertCount) {
                // Rows 0 to 3 step through the first band in quarters; for example v = 2 gives (2
                // / 4) / 64 = 1/128.
                subv = (v / (float) (mPoleVertCount + 1)) / (float) mVerticalSegmentCount;
            } else if (v >= mPoleVertCount + mVerticalSegmentCount) {
                // Rows 67 to 70 quarter the last band: v = 67 gives (63 + 1/4) / 64, and v = 70
                // gives exactly 1.
                subv = ((mVerticalSegmentCount - 1) + ((v - (mPoleVertCount + mVerticalSegmentCount - 1)) / (float) (mPoleVertCount + 1))) / (float) mVerticalSegmentCount;
            } else {
                // The middle rows are evenly spaced: v = 4 gives 1/64, which meets the quarter
                // rows, and v = 66 gives 63/64.
                subv = (v - mPoleVertCount) / (float) mVerticalSegmentCount;
            }

            // Maps subv from 0..1 to latitude -pi/2..pi/2, so row 0 lies at z = -100 and the last
            // row at z = 100.
            float phi = (subv - 0.5f) * (float) Math.PI;
            float cosphi = (float) Math.cos(phi);
            float sinphi = (float) Math.sin(phi);

            for (int u = 0; u <= mHorizontalSegmentCount; ++u) {
                float subu = u / (float) mHorizontalSegmentCount;
                // The half-turn offset places the seam at theta = pi.
                float theta = ((float) Math.PI * 2.0f) * (subu + 0.5f);

                int index = (v * (mHorizontalSegmentCount + 1) + u);

                // The last column copies column 0's position so the seam closes with no gap, but
                // it keeps its own U: 0 here against 1 at column 0.
                if (u == mHorizontalSegmentCount) {
                    pos[index * 5 + 0] = pos[(v * (mHorizontalSegmentCount + 1) + 0) * 5 + 0];
                    pos[index * 5 + 1] = pos[(v * (mHorizontalSegmentCount + 1) + 0) * 5 + 1];
                    pos[index * 5 + 2] = pos[(v * (mHorizontalSegmentCount + 1) + 0) * 5 + 2];
                } else {
                    pos[index * 5 + 0] = mRad * (float) Math.cos(theta) * cosphi;
                    pos[index * 5 + 1] = mRad * (float) Math.sin(theta) * cosphi;
                    pos[index * 5 + 2] = mRad * sinphi;
                }

                //flip the U-axis, since we are viewing the sphere from inside
                if (v == 0 || v == mVerticalSegmentCount + mPoleVertCount * 2)
                    pos[index * 5 + 3 + 0] = 0.5f;
                else
                    pos[index * 5 + 3 + 0] = (1f - subu) * mScaleU;

                // V runs from 1 on row 0 down to 0 on the last row; the two pole rows get a fixed
                // U of 0.5 just above.
                pos[index * 5 + 3 + 1] = (1f - subv) * mScaleV;
            }
        }

        //put the vertex data in the native buffer
        int vertBufferSize = mVertCount * (COORDS_PER_UV + COORDS_PER_VERTEX) * FLOAT_SIZE_BYTES;
        // A direct buffer in native byte order lets GL read the data straight from it.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertBufferSize);
        bb.order(ByteOrder.nativeOrder());

        mVertexBuffer = bb.asFloatBuffer();
        mVertexBuffer.put(pos);
        mVertexBuffer.position(0);

        // generate list of indices
        short[] idx = new short[mPoleVertCount * mHorizontalSegmentCount * 6 * 2 + mVerticalSegmentCount * mHorizontalSegmentCount * 6];

        // Each quad between rows v and v+1 and columns u and u+1 becomes two triangles, or six
        // indices. The loop walks column by column: 128 columns times 70 quad rows gives 53760
        // indices.
        int k = 0;
        for (int u = 0; u < mHorizontalSegmentCount; ++u) {
            for (int v = 0; v < mVerticalSegmentCount + mPoleVertCount * 2; ++v) {
                idx[k + 0] = (short) (v * (mHorizontalSegmentCount + 1) + u);
                idx[k + 1] = (short) (v * (mHorizontalSegmentCount + 1) + u + 1);
                idx[k + 2] = (short) ((v + 1) * (mHorizontalSegmentCount + 1) + u);
                idx[k + 3] = (short) ((v + 1) * (mHorizontalSegmentCount + 1) + u);
                idx[k + 4] = (short) (v * (mHorizontalSegmentCount + 1) + u + 1);
                idx[k + 5] = (short) ((v + 1) * (mHorizontalSegmentCount + 1) + u + 1);
                k += 6;
            }
        }

        // This matches the idx array size: 3 * 128 * 6 * 2 + 64 * 128 * 6 = 4608 + 49152 = 53760.
        mIndexCount = mPoleVertCount * mHorizontalSegmentCount * 6 * 2 + mVerticalSegmentCount * mHorizontalSegmentCount * 6;
        bb = ByteBuffer.allocateDirect(mIndexCount * SHORT_SIZE_BYTES);
        bb.order(ByteOrder.nativeOrder());
        mIndexBuffer = bb.asShortBuffer();
        mIndexBuffer.put(idx);
        // Rewinding matters because glBufferData reads from the buffer's current position.
        mIndexBuffer.position(0);

        //build the VBO and IBO
        GLES20.glGenBuffers(1, mVBO, 0);
        GLES20.glGenBuffers(1, mIBO, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBO[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mVertexBuffer.capacity() * FLOAT_SIZE_BYTES, mVertexBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIBO[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIndexBuffer.capacity() * SHORT_SIZE_BYTES, mIndexBuffer, GLES20.GL_STATIC_DRAW);

        // Unbinding stops later buffer calls from landing in these objects.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    public void draw(Program shader) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mVBO[0]);
        // Position sits at byte offset 0 and texture coordinates at byte 12 of each 20-byte
        // vertex.
        GLES20.glVertexAttribPointer(shader.aPosition, 3, GLES20.GL_FLOAT, false, STRIDE * FLOAT_SIZE_BYTES, 0);
        GLES20.glEnableVertexAttribArray(shader.aPosition);
        GLES20.glVertexAttribPointer(shader.aTexCoord, 2, GLES20.GL_FLOAT, false, STRIDE * FLOAT_SIZE_BYTES, 3 * FLOAT_SIZE_BYTES);
        GLES20.glEnableVertexAttribArray(shader.aTexCoord);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mIBO[0]);
        // Indices are read as unsigned shorts from the bound index buffer, starting at offset 0.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndexCount, GLES20.GL_UNSIGNED_SHORT, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }
}
