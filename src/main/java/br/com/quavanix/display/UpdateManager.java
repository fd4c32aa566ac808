/*
 * Polls a JSON manifest for a newer build, downloads the APK into app-private storage, verifies it
 * against the manifest and the installed package, and then offers installation through a dialog.
 * resume() starts a main-thread tick every minute, pause() stops it, and destroy() cancels timers,
 * HTTP calls and the worker. check() decides on the calling thread whether any work is due, hands
 * network and file work to a single background thread, and finishCheck() posts the outcome back to
 * the main looper. SharedPreferences keep next_check, next_prompt and the prepared manifest under
 * "ready" across restarts, and these throttle both automatic checks and automatic prompts.
 */
package br.com.quavanix.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

final class UpdateManager {
    /**
     * Manifest location, fetched with a no-cache header by the client below, which refuses
     * redirects.
     */
    private static final String MANIFEST =
            "https://signage.lumora.example/static/android-update.json";
    /**
     * Six hours (6*60*60*1000 = 21,600,000 ms): the spacing after a successful check and between
     * automatic prompts.
     */
    private static final long INTERVAL = 6 * 60 * 60 * 1000L;
    /**
     * Fifteen minutes (900,000 ms) before the next automatic attempt after any failure.
     */
    private static final long RETRY = 15 * 60 * 1000L;

    private final Activity activity;
    /**
     * Main-looper handler that runs the tick and every posted result, so dialogs and toasts are
     * created on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so at most one fetch, download or verification runs at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * With redirects off, a 3xx response is not successful and fails the request; callTimeout
     * bounds a whole download to three minutes.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(3, TimeUnit.MINUTES)
            .build();
    private final SharedPreferences prefs;
    private final File directory;
    private final File apk;
    /**
     * True between resume() and pause(); gates the tick loop and the showing of prompts.
     */
    private boolean active = false;
    /**
     * Set when a check is handed to the worker and cleared only by the runnable that finishCheck
     * posts; blocks overlapping checks.
     */
    private boolean checking = false;
    private boolean closed = false;
    /**
     * Set when the user is sent to the unknown-sources settings screen, so the next offer tries
     * the installer directly.
     */
    private boolean permissionPending = false;
    /**
     * Manifest of a downloaded and verified APK, or null; written only in finishCheck.
     */
    private JSONObject ready;
    private AlertDialog prompt;

    /**
     * Re-posts itself every 60 s while active; check() does the real throttling through prefs, so
     * most ticks return without starting work.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!active) {
                return;
            }
            check(false);
            handler.postDelayed(this, 60_000L);
        }
    };

    UpdateManager(Activity activity) {
        this.activity = activity;
        // Creates the updates folder under internal files; the APK always lives at the fixed path
        // update.apk inside it.
        prefs = activity.getSharedPreferences("updates", Context.MODE_PRIVATE);
        directory = new File(activity.getFilesDir(), "updates");
        //noinspection ResultOfMethodCallIgnored
        directory.mkdirs();
        apk = new File(directory, "update.apk");
    }

    void resume() {
        active = true;
        // Removing first keeps repeated resume() calls from stacking two tick loops; the posted
        // tick runs a check right away.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void pause() {
        active = false;
        handler.removeCallbacks(tick);
    }

    void destroy() {
        // closed stops new checks and makes any result still queued in finishCheck return without
        // touching UI.
        closed = true;
        active = false;
        handler.removeCallbacksAndMessages(null);
        // Cancelling calls and interrupting the worker aborts an in-flight download, whose catch
        // block then deletes the partial file.
        http.dispatcher().cancelAll();
        worker.shutdownNow();
        if (prompt != null) {
            prompt.dismiss();
        }
    }

    private long installedVersion() throws Exception {
        PackageInfo info = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0);
        return version(info);
    }

    private static long version(PackageInfo info) {
        // Uses longVersionCode on API 28+ and the int versionCode before that, so both sides of a
        // comparison use the same rule.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Two lowercase hex digits per byte, so a 32-byte SHA-256 digest becomes 64 characters,
     * compared case-insensitively with the manifest.
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", b));
        }
        return builder.toString();
    }

    /**
     * Returns null when the package info carries no signatures; sameSigners treats null as a
     * mismatch.
     */
    private static byte[][] signers(PackageInfo info) {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
            signatures = info.signingInfo.getApkContentsSigners();
        } else {
            signatures = info.signatures;
        }
        if (signatures == null) {
            return null;
        }
        byte[][] result = new byte[signatures.length][];
        for (int i = 0; i < signatures.length; i++) {
            result[i] = signatures[i].toByteArray();
        }
        return result;
    }

    /**
     * Throws IOException at the first failing test, cheapest first: a manifest size of 10,000,000
     * against a 9,999,999-byte file fails without hashing.
     */
    private void validateFile(JSONObject manifest) throws Exception {
        if (!apk.isFile() || apk.length() != manifest.getLong("size_bytes")) {
            throw new IOException("Tamanho do APK inválido");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(apk)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        if (!hex(digest.digest()).equalsIgnoreCase(manifest.getString("sha256"))) {
            throw new IOException("Integridade do APK inválida");
        }
        PackageManager packageManager = activity.getPackageManager();
        // The flag must match the API level, or the signing data read by signers() will be absent.
        int signatureFlag = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo archive = packageManager.getPackageArchiveInfo(
                apk.getAbsolutePath(), signatureFlag);
        PackageInfo current = packageManager.getPackageInfo(
                activity.getPackageName(), signatureFlag);
        // The archive must be this same package, carry exactly the manifest's version code, be
        // newer than the installed build and have the same signer set.
        if (archive == null
                || !activity.getPackageName().equals(archive.packageName)
                || version(archive) != manifest.getLong("version_code")
                || version(archive) <= version(current)
                || !UpdatePolicy.sameSigners(
                signers(current), signers(archive))) {
            throw new IOException("Pacote ou assinatura da atualização inválidos");
        }
    }

    /**
     * Reads at most 16,384 bytes: eight full 2,048-byte reads reach exactly 16,384 and pass, and
     * any further byte throws.
     */
    private JSONObject fetchManifest() throws Exception {
        Request request = new Request.Builder().url(MANIFEST)
                .header("Cache-Control", "no-cache").build();
        try (Response response = http.newCall(request).execute();
             ResponseBody body = response.body()) {
            if (!response.isSuccessful() || body == null) {
                throw new IOException("Servidor de atualizações indisponível");
            }
            try (InputStream input = body.byteStream();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (bytes.size() + read > 16_384) {
                        throw new IOException("Manifesto inválido");
                    }
                    bytes.write(buffer, 0, read);
                }
                return new JSONObject(bytes.toString("UTF-8"));
            }
        }
    }

    /**
     * Streams into download.part and renames to update.apk only after the size matches and the
     * data is synced, so a partial file never sits at the APK path.
     */
    private void download(JSONObject manifest) throws Exception {
        File partial = new File(directory, "download.part");
        Request request = new Request.Builder().url(manifest.getString("url")).build();
        try (Response response = http.newCall(request).execute();
             ResponseBody body = response.body()) {
            if (!response.isSuccessful() || body == null) {
                throw new IOException("Falha no download");
            }
            try (InputStream input = body.byteStream();
                 FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int read;
                long total = 0;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Checked on every chunk, so an oversized body stops at the first chunk past
                    // the declared size or MAX_BYTES rather than after the whole transfer.
                    if (total > manifest.getLong("size_bytes")
                            || total > UpdatePolicy.MAX_BYTES) {
                        throw new IOException("APK excede o tamanho esperado");
                    }
                    output.write(buffer, 0, read);
                }
                // Flushes to disk before the size check and rename, so a crash cannot leave a
                // renamed but unwritten APK.
                output.getFD().sync();
                if (total != manifest.getLong("size_bytes")) {
                    throw new IOException("Download incompleto");
                }
            }
        } catch (Throwable error) {
            //noinspection ResultOfMethodCallIgnored
            partial.delete();
            throw error;
        }
        if (!partial.renameTo(apk)) {
            //noinspection ResultOfMethodCallIgnored
            partial.delete();
            throw new IOException("Não foi possível salvar a atualização");
        }
    }

    /**
     * manual comes from the menu or from install(); it bypasses the time gates and reports
     * progress and results in toasts.
     */
    void check(boolean manual) {
        if (closed) {
            return;
        }
        if (checking) {
            if (manual) {
                toast("Verificação de atualização em andamento…");
            }
            return;
        }
        long now = System.currentTimeMillis();
        // Automatic skip: before next_check, with no settings return pending and before
        // next_prompt, there is nothing to fetch and nothing to show.
        if (!manual && now < prefs.getLong("next_check", 0)
                && !permissionPending && now < prefs.getLong("next_prompt", 0)) {
            return;
        }
        // Also skip when nothing is prepared; so an automatic call before next_check goes on only
        // to re-offer a stored manifest once next_prompt passes or after a settings return.
        if (!manual && now < prefs.getLong("next_check", 0)
                && prefs.getString("ready", "").isEmpty()) {
            return;
        }
        checking = true;
        if (manual) {
            toast("Verificando atualizações…");
        }
        worker.execute(() -> {
            try {
                long current = installedVersion();
                JSONObject manifest;
                String prepared = prefs.getString("ready", "");
                // Same condition as above: a stored manifest is reused to avoid a network call
                // before next_check; manual checks always fetch.
                if (!manual && now < prefs.getLong("next_check", 0) && !prepared.isEmpty()) {
                    manifest = new JSONObject(prepared);
                } else {
                    manifest = fetchManifest();
                }
                long available = manifest.getLong("version_code");
                // No newer build: drop any stale APK and the stored manifest, and wait a full
                // interval.
                if (available <= current) {
                    //noinspection ResultOfMethodCallIgnored
                    apk.delete();
                    prefs.edit().remove("ready")
                            .putLong("next_check", now + INTERVAL).apply();
                    finishCheck(null, manual, null);
                    return;
                }
                // Manifest fields are checked before any download, so a bad URL, size or hash
                // never reaches the network.
                if (!UpdatePolicy.validMetadata(available, current,
                        manifest.getInt("min_sdk"), Build.VERSION.SDK_INT,
                        manifest.getLong("size_bytes"), manifest.getString("sha256"),
                        manifest.getString("url"))) {
                    throw new IOException("Atualização incompatível ou manifesto inválido");
                }
                // A file kept from an earlier run is checked first; if it fails, download once and
                // check again, and a second failure goes to the outer catch.
                try {
                    validateFile(manifest);
                } catch (Exception ignored) {
                    download(manifest);
                    validateFile(manifest);
                }
                prefs.edit().putString("ready", manifest.toString())
                        .putLong("next_check", now + INTERVAL).apply();
                finishCheck(manifest, manual, null);
            } catch (Exception error) {
                Log.w("LumoraUpdate", "Não foi possível preparar a atualização", error);
                // Uses a fresh clock because a download can take minutes; the next automatic
                // attempt comes after RETRY.
                prefs.edit().putLong("next_check", System.currentTimeMillis() + RETRY).apply();
                finishCheck(null, manual,
                        "Não foi possível atualizar. A programação continuará; tentaremos novamente depois.");
            }
        });
    }

    /**
     * Runs its body on the main looper; clears checking even after destroy() and stores ready
     * while paused, so a later tick can offer it.
     */
    private void finishCheck(JSONObject ready, boolean manual, String error) {
        handler.post(() -> {
            checking = false;
            if (closed) {
                return;
            }
            this.ready = ready;
            if (!active) {
                return;
            }
            if (error != null) {
                if (manual) {
                    toast(error);
                }
            } else if (ready == null) {
                if (manual) {
                    toast("Você já está usando a versão mais recente.");
                }
            } else if (manual || permissionPending
                    || System.currentTimeMillis() >= prefs.getLong("next_prompt", 0)) {
                offer();
            }
        });
    }

    private void offer() {
        // Returns if a dialog is already up, so ticks never stack prompts.
        if (!active || ready == null || (prompt != null && prompt.isShowing())) {
            return;
        }
        // Pushes the next automatic prompt six hours out before showing, so "Mais tarde" or
        // closing the dialog suppresses prompts for that interval.
        prefs.edit().putLong("next_prompt", System.currentTimeMillis() + INTERVAL).apply();
        // Back from settings: with permission now granted, go straight to the installer; otherwise
        // the flag is cleared and the dialog is shown again.
        if (permissionPending) {
            permissionPending = false;
            if (Build.VERSION.SDK_INT < 26 || activity.getPackageManager()
                    .canRequestPackageInstalls()) {
                install();
                return;
            }
        }
        prompt = new AlertDialog.Builder(activity)
                .setTitle("Atualização " + ready.optString("version_name"))
                .setMessage("A nova versão já foi baixada e verificada. Instale para atualizar o Lumora Signage sem perder a vinculação. O Android poderá pedir autorização e confirmação.")
                .setPositiveButton("Instalar", (dialog, which) -> {
                    // On API 26+ without install permission, open this app's unknown-sources
                    // screen and remember it, so the next offer resumes the install.
                    if (Build.VERSION.SDK_INT >= 26
                            && !activity.getPackageManager()
                            .canRequestPackageInstalls()) {
                        permissionPending = true;
                        try {
                            Intent permission =
                                    new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                            Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(permission);
                        } catch (RuntimeException ignored) {
                            // If no activity handles the settings intent, clear the flag so the
                            // next offer shows the dialog instead of trying to install.
                            permissionPending = false;
                            toast("Autorize a instalação pelo Lumora Signage nas configurações da TV.");
                        }
                    } else {
                        install();
                    }
                })
                .setNegativeButton("Mais tarde", (dialog, which) -> {
                })
                .create();
        // Clearing the field on dismiss keeps the isShowing guard and destroy() from holding a
        // closed dialog.
        prompt.setOnDismissListener(dialog -> prompt = null);
        prompt.show();
    }

    private void install() {
        // With nothing prepared or the file gone, a manual check downloads, verifies and offers
        // again.
        if (ready == null || !apk.isFile()) {
            check(true);
            return;
        }
        try {
            // Content URI under the authority package name + ".updates", with a read grant and
            // ClipData so the installer can open the file.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".updates", apk);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("Lumora Signage APK", uri));
            activity.startActivity(intent);
        } catch (RuntimeException error) {
            Log.w("LumoraUpdate", "Instalador indisponível", error);
            toast("Esta TV não abriu o instalador. Atualize pelo link no painel.");
        }
    }

    /**
     * Shows the installed version name, left empty if the lookup fails, and a button that starts a
     * manual check.
     */
    void menu() {
        String currentVersion = "";
        try {
            currentVersion = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        new AlertDialog.Builder(activity)
                .setTitle("Atualizações • " + currentVersion)
                .setMessage("O aplicativo verifica novas versões a cada 6 horas enquanto está aberto e baixa automaticamente. A instalação depende de confirmação no Android. Se estiver sem internet, a programação continua normalmente.")
                .setPositiveButton("Verificar agora", (dialog, which) -> check(true))
                .setNegativeButton("Voltar", null)
                .show();
    }

    private void toast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
