/*
 * Stand-in for the device's reading of an APK's signers, which the Robolectric host lacks: at
 * sdk 35 its parse with signature flags returns null for every real APK. This shadow takes the
 * package, version and the rest from the framework's parse without those flags, and the signers
 * from AndroidManifest.xml's v1 (JAR) signature, which the JVM verifies. Named in
 * src/test/resources/robolectric.properties, so every run in the host has it.
 */
package br.com.quavanix.display.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.CodeSigner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveSignersShadow extends ShadowApplicationPackageManager {
    private static final int SIGNER_FLAGS =
            PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~SIGNER_FLAGS);
        if (info == null || (flags & SIGNER_FLAGS) == 0) {
            return info;
        }
        try (JarFile jar = new JarFile(path, true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            // The JVM knows an entry's signers only once the entry has been read to its end.
            try (InputStream input = jar.getInputStream(manifest)) {
                input.readAllBytes();
            }
            CodeSigner[] signers = manifest.getCodeSigners();
            if (signers == null) {
                return null;
            }
            info.signatures = new Signature[signers.length];
            for (int i = 0; i < signers.length; i++) {
                info.signatures[i] = new Signature(
                        signers[i].getSignerCertPath().getCertificates().get(0).getEncoded());
            }
            return info;
        } catch (Exception error) {
            return null;
        }
    }
}
