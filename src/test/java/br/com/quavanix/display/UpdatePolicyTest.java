/*
 * Unit tests for the static checks in UpdatePolicy: which download URLs are trusted, which
 * manifest fields are accepted, and when two signer sets count as the same.
 */
package br.com.quavanix.display;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdatePolicyTest {
    private static final String URL =
            "https://signage.lumora.example/static/releases/lumora-signage-2.apk";
    /**
     * Sixty-four hex characters, the length of a SHA-256 digest in hex.
     */
    private static final String SHA = "ab".repeat(32);

    @Test
    public void trustsOnlyNumberedReleaseApksOverHttpsOnTheUpdateHost() {
        // An explicit default port 443 is accepted, and so is a multi-digit release number.
        assertTrue(UpdatePolicy.trustedUrl(URL));
        assertTrue(UpdatePolicy.trustedUrl(
                "https://signage.lumora.example:443/static/releases/lumora-signage-12.apk"));
        // Each entry is rejected: plain http, a longer host, another port, user info, a query, a
        // fragment, a non-numeric name, the wrong directory, a percent-encoded name, unparsable
        // text and null.
        for (String url : new String[] {
                "http://signage.lumora.example/static/releases/lumora-signage-2.apk",
                "https://signage.lumora.example.evil/static/releases/lumora-signage-2.apk",
                "https://signage.lumora.example:8443/static/releases/lumora-signage-2.apk",
                "https://user@signage.lumora.example/static/releases/lumora-signage-2.apk",
                URL + "?v=2",
                URL + "#install",
                "https://signage.lumora.example/static/releases/lumora-signage-beta.apk",
                "https://signage.lumora.example/static/lumora-signage-2.apk",
                "https://signage.lumora.example/static/releases/lumora%2Dsignage-2.apk",
                "not a url",
                null}) {
            assertFalse(url, UpdatePolicy.trustedUrl(url));
        }
    }

    @Test
    public void acceptsOnlyNewerCompatibleBoundedManifests() {
        // As the labels below show, the arguments are new version code, current code, minimum sdk,
        // device sdk, size, hash and url.
        assertTrue(UpdatePolicy.validMetadata(2, 1, 23, 35, 1, SHA, URL));
        // Bounds are inclusive: minimum sdk equal to the device sdk and a size of exactly
        // MAX_BYTES pass, and uppercase hex is accepted.
        assertTrue(UpdatePolicy.validMetadata(2, 1, 35, 35, UpdatePolicy.MAX_BYTES,
                SHA.toUpperCase(), URL));
        assertFalse("not newer", UpdatePolicy.validMetadata(1, 1, 23, 35, 1, SHA, URL));
        assertFalse("min sdk below 23", UpdatePolicy.validMetadata(2, 1, 22, 35, 1, SHA, URL));
        assertFalse("min sdk above device", UpdatePolicy.validMetadata(2, 1, 36, 35, 1, SHA, URL));
        assertFalse("empty", UpdatePolicy.validMetadata(2, 1, 23, 35, 0, SHA, URL));
        assertFalse("too big", UpdatePolicy.validMetadata(2, 1, 23, 35,
                UpdatePolicy.MAX_BYTES + 1, SHA, URL));
        assertFalse("short hash", UpdatePolicy.validMetadata(2, 1, 23, 35, 1, SHA.substring(1), URL));
        assertFalse("not hex", UpdatePolicy.validMetadata(2, 1, 23, 35, 1, "g" + SHA.substring(1), URL));
        assertFalse("no hash", UpdatePolicy.validMetadata(2, 1, 23, 35, 1, null, URL));
        // The url field must also pass trustedUrl, so a bare query mark is enough to reject it.
        assertFalse("untrusted url", UpdatePolicy.validMetadata(2, 1, 23, 35, 1, SHA, URL + "?x"));
    }

    @Test
    public void matchesSignerSetsInAnyOrderEachEntryOnce() {
        byte[] a = {1, 2};
        byte[] b = {3, 4};
        // Order is ignored, but {a, a} against {a, b} fails, so each entry must be matched once.
        assertTrue(UpdatePolicy.sameSigners(new byte[][] {a, b}, new byte[][] {b, a}));
        assertFalse(UpdatePolicy.sameSigners(new byte[][] {a, a}, new byte[][] {a, b}));
        assertFalse(UpdatePolicy.sameSigners(new byte[][] {a}, new byte[][] {a, b}));
        // Two empty sets do not match, so an APK with no signers never equals the installed ones;
        // null on either side also fails.
        assertFalse(UpdatePolicy.sameSigners(new byte[0][], new byte[0][]));
        assertFalse(UpdatePolicy.sameSigners(null, new byte[][] {a}));
        assertFalse(UpdatePolicy.sameSigners(new byte[][] {a}, null));
    }
}
