/**
 * Two-component integer vectors. A normalized vector has length 256 (8-bit fixed point).
 */
public class VectorMath {

	static void normalize(int[] v) {
		int length = (int) Math.sqrt((double) v[0] * v[0] + (double) v[1] * v[1]);
		if (length != 0) {
			v[0] = v[0] * 256 / length;
			v[1] = v[1] * 256 / length;
		}
	}

	static int dot(int[] a, int[] b) {
		return a[0] * b[0] + a[1] * b[1];
	}

	static void scale(int[] v, int s) {
		v[0] *= s;
		v[1] *= s;
	}

}
