/*
 * The rules the jobs rest on: package states, the web and install gates, and the update checks on
 * size, digest and manifest, with their error paths. Robolectric plays the device's part.
 */
package space.brirenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.UserManager;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import app.ui.MicroGStatus;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestBase {
    void install(String pkg, boolean enabled, String... signers) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0-hw";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = enabled;
        info.signingInfo = new SigningInfo();
        Signature[] signatures = new Signature[signers.length];
        for (int i = 0; i < signers.length; i++) signatures[i] = new Signature(signers[i]);
        shadowOf(info.signingInfo).setSignatures(signatures);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void packageStatesFromWhatIsInstalled() {
        install("com.google.android.gms", true, "0a0b");
        install("com.android.vending", false, "0a0b");
        Home home = start();
        MicroGStatus unknown = home.gmsState;
        assertEquals(4, unknown.state);
        assertEquals("Неизвестная подпись", unknown.describe());
        assertFalse(unknown.isVerified() || unknown.isOutdated(0) || unknown.signatureValid);
        // Disabled wins over the signature result.
        assertEquals(5, home.vendingState.state);
        assertEquals("Отключён в системе", home.vendingState.describe());
        assertTrue(home.hasBlockingState());
        assertEquals(-1, home.pendingServiceIndex());
        assertTrue(home.isWebFallback());
        assertTrue(shows(home, "Проверьте пакеты"));
    }

    @Test
    public void severalSignersCountAsUnknownAndMissingIsNotOutdated() {
        install("com.google.android.gms", true, "0a0b", "0c0d");
        Home home = start();
        assertEquals(4, home.gmsState.state);
        assertEquals(1, home.vendingState.state);
        assertEquals("Не установлен", home.vendingState.describe());
        assertFalse(home.vendingState.isOutdated(1));
    }

    @Test
    public void missingServicesComeFirstUnlessTheAbiIsUnsupported() {
        Home home = start();
        assertFalse(home.hasBlockingState());
        assertEquals(0, home.pendingServiceIndex());
        assertTrue(home.isWebFallback());
        String[] abis = android.os.Build.SUPPORTED_ABIS;
        ShadowBuild.setSupportedAbis(new String[] {"mips"});
        try {
            assertFalse(Home.hasEmbeddedSupport());
            assertEquals(-1, home.pendingServiceIndex());
        } finally {
            ShadowBuild.setSupportedAbis(abis);
        }
    }

    @Test
    public void webModeNeedsABrowserAndFollowsTheTwoPreferences() {
        Home home = start();
        home.prefs.edit().putBoolean("web", true).commit();
        assertFalse(home.isWebMode());
        addBrowser();
        Home withBrowser = start();
        assertTrue(withBrowser.isWebMode());
        withBrowser.prefs.edit().putBoolean("web", false).commit();
        // Packages are missing, so the automatic fallback applies while "autoWeb" is left on.
        assertTrue(withBrowser.isWebMode());
        withBrowser.prefs.edit().putBoolean("autoWeb", false).commit();
        assertFalse(withBrowser.isWebMode());
    }

    @Test
    public void installWithoutPermissionIsParkedAndDroppedOnReturnWithoutIt() {
        ShadowBuild.setManufacturer("HUAWEI");
        Home home = start();
        home.verifyAndInstall(0);
        assertEquals(0, home.pendingInstall);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        home.onPause();
        home.onResume();
        assertEquals(-1, home.pendingInstall);
        assertEquals("Установка не разрешена", ShadowToast.getTextOfLatestToast());
        assertFalse(home.verifying);
    }

    @Test
    public void restrictedProfileBlocksInstallsOrOffersToLiftTheRestriction() {
        UserManager users = app.getSystemService(UserManager.class);
        shadowOf(users).setManagedProfile(true);
        shadowOf(users).setUserRestriction(android.os.Process.myUserHandle(), UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, true);
        Home home = start();
        boolean[] retried = {false};
        assertFalse(home.checkInstallAllowed(() -> retried[0] = true));
        assertEquals("Установки ограничены администратором профиля", ShadowToast.getTextOfLatestToast());
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setProfileOwner(new ComponentName(app, Profile.class));
        assertFalse(home.checkInstallAllowed(() -> retried[0] = true));
        tap(home, "Разрешить выбор источников");
        assertFalse(home.isUnknownSourcesBlocked());
        assertTrue(retried[0]);
    }

    @Test
    public void newerVersionIsOnlyAnAnnouncedCodeAboveTheInstalledOne() {
        assertFalse(Updates.hasNewerVersion(app));
        Updates.getPrefs(app).edit().putInt("nextCode", 1).commit();
        assertFalse(Updates.hasNewerVersion(app));
        Updates.getPrefs(app).edit().putInt("nextCode", 2).commit();
        assertTrue(Updates.hasNewerVersion(app));
    }

    @Test
    public void verifyRefusesAWrongSizeDigestOrUnreadableArchive() throws Exception {
        File apk = serve(new byte[1000], 2, "Исправления");
        Updates.fetchManifest(app);
        assertEquals(1000L, Updates.getPrefs(app).getLong("nextSize", 0));
        File other = new File(app.getFilesDir(), "other.apk");
        Files.write(other.toPath(), new byte[999]);
        assertThrows(SecurityException.class, () -> Updates.verifyApk(app, other));
        byte[] changed = new byte[1000];
        changed[0] = 1;
        Files.write(other.toPath(), changed);
        assertThrows(SecurityException.class, () -> Updates.verifyApk(app, other));
        // The digest matches, but the device can't read the file as this app's newer package.
        assertThrows(SecurityException.class, () -> Updates.verifyApk(app, apk));
    }

    @Test
    public void manifestOutOfRangeIsRefusedAndNothingStored() throws Exception {
        serve(new byte[10], 0, "");
        assertThrows(SecurityException.class, () -> Updates.fetchManifest(app));
        server.stop(0);
        serve(new byte[10], 2, "x".repeat(801));
        assertThrows(SecurityException.class, () -> Updates.fetchManifest(app));
        assertEquals(0, Updates.getPrefs(app).getInt("nextCode", 0));
    }

    @Test
    public void newAnnouncedHashDropsTheCachedFileAndLongerDownloadIsStopped() throws Exception {
        File apk = serve(new byte[1000], 2, "");
        File cached = Updates.getUpdateFile(app);
        Files.write(cached.toPath(), new byte[5]);
        Updates.fetchManifest(app);
        assertFalse(cached.exists());
        Files.write(apk.toPath(), new byte[1001]);
        assertThrows(SecurityException.class, () -> Updates.downloadUpdate(app));
        assertFalse(new File(app.getCacheDir(), "download.tmp.apk").exists());
    }

    @Test
    public void installResultsReportTheirStatus() {
        Updates.getPrefs(app).edit().putInt("nextCode", 2).commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        Updates.Result result = new Updates.Result();
        Intent status = new Intent("space.brirenor.UPDATE");
        result.onReceive(app, status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION));
        assertEquals("Откройте обновление для подтверждения", Updates.progressText);
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(37104));
        result.onReceive(app, status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals("Установка отменена", Updates.progressText);
        result.onReceive(app, status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        assertEquals("Android отклонил установку · 1", Updates.progressText);
        idle();
    }
}
