/*
 * Holds a rotation as an x, y, z, w quaternion and converts it to Euler angles or a 4x4 matrix.
 * Rotations are built with fromAxisAndAngle and combined with multiply. Fields change only through
 * set and normalize. The no-argument constructor yields the identity rotation (0, 0, 0, 1).
 */
package com.branovex.sdk.threesixty;

class Quaternion {

  private float x;
  private float y;
  private float z;
  private float w;

  Quaternion() {
    this(0, 0, 0, 1);
  }

  Quaternion(float x, float y, float z, float w){
    this.x = x;
    this.y = y;
    this.z = z;
    this.w = w;
  }

  public void set(float x, float y, float z, float w){
    this.x = x;
    this.y = y;
    this.z = z;
    this.w = w;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Quaternion that = (Quaternion) o;

    if (Float.compare(that.x, x) != 0) return false;
    if (Float.compare(that.y, y) != 0) return false;
    if (Float.compare(that.z, z) != 0) return false;
    return Float.compare(that.w, w) == 0;
  }

  @Override
  public int hashCode() {
    // Both +0.0f and -0.0f hash as 0, because -0.0f != +0.0f is false.
    int result = (x != +0.0f ? Float.floatToIntBits(x) : 0);
    result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
    result = 31 * result + (z != +0.0f ? Float.floatToIntBits(z) : 0);
    result = 31 * result + (w != +0.0f ? Float.floatToIntBits(w) : 0);
    return result;
  }

  @Override
  public String toString() {
    return "Quaternion{" +
        "x=" + x +
        ", y=" + y +
        ", z=" + z +
        ", w=" + w +
        '}';
  }

  float[] getEulerAngles() {
    float D = 1;
    float S = 1;

    float data[] = new float[3];
    float Q[] = {x,y,z};
    float ww = w*w;

    int A1 = 1;
    int A2 = 0;
    int A3 = 2;

    float Epsilon = 0.0000001f;
    float PiOver2 = (float) (Math.PI / 2);
    float singularityRadius = 0.0000001f;
    float Q11 = Q[A1]*Q[A1];
    float Q22 = Q[A2]*Q[A2];
    float Q33 = Q[A3]*Q[A3];

    // With A1=1, A2=0, A3=2 none of the conditions holds, so psign stays -1 and s2 works out to
    // 2(wx - yz); data[1] is asin of that, in radians.
    float psign = -1f;
    // Determine whether even permutation
    if (A1 < A2 && A2 < A3 || A1 > A2 && A2 > A3 || A1 < A3 && A3 < A2) {
      psign = 1f;
    }

    float s2 = psign * 2f * (psign*w*Q[A2] + Q[A1]*Q[A3]);

    // When s2 is within Epsilon of -1 or 1, the first angle is fixed at 0 and the second at -π/2
    // or π/2. The rest of the rotation then goes entirely into the third angle.
    if (s2 < -1 + Epsilon) { // South pole singularity
      data[0] = 0f;
      data[1]  = -S*PiOver2;
      data[2] = S*D*(float)Math.atan2(2*(psign*Q[A1]*Q[A2] + w*Q[A3]), ww + Q22 - Q11 - Q33);
    } else if (s2 > 1 - Epsilon) {  // North pole singularity
      data[0] = 0f;
      data[1] = S*PiOver2;
      data[2] = S*D*(float)Math.atan2(2f*(psign*Q[A1]*Q[A2] + w*Q[A3]), ww + Q22 - Q11 - Q33);
    } else {
      data[0] = -S*D*(float)Math.atan2(-2f*(w*Q[A1] - psign*Q[A2]*Q[A3]), ww + Q33 - Q11 - Q22);
      data[1] = S*D*(float)Math.asin(s2);
      data[2] = S*D*(float)Math.atan2(2f*(w*Q[A3] - psign*Q[A1]*Q[A2]), ww + Q11 - Q22 - Q33);
    }
    return data;
  }

  /**
   * Row r, column c of the rotation matrix for a unit quaternion sits at index 4*r + c, with zero
   * translation and 1 in the last slot; the identity quaternion gives the identity matrix.
   */
  float[] toMatrix(){
    float[] matrix = new float[16];
    matrix[0] = 1f - 2f * (y * y + z * z);
    matrix[1] = 2f * (x * y - z * w);
    matrix[2] = 2f * (x * z + y * w);
    matrix[3] = 0f;
    matrix[4] = 2f * (x * y + z * w);
    matrix[5] = 1f - 2f * (x * x + z * z);
    matrix[6] = 2f * (y * z - x * w);
    matrix[7] = 0f;
    matrix[8] = 2f * (x * z - y * w);
    matrix[9] = 2f * (y * z + x * w);
    matrix[10] = 1f - 2f * (x * x + y * y);
    matrix[11] = 0f;
    matrix[12] = 0f;
    matrix[13] = 0f;
    matrix[14] = 0f;
    matrix[15] = 1f;
    return matrix;
  }

  void normalize(){
    float magnitude = (float) Math.sqrt(x * x + y * y + z * z + w * w);
    // A zero quaternion is left unchanged rather than divided by zero.
    if(magnitude != 0) {
      x /= magnitude;
      y /= magnitude;
      z /= magnitude;
      w /= magnitude;
    }
  }

  /**
   * alpha is in radians and the axis is scaled to unit length, so axis (0, 0, 2) with alpha π
   * gives about (0, 0, 1, 0), a half turn about z.
   */
  static Quaternion fromAxisAndAngle(float x, float y, float z, float alpha) {

    // Half angle.
    alpha *= 0.5f;

    // Normalize
    float DT = (float) Math.sqrt(x * x + y * y + z * z);
    x /= DT;
    y /= DT;
    z /= DT;

    float sinAngle = (float) Math.sin(alpha);

    float newX = x * sinAngle;
    float newY = y * sinAngle;
    float newZ = z * sinAngle;
    float newW = (float) Math.cos(alpha);
    return new Quaternion(newX, newY, newZ, newW );
  }

  static Quaternion multiply(Quaternion quat1, Quaternion quat2){
    // This is the Hamilton product. w is w1*w2 minus the dot product of the vector parts. The
    // vector part is w2*v1 + w1*v2 plus the cross product below, so multiply(a, b) and multiply(b,
    // a) generally differ.
    float degree = quat1.w * quat2.w - quat1.x*quat2.x - quat1.y*quat2.y - quat1.z*quat2.z;
    float cpx =  quat1.y*quat2.z - quat1.z*quat2.y;
    float cpy =  quat1.z*quat2.x - quat1.x*quat2.z;
    float cpz =  quat1.x*quat2.y - quat1.y*quat2.x;
    return new Quaternion(
      quat1.x * quat2.w + quat2.x * quat1.w + cpx,
        quat1.y*quat2.w + quat2.y*quat1.w + cpy,
        quat1.z*quat2.w + quat2.z*quat1.w + cpz,
        degree
    );
  }
}
