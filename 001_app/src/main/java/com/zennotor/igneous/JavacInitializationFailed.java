/*
 * A checked exception with no message or fields of its own.
 */
package com.zennotor.igneous;

public class JavacInitializationFailed extends Exception {}
