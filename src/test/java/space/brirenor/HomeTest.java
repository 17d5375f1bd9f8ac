/*
 * One test a job, each started from Home as a user starts it and driven by taps on what it shows.
 * Robolectric stands in for Android: where a test sets up packages, permissions or the installer,
 * it plays the device's part. The update server is the stand-in in stubs/ on this machine.
 */
package space.brirenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.UserManager;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {
    /** Serves a newer BrireNor (code 2) and has the device's package manager read it as signed like this app. */
    File serveUpdate() throws Exception {
        // Writes 40000 zero bytes as the served APK, announced as version name "2.0" with version
        // code 2 and these notes; serve also points the app at the server's port through a system
        // property.
        File apk = serve(new byte[40000], 2, "Исправления");
        PackageManager manager = app.getPackageManager();
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {new Signature("0a0b0c")});
        // The installed app and the candidate share one SigningInfo, so the archive reads as
        // signed with the same signature as this app.
        shadowOf(manager).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
        PackageInfo candidate = new PackageInfo();
        candidate.packageName = app.getPackageName();
        candidate.versionCode = 2;
        candidate.signingInfo = signing;
        // Registered for both the temporary download path and the final update file, so the
        // package manager reports name, code 2 and signing for whichever of the two paths it is
        // asked about.
        shadowOf(manager).setPackageArchiveInfo(new File(app.getCacheDir(), "download.tmp.apk").getPath(), candidate);
        shadowOf(manager).setPackageArchiveInfo(Updates.getUpdateFile(app).getPath(), candidate);
        // AppTestBase resets this to false before every test, so only tests that serve an update
        // may install without being sent to Android's setting.
        shadowOf(manager).setCanRequestPackageInstalls(true);
        return apk;
    }

    @Test
    public void startsOnOverviewWithBothMicroGRowsAndTheHeroButton() {
        Home home = start();
        assertEquals(0, home.tab);
        assertTrue(shows(home, "microG Services") && shows(home, "microG Companion"));
        // With no packages set up in the package manager, both services report state 1.
        assertEquals(1, home.gmsState.state);
        assertEquals(1, home.vendingState.state);
        // Not a Huawei device: the hero button leads to the compatibility choice.
        tap(home, "Проверить совместимость");
        assertTrue(shows(home, "Встроенные пакеты рассчитаны на Huawei"));
    }

    @Test
    public void tabsSwitchAndBackClosesDialogThenReturnsToOverviewThenFinishes() {
        Home home = start();
        tap(home, "Настройки");
        assertEquals(2, home.tab);
        // The tab bar's animated position has settled on the tab index, because idle advances the
        // main looper by a whole second.
        assertEquals(2f, home.tabBar.position, 0.001f);
        assertEquals(View.VISIBLE, home.pages[2].getVisibility());
        // The page left behind is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, home.pages[0].getVisibility());
        tap(home, "Об установке");
        assertNotNull(home.dialog);
        // The first back closes only the dialog and keeps tab 2; the second returns to the
        // overview without finishing; only a back on the overview with no dialog finishes.
        home.onBackPressed();
        idle();
        assertNull(home.dialog);
        assertEquals(2, home.tab);
        home.onBackPressed();
        idle();
        assertEquals(0, home.tab);
        assertFalse(home.isFinishing());
        // On API 33+ the system's back goes through the window's back dispatcher.
        home.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void bundledMicroGIsCopiedCheckedAndRefusedOnDigestMismatch() throws Exception {
        // On a Huawei device the service rows offer installing the bundled builds instead of the
        // compatibility choice.
        ShadowBuild.setManufacturer("HUAWEI");
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Home home = start();
        tap(home, "Установить microG Services");
        tap(home, "Продолжить");
        // Verification runs off the UI thread and posts its result back, so this polls for up to
        // 500 × 10 ms = 5 s, idling the main looper each time to deliver what was posted.
        for (int i = 0; i < 500 && home.verifying; i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(home.verifying);
        // This is the toast of the digest-mismatch path, not the storage-failure one.
        assertEquals("Контрольная сумма не совпала. Установка отменена.", ShadowToast.getTextOfLatestToast());
        // The copied file is removed from the install cache, and no installer activity follows.
        assertEquals(0, new File(app.getCacheDir(), "install").list().length);
        assertNull(started());
    }

    @Test
    public void tilesAndAppRowsOpenTheAppOrItsDialog() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.google.android.youtube");
        // Registering a launcher activity for YouTube lets the tile's launch intent resolve; Gmail
        // gets none, so its row reports the app missing and offers the site.
        addActivity(launcher, "com.google.android.youtube");
        Home home = start();
        tap(home, "YouTube");
        assertEquals("com.google.android.youtube", started().getComponent().getPackageName());
        // The arrow link on the overview selects the apps tab, index 1.
        tap(home, "Все приложения  →");
        assertEquals(1, home.tab);
        // On the apps tab a row opens the app's dialog instead of launching straight away.
        tap(home, "YouTube");
        assertTrue(shows(home, "Приложение установлено в текущем профиле."));
        tap(home, "Запустить");
        assertEquals("com.google.android.youtube", started().getComponent().getPackageName());
        tap(home, "Gmail");
        assertTrue(shows(home, "Приложение не найдено в этом профиле."));
        tap(home, "Открыть в браузере");
        assertEquals("https://mail.google.com", started().getDataString());
        tap(home, "Google Play");
        tap(home, "Открыть каталог");
        assertEquals("https://play.google.com/store", started().getDataString());
    }

    @Test
    public void auroraRowAndInstallFromFile() {
        Home home = start();
        tap(home, "Приложения");
        // With no store app registered, the Aurora row lands on its F-Droid web page.
        tap(home, "Aurora Store");
        assertEquals("https://f-droid.org/packages/com.aurora.store/", started().getDataString());
        tap(home, "Установить из файла");
        // HomeAction kind 2 asks for an openable APK document with request code 82;
        // checkInstallAllowed lets it through outside a work profile.
        var request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(82, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("application/vnd.android.package-archive", request.intent.getType());
        Uri picked = Uri.parse("content://documents/app.apk");
        // Delivering the picked URI to Home as the picker's result leads to a dialog whose button
        // hands that URI and the APK type to the installer.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        tap(home, "Открыть установщик");
        Intent installer = started();
        assertEquals(picked, installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void selfUpdateChecksDownloadsVerifiesAndInstalls() throws Exception {
        serveUpdate();
        Home home = start();
        tap(home, "Настройки");
        tap(home, "Проверить обновления");
        drain();
        // The status shows the served version name and code, "2.0 · 2", and the settings tab badge
        // appears.
        assertTrue(home.updateStatus.getText().toString().startsWith("Доступна 2.0 · 2"));
        assertEquals(View.VISIBLE, home.updateBadge.getVisibility());
        tap(home, "Скачать и установить");
        drain();
        // The whole 40000-byte body reached the update file.
        assertEquals(40000, Updates.getUpdateFile(app).length());
        // The install session was committed with a status receiver for Result.
        Intent result = new Intent(app, Updates.Result.class).setAction("space.brirenor.UPDATE");
        // Robolectric's installer records the session the app committed; its id is also the
        // request code of the status PendingIntent.
        int session = app.getPackageManager().getPackageInstaller().getAllSessions().get(0).getSessionId();
        // FLAG_NO_CREATE returns null unless a matching broadcast for Result with this action and
        // request code already exists, so a non-null value proves the app created it.
        PendingIntent receiver = PendingIntent.getBroadcast(app, session, result,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(receiver);
        // A success status sent to Result deletes the downloaded file and clears the shared
        // progress text.
        receiver.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        idle();
        assertFalse(Updates.getUpdateFile(app).exists());
        assertEquals("", Updates.progressText);
    }

    @Test
    public void downloadWhoseDigestDoesNotMatchIsRefused() throws Exception {
        File apk = serveUpdate();
        Home home = start();
        tap(home, "Настройки");
        tap(home, "Проверить обновления");
        drain();
        // Same length as the served file but one byte differs, written after the check and before
        // the download.
        byte[] changed = new byte[40000];
        changed[7] = 1;
        Files.write(apk.toPath(), changed);
        tap(home, "Скачать и установить");
        drain();
        // A failed check both reports in the status line and deletes the downloaded file.
        assertTrue(home.updateStatus.getText().toString().contains("Проверка обновления не пройдена"));
        assertFalse(Updates.getUpdateFile(app).exists());
    }

    @Test
    public void backgroundJobFollowsAutoCheckAndFoundUpdateNotifies() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        Home home = start();
        // Starting Home schedules a persisted periodic job with id 37104 every 21600000 ms, which
        // is six hours.
        JobInfo job = scheduler.getPendingJob(37104);
        assertEquals(21600000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        tap(home, "Настройки");
        // The switch cancels the job when turned off and schedules it again when turned back on.
        tap(home, "Автопроверка");
        assertNull(scheduler.getPendingJob(37104));
        tap(home, "Автопроверка");
        assertNotNull(scheduler.getPendingJob(37104));

        serveUpdate();
        // Granting the notification permission lets the job post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Updates job6h = Robolectric.buildService(Updates.class).create().get();
        // Parameters carrying only the job id; true means the job goes on in the background and
        // finishes later, which drain then waits for.
        assertTrue(job6h.onStartJob(new android.app.job.JobParameters(null, null, 37104, null, null, null, 0,
                false, false, false, null, null, null)));
        drain();
        assertTrue(shadowOf(job6h).getIsJobFinished());
        // The notification is posted under the same id 37104 as the job.
        var notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(37104);
        assertEquals("BrireNor · 2.0 · 2", shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("space.brirenor.SHOW", open.getAction());
        // Opening Home with the notification's SHOW intent goes straight to the update dialog with
        // the download button.
        Home opened = Robolectric.buildActivity(Home.class, open).setup().get();
        idle();
        assertTrue(shows(opened, "BrireNor 2.0 · 2"));
        assertTrue(shows(opened, "Скачать и установить"));
    }

    @Test
    public void settingsSwitchesPersistAndTakeEffect() {
        Home home = start();
        tap(home, "Настройки");
        // Tapping a row's label flips its switch through SwitchToggleAction, and the switch's own
        // listener stores the preference.
        tap(home, "Анимации");
        // Defaults shown by this test: motion and autoDownload start true, autoInstall starts
        // false.
        assertFalse(home.prefs.getBoolean("motion", true));
        assertFalse(home.useAnimations());
        tap(home, "Автозагрузка");
        assertFalse(home.prefs.getBoolean("autoDownload", true));
        tap(home, "Автоустановка");
        assertTrue(home.prefs.getBoolean("autoInstall", false));
        // Installs from this app are not allowed yet, so Android's setting is offered.
        tap(home, "Открыть настройки");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().getAction());
    }

    @Test
    public void notificationPermissionServicesAndAppSettingsRows() {
        Home home = start();
        tap(home, "Настройки");
        tap(home, "Уведомления о версиях");
        // HomeAction kind 21 asks for the permission with request code 83.
        var request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        tap(home, "Аккаунты");
        // Robolectric does not check for a matching activity in this test, unlike the last one, so
        // tryStart succeeds and Android's own screens are recorded rather than the services'
        // details page.
        assertEquals(Settings.ACTION_SYNC_SETTINGS, started().getAction());
        tap(home, "Push-уведомления");
        Intent push = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, push.getAction());
        // The package extra is MicroGStatus.packageNames[0], which this assertion shows is the
        // Google services package.
        assertEquals("com.google.android.gms", push.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        tap(home, "Работа в фоне");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started().getAction());
        // The services are missing, so self-check leads to installing them first.
        tap(home, "Самопроверка");
        assertTrue(shows(home, "Открытая реализация части сервисов Google."));
        tap(home, "Закрыть");
        // A companion that is not the next step warns and offers Android's app settings.
        tap(home, "Обзор");
        tap(home, "microG Companion");
        assertTrue(shows(home, "Сначала установите microG Services."));
        tap(home, "Настройки приложений");
        // The same screen that HomeAction's default kind opens.
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, started().getAction());
    }

    @Test
    public void workProfileIsProvisionedAndItsOwnerTogglesTheInstallRestriction() {
        Home home = start();
        tap(home, "Настройки");
        tap(home, "Рабочий профиль");
        // No other profile is reachable through CrossProfileApps here, so kind 4 asks Android to
        // provision a work profile owned by Profile, with request code 81.
        var request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(81, request.requestCode);
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, request.intent.getAction());
        assertEquals(new ComponentName(app, Profile.class), request.intent.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
        Profile.Setup setup = Robolectric.buildActivity(Profile.Setup.class,
                new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // Profile.Setup answers the provisioning-mode query at once with a managed profile.
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE, shadowOf(setup).getResultIntent()
                .getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));

        // A second Home now runs as profile owner inside a managed profile, which unlocks the
        // install-restriction row.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setProfileOwner(new ComponentName(app, Profile.class));
        shadowOf(app.getSystemService(UserManager.class)).setManagedProfile(true);
        Home owner = start();
        tap(owner, "Настройки");
        assertTrue(shows(owner, "Выбор источников разрешён"));
        // Not yet blocked, so kind 11 sets the restriction and passes command 1, which reports the
        // toast; the second tap lifts it with command 2, which opens this app's install
        // permission.
        tap(owner, "Установка APK");
        assertTrue(owner.isUnknownSourcesBlocked());
        assertTrue(shows(owner, "Выбор источников запрещён"));
        assertEquals("Запрет восстановлен", ShadowToast.getTextOfLatestToast());
        tap(owner, "Установка APK");
        assertFalse(owner.isUnknownSourcesBlocked());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().getAction());
    }

    @Test
    public void compatibilityChoicesSwitchBetweenSitesAndApps() {
        addBrowser();
        Home home = start();
        tap(home, "Совместимость");
        // Kind 23, applyWebPrefs(true, false), turns web mode on; the browser added above lets
        // sites open.
        tap(home, "Только сайты");
        assertTrue(home.isWebMode());
        assertEquals("Быстрый доступ откроет сайты", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(home, "●  В браузере"));
        tap(home, "Совместимость");
        // "Сначала приложения" is one of the kinds calling applyWebPrefs(false, false), which
        // turns web mode off.
        tap(home, "Сначала приложения");
        assertFalse(home.isWebMode());
        assertEquals("Быстрый доступ откроет приложения", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void releasesLinkWithoutBrowserOffersCopyAndAboutDialogCloses() {
        // With activity checks on, starting an intent nothing resolves fails, so the releases link
        // finds no browser and offers copying the link instead.
        shadowOf(app).checkActivities(true);
        Home home = start();
        tap(home, "Настройки");
        tap(home, "Обновления microG");
        assertTrue(shows(home, "Нет браузера"));
        tap(home, "Скопировать ссылку");
        assertEquals("https://github.com/microg/GmsCore/releases",
                app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        tap(home, "Об установке");
        assertTrue(shows(home, "Каждый файл сверяется по SHA-256"));
        // Kind 14 hides the dialog, leaving Home.dialog null.
        tap(home, "Закрыть");
        assertNull(home.dialog);
    }
}
