/*
 * Stateless checks used before and after an update download: the shape of the download URL, the
 * ranges of the manifest fields and equality of signer sets. Each returns false rather than
 * throwing, and callers turn false into their own IOException.
 */
package br.com.quavanix.display;

import java.net.URI;
import java.util.Arrays;

final class UpdatePolicy {
    /**
     * 50 MiB = 52,428,800 bytes, the cap on both the declared and the downloaded size.
     */
    static final long MAX_BYTES = 50L * 1024L * 1024L;

    /**
     * True only for https on one fixed host, default or 443 port, no user info, query or fragment,
     * and a raw path naming a numbered .apk in the release folder; null or unparsable input
     * returns false.
     */
    static boolean trustedUrl(String raw) {
        try {
            URI uri = new URI(raw);
            return "https".equals(uri.getScheme())
                    && "signage.lumora.example".equals(uri.getHost())
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getQuery() == null
                    && uri.getFragment() == null
                    && uri.getRawPath().matches("/static/releases/lumora-signage-[0-9]+\\.apk");
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean validMetadata(long available, long current, int minSdk, int sdk,
                                 long bytes, String sha256, String url) {
        return available > current
                && minSdk >= 23
                && minSdk <= sdk
                && bytes > 0
                && bytes <= MAX_BYTES
                && sha256 != null
                && sha256.matches("[a-fA-F0-9]{64}")
                && trustedUrl(url);
    }

    /**
     * Compares signer sets in any order: [A,B] against [B,A] passes, while [A,A] against [A,B]
     * fails because each downloaded entry can match once.
     */
    static boolean sameSigners(byte[][] installed, byte[][] downloaded) {
        if (installed == null || downloaded == null
                || installed.length == 0 || installed.length != downloaded.length) {
            return false;
        }
        boolean[] used = new boolean[downloaded.length];
        for (byte[] signature : installed) {
            boolean found = false;
            for (int index = 0; index < downloaded.length; index++) {
                if (!used[index] && Arrays.equals(signature, downloaded[index])) {
                    used[index] = true;
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
