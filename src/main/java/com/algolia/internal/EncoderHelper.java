/*
 * Converts numbers to and from fixed-size little-endian byte runs. Encoders always write from
 * index 0 of the given array, while readers start at an offset the caller chooses. Floats and
 * doubles keep their exact bits. A coordinate pair is clamped to its range and quantised to 28
 * bits per value, so decoding returns the nearest grid point rather than the input.
 */
package com.algolia.internal;

/**
 * Fixed-width encodings of the serialized user data: floats and doubles as little-endian
 * IEEE-754, and a latitude/longitude pair on 7 bytes (28 bits each, about 7 cm resolution).
 */
public final class EncoderHelper {

    /**
     * 2^28 - 1 = 268435455, the largest 28-bit value and the top of the scale.
     */
    private static final long LAT_LNG_MAX = (1L << 28) - 1;

    private EncoderHelper() {
    }

    public static void encodeFloat(float value, byte[] out) {
        writeLittleEndian(Float.floatToIntBits(value) & 0xFFFFFFFFL, out, 4);
    }

    public static void encodeDouble(double value, byte[] out) {
        writeLittleEndian(Double.doubleToLongBits(value), out, 8);
    }

    public static float readFloat(byte[] buffer, int pos) {
        // The cast keeps the low 32 bits, which are exactly the 4 bytes read.
        return Float.intBitsToFloat((int) readLittleEndian(buffer, pos, 4));
    }

    public static double readDouble(byte[] buffer, int pos) {
        return Double.longBitsToDouble(readLittleEndian(buffer, pos, 8));
    }

    /**
     * Latitude in the low 28 bits, longitude in the high 28 bits, each scaled over its range.
     */
    public static void encodeLatitudeLongitude(double latitude, double longitude, byte[] out) {
        long lat = scale(latitude, 90.0);
        long lng = scale(longitude, 180.0);
        // The two 28-bit fields fill 56 bits, which is exactly 7 bytes.
        writeLittleEndian(lat | (lng << 28), out, 7);
    }

    public static InternalLatLng readLatitudeLongitude(byte[] buffer, int pos) {
        long v = readLittleEndian(buffer, pos, 7);
        return new InternalLatLng(unscale(v & LAT_LNG_MAX, 90.0), unscale((v >>> 28) & LAT_LNG_MAX, 180.0));
    }

    private static long scale(double value, double range) {
        double clamped = Math.max(-range, Math.min(range, value));
        // Maps -range..range onto 0..LAT_LNG_MAX. For example, latitude 0 gives 134217727.5, which
        // rounds to 134217728. A NaN input passes through both clamps, and Math.round turns it
        // into 0, which decodes as -range.
        return Math.round((clamped + range) / (2 * range) * LAT_LNG_MAX);
    }

    private static double unscale(long value, double range) {
        // Inverts scale up to rounding, so 134217728 decodes to about 0.00000034 degrees rather
        // than exactly 0.
        return value * (2 * range) / LAT_LNG_MAX - range;
    }

    private static void writeLittleEndian(long value, byte[] out, int nbBytes) {
        for (int i = 0; i < nbBytes; i++) {
            // Writes out[0..nbBytes-1], so a shorter array throws ArrayIndexOutOfBoundsException.
            out[i] = (byte) (value >>> (8 * i));
        }
    }

    private static long readLittleEndian(byte[] buffer, int pos, int nbBytes) {
        long v = 0;
        for (int i = 0; i < nbBytes; i++) {
            // The 0xFF mask undoes the sign extension of a byte; without it, a byte such as 0x80
            // would set every higher bit of v.
            v |= (buffer[pos + i] & 0xFFL) << (8 * i);
        }
        return v;
    }
}
