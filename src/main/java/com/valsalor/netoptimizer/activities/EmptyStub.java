/*
 * Declares an empty final class that has no fields or methods.
 */
package com.valsalor.netoptimizer.activities;

public final class EmptyStub {
}
