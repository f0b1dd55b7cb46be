/*
 * Selects which Cache implementation CacheBuilder.build creates.
 */
package io.proton.cache;

public enum CacheType {
    SIMPLE, PAGE
}
