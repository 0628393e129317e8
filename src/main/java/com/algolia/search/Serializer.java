/*
 * Builds a binary encoding in an in-memory byte stream. Signed numbers are written as a sign byte
 * followed by their magnitude. Strings and buffers carry a length prefix, and raw writes add bytes
 * with no prefix. The index binary version chosen at construction decides how strings and null
 * strings are encoded. getResult returns the bytes written so far, and reset empties the stream so
 * the instance can be used again.
 */
package com.algolia.search;

import com.algolia.internal.EncoderHelper;
import com.algolia.internal.IntegerEncoderDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Serializer {
    /**
     * Writes the value on exactly nbBytes bytes, least significant byte first, each byte shifted by -128
     */
    final void writeUnsignedIntegerFull(int value, int nbBytes) throws IOException {
        // Negative values are rejected before any byte is written.
        if (value < 0) {
            throw new IOException("Invalid integer value: " + value);
        }
        for (int i = 0; i < nbBytes; i++) {
            // Example: value 300 on 2 bytes gives 300%256=44, written as 44-128=-84; then 1
            // remains, written as 1-128=-127; the value is then 0, so no error.
            output.write((byte) ((value % 256) - 128));
            value /= 256;
        }
        // A non-zero remainder means the value needs more than nbBytes bytes; the bytes already
        // written stay in the output.
        if (value > 0) {
            throw new IOException("Integer:" + value + " is too big for " + nbBytes + " bytes encoding");
        }
    }

    final byte[] getResult() {
        // ByteArrayOutputStream.toByteArray returns a copy, so later writes do not change the
        // returned array.
        return output.toByteArray();
    }

    final ByteArrayOutputStream getOutput() {
        return output;
    }

    final Serializer reset() {
        output.reset();
        return this;
    }

    Serializer(int indexBinaryVersion) {
        output = new ByteArrayOutputStream(1024);
        this.indexBinaryVersion = indexBinaryVersion;
        tmp = new byte[8];
    }
    
    /**
     * Construct a Serializer starting with a given size
     */
    Serializer(int defaultSize, int indexBinaryVersion) {
        output = new ByteArrayOutputStream(defaultSize);
        this.indexBinaryVersion = indexBinaryVersion;
        tmp = new byte[8];
    }

    public final void writeByte(byte value) {
        output.write(value);
    }

    public final void writeChar(char value) throws IOException {
        // The char is widened to its UTF-16 code unit (0 to 65535) and written as an unsigned
        // 32-bit value.
        IntegerEncoderDecoder.encode32(output, (int) value);
    }

    public final void writeInteger(int value) throws IOException {
        // A sign byte of 0 or 1 comes first, followed by the absolute value: for example, -5 is
        // written as byte 1 and then 5.
        if (value >= 0) {
            writeByte((byte) 0);
            writeUnsignedInteger(value);
        } else {
            writeByte((byte) 1);
            writeUnsignedInteger(-value);
        }
    }

    public final void writeUnsignedInteger(int value) throws IOException {
        IntegerEncoderDecoder.encode32(output, value);
    }

    public final void writeLong(long value) throws IOException {
        // Same sign-then-magnitude layout as writeInteger, using the 64-bit encoder.
        if (value >= 0) {
            writeByte((byte) 0);
            writeUnsignedLong(value);
        } else {
            writeByte((byte) 1);
            writeUnsignedLong(-value);
        }
    }

    public final void writeUnsignedLong(long value) throws IOException {
        IntegerEncoderDecoder.encode64(output, value);
    }

    public final void writeFloat(float value) {
        EncoderHelper.encodeFloat(value, tmp);
        // Only the first 4 bytes of the shared 8-byte scratch array hold the float.
        output.write(tmp, 0, 4);
    }

    public final void writeDouble(double value) {
        EncoderHelper.encodeDouble(value, tmp);
        output.write(tmp, 0, 8);
    }

    /**
     * Write a latitude, longitude coordinate as its encoded format takes only 7 bytes compared to 16 bytes
     */
    public final void writeLatitudeLongitude(double latitude, double longitude) {
        // Uses 7 bytes of the scratch array.
        EncoderHelper.encodeLatitudeLongitude(latitude, longitude, tmp);
        output.write(tmp, 0, 7);
    }

    public final void writeString(String value) throws IOException {
        // From version 4 on, the length is stored plus one so that 0 can stand for null: for
        // example, "ab" is written as 3 followed by each char.
        if (indexBinaryVersion >= 4) {
            // a null value is valid: we encode the length shifted by 1
            if (value == null) {
                IntegerEncoderDecoder.encode32(output, 0);
            } else {
                IntegerEncoderDecoder.encode32(output, value.length() + 1);
                for (int i = 0; i < value.length(); i++) {
                    IntegerEncoderDecoder.encode32(output, (int) value.charAt(i));
                }
            }
        } else {
            // invalid Strings should throw a NPE
            IntegerEncoderDecoder.encode32(output, value.length());
            for (int i = 0; i < value.length(); i++) {
                IntegerEncoderDecoder.encode32(output, (int) value.charAt(i));
            }
        }
    }

    public final void writeBuffer(byte[] buff) throws IOException {
        if (buff == null) {
            // Same shifted-length rule as version-4 strings: 0 means null, and an empty array is
            // written as 1.
            IntegerEncoderDecoder.encode32(output, 0);
        } else {
            IntegerEncoderDecoder.encode32(output, buff.length + 1);
            output.write(buff);
        }
    }

    public final void writeBuffer(byte[] buff, int offset, int length) throws IOException {
        if (buff == null) {
            IntegerEncoderDecoder.encode32(output, 0);
        } else {
            // The window must lie inside the array before anything is written, so a bad range
            // leaves the output unchanged.
            if (((offset + length) > buff.length) || offset < 0 || length < 0) {
                throw new IOException("Invalid offset(" + offset + ")/length(" + length + ") for buffer of size="
                        + buff.length);
            }
            IntegerEncoderDecoder.encode32(output, length + 1);
            output.write(buff, offset, length);
        }
    }

    /**
     * Special case for buffers that have already been encoded
     */
    final void writeBuffer(ByteArrayOutputStream buff) throws IOException {
        if (buff == null) {
            IntegerEncoderDecoder.encode32(output, 0);
        } else {
            IntegerEncoderDecoder.encode32(output, buff.size() + 1);
            // Copies the whole contents of the other stream after its size+1 prefix.
            buff.writeTo(output);
        }
    }

    /**
     * Writes the bytes as they are, without a length prefix
     */
    final void writeBufferRaw(byte[] buff) throws IOException {
        output.write(buff);
    }
    
    final void writeBufferRaw(byte[] buff, int offset, int length) throws IOException {
        output.write(buff, offset, length);
    }

    final void writeBufferRaw(Deserializer reader) throws IOException {
        // Copies from the reader's buffer starting at getBufferPosition(), for size() minus
        // getPosition() bytes, with no length prefix.
        output.write(reader.getBuffer(), reader.getBufferPosition(), reader.size() - reader.getPosition());
    }

    /**
     * Returns the size of current buffer (in bytes)
     */
    final int size() {
        return output.size();
    }

    private ByteArrayOutputStream output;
    /**
     * Version 4 and above allow null strings; lower versions require a non-null string.
     */
    private int indexBinaryVersion;
    /**
     * Scratch space shared by writeFloat, writeDouble and writeLatitudeLongitude; each call
     * overwrites it before copying it out.
     */
    private byte[] tmp;
}
