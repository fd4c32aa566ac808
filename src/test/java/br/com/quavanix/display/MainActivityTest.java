/*
 * Robolectric tests that start MainActivity and drive its updater through the MENU dialog and
 * through automatic checks on resume. Results are read from the latest alert dialog, the latest
 * toast, the stored APK file and the "updates" preferences. Each test begins from the state set in
 * start: the published manifest and release APK are loaded, the installed package's signer is the
 * release certificate, and both schedule preferences are pushed to Long.MAX_VALUE. Tests that call
 * publish rewrite the served manifest, and stop writes the original text back so later tests see
 * the release again.
 */
package br.com.quavanix.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as it starts, against the update host of stubs/update-host.sh, whose release is
 * signed with target/update-host/release.p12; the installed app's signer is device state.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * HOST holds the served www tree and the .p12 keystores named by installSigner; MANIFEST is
     * the served JSON that publish overwrites.
     */
    private static final Path HOST = Path.of("target/update-host");
    private static final Path MANIFEST = HOST.resolve("www/static/android-update.json");
    private static final String UP_TO_DATE = "Você já está usando a versão mais recente.";

    /**
     * Original manifest text, kept so stop can restore it after any test that republishes.
     */
    private String published;
    private JSONObject release;
    private byte[] releaseApk;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File apk;

    @Before
    public void start() throws Exception {
        published = Files.readString(MANIFEST);
        release = new JSONObject(published);
        // The expected bytes are read from the path of the manifest's url under www, so they are
        // exactly what the host serves for that url.
        releaseApk = Files.readAllBytes(HOST.resolve("www" + Uri.parse(release.getString("url")).getPath()));
        installSigner("release");
        // Checked and prompted a moment ago, so only a manual check runs until a test says otherwise.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("updates", 0);
        prefs.edit().putLong("next_check", Long.MAX_VALUE)
                .putLong("next_prompt", Long.MAX_VALUE).commit();
        // setup() runs create through resume, so onResume already calls the updater's resume here
        // with the schedule preferences above in place.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Where the updater keeps its download; tests compare its bytes or check that it exists.
        apk = new File(activity.getFilesDir(), "updates/update.apk");
    }

    @After
    public void stop() throws Exception {
        // Pausing and destroying lets the activity call the updater's pause and destroy before the
        // manifest is restored for the next test.
        controller.pause().stop().destroy();
        Files.writeString(MANIFEST, published);
    }

    @Test
    public void startsWithLogoAndMenuStartsManualCheck() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ImageView logo = (ImageView) content.getChildAt(0);
        // getCreatedFromResId confirms that the content view's drawable was built from the logo
        // resource.
        assertEquals(R.drawable.quavanix_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        AlertDialog menu = openMenu();
        assertEquals("Atualizações • 1.0", shadowOf(menu).getTitle().toString());
        // The positive button starts a manual check; idle runs the posted main-thread work so the
        // checking toast appears.
        menu.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Verificando atualizações…", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manualCheckDownloadsVerifiesAndOffersRelease() throws Exception {
        // A manual check must end in the offer dialog, with the stored file byte-equal to the
        // release APK the host serves.
        checkFromMenu();
        awaitOffer();
        assertArrayEquals(releaseApk, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void installAsksForUnknownSourcesThenOpensInstaller() throws Exception {
        checkFromMenu();
        // Accepting the offer while package installs are not allowed opens the unknown-sources
        // settings screen for this package instead of the installer.
        awaitOffer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:br.com.quavanix.display", settings.getDataString());

        // After permission is granted, pause and resume act as the return from settings; the
        // updater's resume then starts the installer, which is polled because it can follow work
        // off the main thread.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent[] install = new Intent[1];
        await(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install[0].getAction());
        // The installer gets a content URI from the app's own provider with a read grant, and
        // reading it back yields the release bytes.
        assertEquals("br.com.quavanix.display.updates", install[0].getData().getAuthority());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input = activity.getContentResolver().openInputStream(install[0].getData())) {
            assertArrayEquals(releaseApk, input.readAllBytes());
        }
    }

    @Test
    public void upToDateManifestDropsStaleApk() throws Exception {
        // A stale one-byte file is seeded, and version_code 1 is published, which the check treats
        // as not newer; reaching the up-to-date toast must also delete that file.
        Files.write(apk.toPath(), new byte[] {1});
        publish(new JSONObject(published).put("version_code", 1));
        checkFromMenu();
        awaitToast(UP_TO_DATE);
        assertFalse(apk.exists());
    }

    @Test
    public void automaticCheckOnResumeOffersThenReusesItUntilNextCheck() throws Exception {
        // Clearing the preferences removes both schedule times, so the resume below runs an
        // automatic check.
        prefs.edit().clear().commit();
        controller.pause().resume();
        AlertDialog first = awaitOffer();
        first.dismiss();
        // A tick before next_check offers the stored release again without fetching the new
        // manifest; a manual check fetches it.
        publish(new JSONObject(published).put("version_code", 1));
        // next_prompt 0 makes the prompt due again, and a minute of looper time lets scheduled
        // work run. The new dialog and the kept file show that the stored release is reused, while
        // the menu check afterwards reads the republished manifest and reports up to date.
        prefs.edit().putLong("next_prompt", 0).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNotSame(first, awaitOffer());
        assertTrue(apk.exists());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        checkFromMenu();
        awaitToast(UP_TO_DATE);
    }

    @Test
    public void badHashOrForeignSignerEndsInRetryWithoutOffer() throws Exception {
        // The first failure comes from a replaced sha256; the second comes from the original
        // manifest with the installed signer switched to the tls certificate, so the release's
        // signer no longer matches.
        publish(new JSONObject(published).put("sha256", "0".repeat(64)));
        assertCheckFails();
        publish(new JSONObject(published));
        installSigner("tls");
        assertCheckFails();
    }

    /**
     * A failed check must show the failure toast, offer nothing, leave "ready" empty and set
     * next_check 15 minutes past the check. For example, with before at 1,000,000 ms and after at
     * 1,000,400 ms, next_check must fall between 1,900,000 and 1,900,400.
     */
    private void assertCheckFails() throws Exception {
        long before = System.currentTimeMillis();
        checkFromMenu();
        awaitToast("Não foi possível atualizar. A programação continuará; tentaremos novamente depois.");
        long after = System.currentTimeMillis();
        assertNotEquals(offerTitle(),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("", prefs.getString("ready", ""));
        long nextCheck = prefs.getLong("next_check", 0);
        assertTrue(nextCheck >= before + 15 * 60_000L && nextCheck <= after + 15 * 60_000L);
    }

    private void installSigner(String key) throws Exception {
        // The keystore at HOST/key.p12 holds a certificate under the alias key; its encoded form
        // becomes the installed package's only signature, the signer the updater compares with the
        // download's.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(HOST.resolve(key + ".p12"))) {
            store.load(input, "update-host".toCharArray());
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("br.com.quavanix.display").signatures =
                new Signature[] {new Signature(store.getCertificate(key).getEncoded())};
    }

    private void publish(JSONObject manifest) throws Exception {
        Files.writeString(MANIFEST, manifest.toString());
    }

    private AlertDialog openMenu() {
        // The MENU key reaches onKeyDown, which opens the updater's menu, and the newest dialog is
        // taken to be that menu.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void checkFromMenu() {
        openMenu().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private AlertDialog awaitOffer() throws Exception {
        // The offer is recognised by its title built from version_name, and it must be showing,
        // since the newest dialog may be a dismissed one or a different one.
        String title = offerTitle();
        await(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing()
                    && title.equals(shadowOf(latest).getTitle().toString());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String offerTitle() throws Exception {
        return "Atualização " + release.getString("version_name");
    }

    private void awaitToast(String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The updater's worker is a real thread: runs the main looper until its result is shown. */
    private static void await(BooleanSupplier done) throws Exception {
        // At most 200 rounds of idle, test and a 50 ms sleep, about ten seconds in all, before
        // failing with "timed out".
        for (int i = 0; i < 200; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Runs only main-looper tasks that are already due; it does not advance the looper clock,
     * unlike idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
