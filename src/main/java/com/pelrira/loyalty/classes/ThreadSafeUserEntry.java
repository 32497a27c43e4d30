/*
 * Wraps a single UserEntry, created empty, in a public reassignable field.
 */
package com.pelrira.loyalty.classes;

public class ThreadSafeUserEntry {
    public UserEntry user = new UserEntry();
}
