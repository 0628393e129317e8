/*
 * Plain data holder with public fields and no logic; ivalue and lvalue are separate slots for int
 * and long reads.
 */
package com.algolia.internal;

/**
 * Out-parameter of IntegerEncoderDecoder's decoders: the value read and how many bytes it took.
 */
public class IntegerDecoderResult {
    public int nbBytes;
    public int ivalue;
    public long lvalue;
}
