/*
 * Variable-length base-128 encoding of non-negative integers, least significant digit first. A
 * digit d followed by more digits is written as the negative byte -d-1, and the last digit as d
 * itself, so a byte's sign tells whether another follows; zero is a single 0 byte.
 */
package com.algolia.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class IntegerEncoderDecoder {
    /**
     * Example: 300 is 44 + 2*128, so it writes -45 then 2 and returns 2. A negative value throws
     * before any byte is written, since value only shrinks toward zero.
     */
    public static int encode64(ByteArrayOutputStream output, long value) throws IOException {
	int nbBytes;
	for (nbBytes = 0; ; ++nbBytes) {
	    if (value < 0) {
		throw new IOException("Could not encode negative integer: " + value);
	    }
	    long modulo = value % 128;
	    value /= 128;
	    if (value > 0) {
		output.write((byte) ((-modulo) - 1));
	    } else {
		output.write((byte) (modulo));
		break;
	    }
	}
	return nbBytes + 1;
    }

    public static int encode32(ByteArrayOutputStream output, int value) throws IOException {
	int i;
	for(i = 0 ; ; ++i) {
	    if (value < 0) {
		throw new IOException("Could not encode negative integer: " + value);
	    }
	    long modulo = value % 128;
	    value /= 128;
	    if (value > 0) {
		output.write((byte) ((-modulo) - 1));
	    } else {
		output.write((byte) (modulo));
		break;
	    }
	}
	return i + 1;
    }

    /**
     * Decoding 300: -45 adds 44 and sets the multiplier to 128, then 2 adds 256 and stops, with
     * res.nbBytes counting the 2 bytes read. Reaching the array end before a non-negative byte
     * throws.
     */
    public static void decode64(byte[] buff, int offset, IntegerDecoderResult res) throws IOException {
	long curComponent = 1;
	long curValue = 0;

	res.nbBytes = 0;
	for (int i = offset ; i < buff.length ; ++i) {
	    res.nbBytes += 1;
	    byte val = buff[i];

	    if (val >= 0) {
		curValue += val * curComponent;
		res.lvalue = curValue;
		return;
	    }
	    long curIncr = -(val + 1);
	    curValue += curIncr * curComponent;
	    curComponent *= 128;
	}
	throw new IOException("End of stream reached while decoding a buffer");
    }

    public static void decode32(byte[] buff, int offset, IntegerDecoderResult res) throws IOException {
	int curComponent = 1;
	int curValue = 0;

	res.nbBytes = 0;
	for (int i = offset ; i < buff.length ; ++i) {
	    res.nbBytes += 1;
	    byte val = buff[i];

	    if (val >= 0) {
		curValue += curComponent * val;
		res.ivalue = curValue;
		return;
	    }
	    int curIncr = -(val + 1);
	    curValue += curIncr * curComponent;
	    curComponent *= 128;
	}
	throw new IOException("End of stream reached while decoding a buffer");
    }

}
