/*
 * Checks that a generation returned by next stays current only until the following next call,
 * after which only the newest generation passes isCurrent.
 */
package br.com.quavanix.display;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConnectionEpochTest {
    @Test
    public void generationStaysCurrentUntilNextIssuesAnother() {
        ConnectionEpoch epoch = new ConnectionEpoch();
        long first = epoch.next();
        assertTrue(epoch.isCurrent(first));
        long second = epoch.next();
        assertFalse(epoch.isCurrent(first));
        assertTrue(epoch.isCurrent(second));
    }
}
