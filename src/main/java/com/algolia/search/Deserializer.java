/*
 * Sequential reader over a window of a byte array that other readers may share. offset marks the
 * window start, position the next byte, and length the absolute end index rather than a count;
 * every read advances position. Integers and lengths are base-128 varints decoded through
 * IntegerEncoderDecoder into one reused result object. Length-prefixed buffers store 0 for null
 * and n+1 otherwise, and strings follow that scheme only from index binary version 4. readBuff
 * hands out a nested reader over the same array.
 */
package com.algolia.search;

import com.algolia.internal.EncoderHelper;
import com.algolia.internal.IntegerDecoderResult;
import com.algolia.internal.IntegerEncoderDecoder;
import com.algolia.internal.InternalLatLng;

import java.io.IOException;

public class Deserializer {
    public final byte readByte() throws IOException {
	if (position >= length) {
	    throw new IOException("End of buffer reached when decoding a byte");
	}
	return buffer[position++];
    }
    public final char readChar() throws IOException {
	return (char)readUnsignedInteger();
    }
    /**
     * A sign byte precedes the magnitude and only the value 1 negates, so bytes 1, 5 give -5 while
     * 0, 5 give 5.
     */
    public final int readInteger() throws IOException {
	int res;
	byte sign = readByte();
	res = readUnsignedInteger();
	if (sign == 1) {
	    res = -res;
	}
	return res;
    }
    public final int readUnsignedInteger() throws IOException {
	IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
	position += decoderRes.nbBytes;
	return decoderRes.ivalue;

    }
    public final long readLong() throws IOException {
	byte sign = readByte();
	long res = readUnsignedLong();
	if (sign == 1) {
	    res = -res;
	}
	return res;
    }
    public final long readUnsignedLong() throws IOException {
	IntegerEncoderDecoder.decode64(buffer, position, decoderRes);
	position += decoderRes.nbBytes;
	return decoderRes.lvalue;
    }
    /**
     * From version 4 a prefix of 0 means null and 3 means two characters; before that the prefix
     * is the exact length and 0 gives an empty string. Each character is its own varint, cast to
     * char.
     */
    public final String readString() throws IOException {
	IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
	position += decoderRes.nbBytes;
	int strLen = decoderRes.ivalue;
	if (indexBinaryVersion >= 4) {
	    if (strLen == 0) {
		return null;
	    }
	    strLen -= 1;
	}
	StringBuilder sb = new StringBuilder();
	for (int i = 0 ; i < strLen ; ++i) {
	    IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
	    sb.append((char)decoderRes.ivalue);
	    position += decoderRes.nbBytes;
	}
	return sb.toString();
    }

    /**
     * Returns a fresh copy of the bytes; a prefix of 4 yields 3 bytes, and a length running past
     * the window end throws with position left just after the prefix.
     */
    public final byte [] readBuffer() throws IOException {
	byte [] res;

	IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
	position += decoderRes.nbBytes;
	int buffLen = decoderRes.ivalue;

	if (buffLen == 0) {
	    return null;
	}
	buffLen -= 1;
	if (position + buffLen > length) {
	    throw new IOException("unable to fetch buffer of size: " + buffLen + " from buffer at position " + position);
	}
	int oldPos = position;
	position += buffLen;
	res = new byte[buffLen];
	for (int i = 0 ; i < buffLen ; ++i) {
	    res[i] = buffer[oldPos + i];
	}
	return res;
    }
    public final float readFloat() throws IOException {

	if (position + 4 > length) {
	    throw new IOException("unable to fetch float from buffer at position " + position);
	}
	float res;

	res = EncoderHelper.readFloat(buffer, position);
	position += 4;
	return res;
    }
    public final double readDouble() throws IOException {

	if (position + 8 > length) {
	    throw new IOException("unable to fetch double from buffer at position " + position);
	}
	double res;

	res = EncoderHelper.readDouble(buffer, position);
	position += 8;
	return res;
    }
    public final LatitudeLongitude readLatitudeLongitude() throws IOException {
	InternalLatLng res;
	LatitudeLongitude fres;

	res = EncoderHelper.readLatitudeLongitude(buffer, position);
	fres = new LatitudeLongitude(res.latitude, res.longitude);
	// The pair occupies a fixed 7 bytes, so the cursor moves by that width after EncoderHelper
	// decodes it.
	position += 7;
	return fres;
    }

    /**
     * Fixed-width little-endian integer whose stored signed bytes are shifted by 128: nbBytes 2
     * with bytes -128, -127 gives 0 + 1*256 = 256.
     */
    final int readUnsignedIntegerFull(int nbBytes) throws IOException {
	int curPos = 1;
	int value = 0;

	for (int i = 0 ; i < nbBytes ; ++i) {
	    if (position >= length) {
		throw new IOException("End of buffer reached when decoding a " + nbBytes + "-bytes integer");
	    }
	    value += (buffer[position] + 128) * curPos;
	    curPos *= 256;
	    position++;
	}
	return value;
    }
    /**
     * Window length, unaffected by how far reading has got.
     */
    final int size() {
	return length - offset;
    }
    final void skipString() throws IOException {
	IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
	position += decoderRes.nbBytes;
	int strLen = decoderRes.ivalue;
	// Same length encoding as readString: 0 is null, otherwise length + 1
	if (indexBinaryVersion >= 4 && strLen > 0) {
	    strLen -= 1;
	}

	for (int i = 0 ; i < strLen ; ++i) {
	    IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
	    position += decoderRes.nbBytes;
	}
    }
    /**
     * Returns false for a null buffer (prefix 0) and true after skipping over a present one.
     */
    final boolean skipBuff() throws IOException {
	IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
	position += decoderRes.nbBytes;
	int buffLen = decoderRes.ivalue;

	if (buffLen == 0) {
	    return false;
	} else {
	    buffLen -= 1;
	    if (position + buffLen > length) {
		throw new IOException("unable to fetch buffer of size: " + buffLen + " from buffer at position " + position);
	    }
	    position += buffLen;
	    return true;
	}
    }
    /**
     * The nested reader shares the array and starts at the current position, while this reader
     * jumps past the whole buffer.
     */
    final Deserializer readBuff() throws IOException {
	IntegerEncoderDecoder.decode32(buffer, position, decoderRes);
	position += decoderRes.nbBytes;
	int buffLen = decoderRes.ivalue;

	if (buffLen == 0) {
	    return null;
	} else {
	    buffLen -= 1;
	    if (position + buffLen > length) {
		throw new IOException("unable to fetch buffer of size: " + buffLen + " from buffer at position " + position);
	    }
	    Deserializer res = new Deserializer(buffer, position, buffLen, indexBinaryVersion);
	    position += buffLen;
	    return res;
	}
    }
    /**
     * length - offset recovers the window size, so the copy covers the same window with its own
     * position at the start and its own decoder result.
     */
    final Deserializer duplicates() {
	return new Deserializer(buffer, offset, length - offset, indexBinaryVersion);
    }
    final byte [] getBuffer() {
	return buffer;
    }
    final int getBufferPosition() {
	return position;
    }
    final void reset() {
	position = offset;
    }
    /**
     * p is relative to the window start and must land before its end: with offset 10 and a 10-byte
     * window, seek(9) reaches position 19 but seek(10) throws.
     */
    final void seek(int p) throws IOException {
	int newPos = p + offset;

	if (newPos < 0 || newPos >= length) {
	    throw new IOException("Invalid position : " + newPos + " size=" + length);
	}
	position = newPos;
    }
    final int getPosition() {
	return position - offset;
    }

    Deserializer(byte[] buffer, int offset, int length, int indexBinaryVersion) {
	this.buffer = buffer;
	this.offset = offset;
	this.position = offset;
	// Stored as the absolute end so that bounds checks compare directly against position.
	this.length = offset + length;
	decoderRes = new IntegerDecoderResult();
	this.indexBinaryVersion = indexBinaryVersion;
    }
    /**
     * The window covers the entire array.
     */
    Deserializer(byte[] buffer, int indexBinaryVersion) {
	this.buffer = buffer;
	this.offset = 0;
	this.position = 0;
	this.length = buffer.length;
	decoderRes = new IntegerDecoderResult();
	this.indexBinaryVersion = indexBinaryVersion;
    }


    public static class LatitudeLongitude {
	public LatitudeLongitude(double latitude, double longitude) {
	    this.latitude = latitude;
	    this.longitude = longitude;
	}
	public double latitude;
	public double longitude;
    }

    private byte [] buffer;
    private int offset;
    private int position;
    private int length;
    private IntegerDecoderResult decoderRes;
    private int indexBinaryVersion;
}
