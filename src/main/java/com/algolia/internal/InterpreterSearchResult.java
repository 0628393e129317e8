/*
 * Plain holder with no logic; hits stays null until something assigns it.
 */
package com.algolia.internal;

/**
 * One page of hits as the index interpreter returns it.
 */
public class InterpreterSearchResult {
    public InterpreterHit[] hits;
}
