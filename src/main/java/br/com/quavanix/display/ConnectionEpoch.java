/*
 * Synchronized counter: next() issues a new generation, and isCurrent() checks that a stored one
 * is still the latest.
 */
package br.com.quavanix.display;

final class ConnectionEpoch {
    private long generation = 0;

    synchronized long next() {
        return ++generation;
    }

    synchronized boolean isCurrent(long expected) {
        return generation == expected;
    }
}
