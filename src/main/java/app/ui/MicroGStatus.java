/*
 * Works out the install and signing state of one of two fixed packages, chosen by an index into
 * parallel static arrays. The constructor reads the package through PackageManager, compares
 * digests of its signing certificate with fixed values to pick a state, and for state 2 repeats a
 * check on the legacy signatures to set signatureValid. prepareInstall separately copies the
 * matching bundled APK from assets, checks its SHA-256 and returns an installer Intent.
 * isVerified, isOutdated and describe only read the final fields.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import space.brirenor.Home;

/** Installed-version and integrity state for both microG packages. */
public final class MicroGStatus {
    /**
     * Index 0 or 1 selects the same entry in each of the four static arrays, so all of them must
     * keep the same order and length.
     */
    public static final String[] packageNames = {"com.google.android.gms", "com.android.vending"};
    public static final String[] packageLabels = {"microG Services", "microG Companion"};
    /**
     * Version codes of the bundled builds; isOutdated compares against them and prepareInstall
     * puts them in the asset file name.
     */
    public static final int[] versionCodes = {252432036, 84022636};
    // SHA-256 digests of the bundled -hw APK assets.
    public static final String[] apkDigests = {
            "6707c9e124bd81c073d701028fcfe86ce6a6a444ddd1b33c46979bbafbb99959",
            "290a86f23e51cd9dabc3dd23270fa3251434b890c5a11825c728bf21abfe7969"
    };

    // 1 missing, 2 microG, 3 Google, 4 unknown signature, 5 disabled
    public final int state;
    public final String versionName;
    public final int versionCode;
    public final boolean signatureValid;

    public MicroGStatus(Home home, int index) {
        // These defaults give the unknown-signature state and remain if an exception other than
        // NameNotFoundException escapes the lookup.
        int outputState = 4;
        String outputVersion = "Неизвестный пакет";
        int outputCode = 0;
        try {
            PackageInfo pkg = home.getPackageManager().getPackageInfo(
                    packageNames[index],
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            outputVersion = pkg.versionName;
            // versionCode is the deprecated int field, so only the lower 32 bits of a long version
            // code are kept.
            outputCode = pkg.versionCode;
            // From API 28 the signers come from signingInfo; older releases use the signatures
            // array requested by the matching flag above.
            android.content.pm.Signature[] certs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pkg.signingInfo.getApkContentsSigners() : pkg.signatures;
            int signatureState;
            // An empty signer list or several signers count as unknown; no signer is checked on
            // its own.
            if (certs.length != 1) {
                signatureState = 4;
            } else {
                byte[] certificate = certs[0].toByteArray();
                // toHex yields lowercase digits, so each comparison is against a lowercase hex
                // string.
                String sha256 = toHex(MessageDigest.getInstance("SHA-256").digest(certificate));
                if (sha256.equals(
                        "9bd06727e62796c0130eb6dab39b73157451582cbd138e86c468acc395d14165")) {
                    signatureState = 2;
                } else {
                    // The SHA-1 comparison runs only for certificates that failed the SHA-256 one.
                    String sha1 = toHex(MessageDigest.getInstance("SHA-1").digest(certificate));
                    if (!sha1.equals("38918a453d07199354f8b19af05ec6562ced5788")) {
                        signatureState = 4;
                    } else if (outputVersion != null && outputVersion.endsWith("-hw")) {
                        // The self-declared hardware flavor is acceptable only with -hw pin.
                        signatureState = 2;
                    } else {
                        // Same-signed preinstalled Google Play Services is valid, but cannot
                        // be upgraded by BrireNor.
                        signatureState = 3;
                    }
                }
            }
            // A disabled package reports 5 whatever its signature result, including 2 and 3.
            outputState = pkg.applicationInfo.enabled ? signatureState : 5;
        } catch (PackageManager.NameNotFoundException missing) {
            outputState = 1;
            outputVersion = "Не установлен";
        } catch (Exception unexpected) {
            // Any other failure leaves the unknown-signature state.
        }

        // signatureValid starts false and stays false for every state other than 2.
        boolean privilegedValid = false;
        if (outputState == 2) {
            try {
                // This second lookup always uses GET_SIGNATURES, so on API 28 and later it reads
                // the legacy signatures field, not signingInfo.
                PackageInfo pkg = home.getPackageManager().getPackageInfo(
                        packageNames[index], PackageManager.GET_SIGNATURES);
                if (pkg.signatures.length == 1) {
                    String sha1 = toHex(MessageDigest.getInstance("SHA-1")
                            .digest(pkg.signatures[0].toByteArray()));
                    // True only when that single signature has the same SHA-1 the first pass
                    // accepts for the -hw case, so a package that reached state 2 through the
                    // SHA-256 match can still end with false.
                    privilegedValid = sha1.equals("38918a453d07199354f8b19af05ec6562ced5788");
                }
            } catch (Exception e) {
                privilegedValid = false;
            }
        }

        state = outputState;
        signatureValid = privilegedValid;
        versionName = outputVersion;
        versionCode = outputCode;
    }

    /**
     * Each byte is masked to 0 to 255, raised into 256 to 511 and stripped of its leading digit,
     * giving exactly two lowercase hex digits. For example, 0x0a becomes 0x10a, then "10a", then
     * "0a".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte data : bytes) {
            value.append(Integer.toHexString((data & 0xff) + 0x100).substring(1));
        }
        return value.toString();
    }

    /** Copies a bundled APK to the cache while hashing it, checks the digest and returns
     * an installer Intent for the verified file. */
    public static synchronized Intent prepareInstall(Context context, int index) throws IOException,
            NoSuchAlgorithmException {
        // For index 0 the name is the package name, a dash, 252432036 and "-hw.apk". The same name
        // is used for the asset and for the final cache file.
        String apkName = packageNames[index] + "-" + versionCodes[index] + "-hw.apk";
        // The method is static synchronized, so only one preparation runs at a time and two calls
        // cannot rename over each other's file.
        File installDirectory = new File(context.getCacheDir(), "install");
        // The directory is created on first use and reused afterwards; if it can't be created, the
        // method aborts with IOException.
        if (!installDirectory.isDirectory() && !installDirectory.mkdirs()) {
            throw new IOException();
        }
        // A unique temporary name keeps a partial copy away from the final name until its digest
        // has been checked.
        File tempApk = File.createTempFile("verified", ".tmp", installDirectory);
        File verifiedApk = new File(installDirectory, apkName);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Hashing and writing in the same loop makes the digest cover exactly the bytes on
            // disk; both streams are closed before the check.
            try (InputStream source = context.getAssets().open(apkName);
                 FileOutputStream output = new FileOutputStream(tempApk)) {
                byte[] buffer = new byte[128 * 1024];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
            }
            // A mismatch throws SecurityException, which callers can tell apart from storage
            // IOExceptions; the finally block removes the copy.
            if (!toHex(digest.digest()).equals(apkDigests[index])) {
                throw new SecurityException();
            }
            // On a failed rename the final name is left alone and the temporary copy is still
            // deleted below.
            if (!tempApk.renameTo(verifiedApk)) {
                throw new IOException();
            }
            // The authority is the package name plus ".packages", and FileProvider must be
            // declared under it with access to this cache directory, or getUriForFile throws.
            return new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FileProvider.getUriForFile(context,
                            context.getPackageName() + ".packages", verifiedApk),
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } finally {
            // After a successful rename this path no longer exists, so the verified file stays; on
            // any exception it removes the partial copy.
            tempApk.delete();
        }
    }

    public final boolean isVerified() {
        // True for both accepted signer states, whether or not the installed build is current.
        return state == 2 || state == 3;
    }

    /** True when the installed -hw build is older than the bundled one. */
    public final boolean isOutdated(int index) {
        // Only state 2 with a -hw version name can be outdated; an installed code of 252432000 at
        // index 0 is below 252432036, so it returns true.
        return state == 2
                && versionName != null && versionName.endsWith("-hw")
                && versionCode < versionCodes[index];
    }

    public final String describe() {
        // The constructor only ever sets states 1 to 5, so the throwing default is reached only by
        // a value it cannot produce.
        switch (state) {
            case 1: return "Не установлен";
            case 2: return "microG · " + versionName;
            case 3: return "Google · " + versionName;
            case 4: return "Неизвестная подпись";
            case 5: return "Отключён в системе";
            default: throw new IncompatibleClassChangeError();
        }
    }
}
