/*
 * The Runnable behind Home's rows, buttons and dialog choices that carry no index; kind picks the
 * action, and each goes through Home's own methods, Updates or the existing launchers and
 * runnables. Kinds 2 and 4 start activities for the results that Home.onActivityResult handles
 * (82 for a picked APK, 81 for work-profile provisioning).
 */
package app.ui;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.CrossProfileApps;
import android.os.Build;
import android.provider.Settings;

import space.brirenor.Home;
import space.brirenor.Profile;
import space.brirenor.Updates;

public final class HomeAction implements Runnable {
    public final int kind;
    public final Home home;

    public HomeAction(Home home, int kind) {
        this.kind = kind;
        this.home = home;
    }

    @Override
    public final void run() {
        switch (kind) {
            // The notification's SHOW intent, the "new" badge and "Проверить обновления": the
            // update dialog, or a check in the foreground while no update is known.
            case 0:
            case 3:
            case 20:
                Updates.showUpdateDialog(home);
                break;

            case 1:
                home.openAuroraOrFdroid();
                break;

            case 2:
                // Inside a restricted work profile the dialog of checkInstallAllowed runs this
                // action again once the restriction is lifted.
                if (!home.checkInstallAllowed(this)) break;
                try {
                    home.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("application/vnd.android.package-archive"), 82);
                } catch (ActivityNotFoundException e) {
                    home.toast("Не удалось открыть проводник");
                }
                break;

            case 4:
                // Another profile of this user opens Home there; without one Android is asked to
                // create a work profile owned by Profile.
                CrossProfileApps apps = Build.VERSION.SDK_INT >= 28
                        ? home.getSystemService(CrossProfileApps.class) : null;
                if (apps != null && !apps.getTargetUserProfiles().isEmpty()) {
                    new ProfileLauncher(home, apps, apps.getTargetUserProfiles().get(0)).run();
                    break;
                }
                try {
                    home.startActivityForResult(new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)
                            .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                                    new ComponentName(home, Profile.class)), 81);
                } catch (ActivityNotFoundException e) {
                    home.toast("Android не поддерживает рабочий профиль");
                }
                break;

            case 5:
                home.showCompatInfo();
                break;

            case 6:
                home.selectTab(1);
                break;

            case 7:
                home.openGmsSettings();
                break;

            // Accounts, the services' notifications and battery limits each open Android's own
            // screen, or the services' details page where that screen is missing.
            case 8:
            case 9:
            case 10:
                Intent screen = new Intent(kind == 8 ? Settings.ACTION_SYNC_SETTINGS
                        : kind == 9 ? Settings.ACTION_APP_NOTIFICATION_SETTINGS
                        : Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, MicroGStatus.packageNames[0]);
                if (!home.tryStart(screen)) home.openAppSettings(MicroGStatus.packageNames[0]);
                break;

            case 11:
                // Lifting the ban leads on to this app's own install permission; setting it again
                // reports that it is back.
                boolean blocked = home.isUnknownSourcesBlocked();
                home.setUnknownSourcesRestriction(!blocked, new HomeCommandRunnable(home, blocked ? 2 : 1));
                break;

            case 12:
                new HomeCommandRunnable(home, 0).run();
                break;

            case 13:
                home.showDialog("Об установке", "BrireNor · " + Updates.getInstalledVersionCode(home)
                                + "\n\nПроверяет пакеты microG и устанавливает сборки для Huawei из комплекта. "
                                + "Каждый файл сверяется по SHA-256 перед установкой.\n\n"
                                + MicroGStatus.packageLabels[0] + " · " + MicroGStatus.versionCodes[0] + "\n"
                                + MicroGStatus.packageLabels[1] + " · " + MicroGStatus.versionCodes[1],
                        new String[] {"Источник и версии"}, new HomeCommandRunnable(home, 0));
                break;

            case 14:
                home.hideDialog();
                break;

            case 21:
                home.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 83);
                break;

            // The compatibility choices: automatic, sites only, apps first, and apps when no
            // browser is found.
            case 22:
                home.applyWebPrefs(false, true);
                break;

            case 23:
                home.applyWebPrefs(true, false);
                break;

            case 24:
            case 25:
                home.applyWebPrefs(false, false);
                break;

            default:
                if (!home.tryStart(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)))
                    home.toast("Откройте настройки приложения вручную");
                break;
        }
    }
}
