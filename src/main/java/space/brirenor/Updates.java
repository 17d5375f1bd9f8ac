/*
 * Checks for, downloads, verifies and installs updates to this app. startCheck is the single gate:
 * it marks a check as running and hands UpdateTask to a one-thread executor. fetchManifest records
 * the announced version, size, SHA-256 and notes in the "ui" preferences. downloadUpdate streams
 * the APK into the cache, and verifyApk checks it against those preferences and the installed
 * package before installUpdate commits a PackageInstaller session, whose outcome arrives in
 * Result. The volatile checkInProgress, progress and progressText fields are shared across
 * threads; setProgress posts HomeRefreshTask so refreshUi redraws Home from them.
 */
package space.brirenor;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;

import app.ui.HomeActionRunnable;
import app.ui.HomeCommandRunnable;
import app.ui.HomeRefreshTask;
import app.ui.MicroGStatus;
import app.ui.UiUtils;
import app.ui.UpdateTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class Updates extends JobService {
  /**
   * One worker thread runs update tasks one at a time, so downloads and installs never overlap.
   */
  public static final ExecutorService executor = Executors.newSingleThreadExecutor();
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Held weakly so a finished Home activity can still be collected; readers must expect null.
   */
  public static WeakReference<Home> homeRef = new WeakReference<>(null);
  public static volatile boolean checkInProgress;
  /**
   * A value of -1 means no determinate percentage, which hides the progress bar.
   */
  public static volatile int progress = -1;
  public static volatile String progressText = "";

  /**
   * Home calls this on every resume: it becomes the Home that results report to, and the
   * background check is scheduled or cancelled to match "autoCheck".
   */
  public static void registerHome(Home home) {
    homeRef = new WeakReference<>(home);
    scheduleChecks(home);
  }
  public static SharedPreferences getPrefs(Context context) {
    return context.getSharedPreferences("ui", Context.MODE_PRIVATE);
  }
  /**
   * The app's own package must always resolve, so a lookup failure is rethrown unchecked.
   */
  public static int getInstalledVersionCode(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
  /**
   * nextCode defaults to 0, so before the first successful check no update is reported.
   */
  public static boolean hasNewerVersion(Context context) {
    return getPrefs(context).getInt("nextCode", 0) > getInstalledVersionCode(context);
  }
  public static boolean isDownloaded(Context context) {
    // A partial or stale file fails the length test against the announced size, so it does not
    // count as downloaded.
    return hasNewerVersion(context) && getUpdateFile(context).isFile() &&
        getUpdateFile(context).length() == getPrefs(context).getLong("nextSize", 0L);
  }
  public static String getVersionLabel(Context context) {
    return getPrefs(context).getString("nextName", "BrireNor") + " · " +
        getPrefs(context).getInt("nextCode", 0);
  }

  public static void scheduleChecks(Context context) {
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    if (scheduler == null) return;
    if (!getPrefs(context).getBoolean("autoCheck", true)) {
      scheduler.cancel(37104);
      return;
    }
    boolean scheduled = false;
    // An existing job with this id is left alone, because scheduling it again would restart its
    // period.
    for (JobInfo job : scheduler.getAllPendingJobs())
      if (job.getId() == 37104) {
        scheduled = true;
        break;
      }
    if (scheduled) return;
    try {
      // 21,600,000 ms is six hours, and the job persists across reboots. Scheduling failures are
      // ignored; the next call tries again.
      scheduler.schedule(new JobInfo.Builder(37104, new ComponentName(context, Updates.class))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(21600000L).setPersisted(true).build());
    } catch (RuntimeException exc) {
    }
  }

  @Override public final boolean onStartJob(JobParameters params) {
    // Returning true keeps the job running until the completion runnable ends it. The result is
    // false when auto-check is off or a check is already running, so the job ends at once.
    return getPrefs(this).getBoolean("autoCheck", true) &&
        startCheck(this, false, false, new HomeActionRunnable(this, params, 5));
  }
  /**
   * Returning false means an interrupted run is not retried; the periodic schedule still applies.
   */
  @Override public final boolean onStopJob(JobParameters params) { return false; }

  public static void refreshUi(Home home) {
    if (!home.resumed) return;
    if (home.updateStatus != null) {
      SharedPreferences prefs = getPrefs(home);
      String installed = "BrireNor";
      try {
        installed = home.getPackageManager().getPackageInfo(home.getPackageName(), 0).versionName;
      } catch (Exception e) {
        // keep the product name when the package lookup fails
      }
      String status = "Установлена " + installed + " · " + getInstalledVersionCode(home);
      if (isDownloaded(home)) status = "Загружена " + getVersionLabel(home);
      else if (hasNewerVersion(home)) status = "Доступна " + getVersionLabel(home);
      // A running check shows only its progress text. Otherwise any leftover message, such as an
      // install error, is appended. The last-check time appears only when no update is pending.
      if (checkInProgress) status = progressText;
      else if (!progressText.isEmpty()) status += "\n" + progressText;
      else if (!hasNewerVersion(home) && prefs.getLong("checked", 0) > 0)
        status += "\nПроверено " + DateFormat.format("dd.MM · HH:mm", prefs.getLong("checked", 0));
      home.updateStatus.setText(status);
      home.checkButton.setText(checkInProgress ? "Подождите…" :
          hasNewerVersion(home) ? "Посмотреть обновление" : "Проверить обновления");
      home.checkButton.setEnabled(!checkInProgress);
      // The bar is visible only while a check runs with a known percentage; indeterminate phases
      // use -1.
      home.updateProgress.setVisibility(checkInProgress && progress >= 0 ? View.VISIBLE : View.GONE);
      if (progress >= 0) home.updateProgress.setProgress(progress);
    }
    if (home.updateBadge != null)
      home.updateBadge.setVisibility(hasNewerVersion(home) ? View.VISIBLE : View.GONE);
  }
  public static void setProgress(String text, int value) {
    progressText = text;
    progress = value;
    mainHandler.post(new HomeRefreshTask());
  }
  /**
   * The synchronized method and the flag together let only one check run. Later callers get false
   * until the task clears checkInProgress.
   */
  public static synchronized boolean startCheck(Context context, boolean foreground, boolean download,
      HomeActionRunnable completion) {
    if (checkInProgress) return false;
    checkInProgress = true;
    // Only the application context goes to the background task, so no activity is kept alive by
    // it.
    Context app = context.getApplicationContext();
    SharedPreferences prefs = getPrefs(app);
    setProgress(download ? "Готовим обновление…" : "Проверяем версию…", -1);
    executor.execute(new UpdateTask(download, app, prefs, foreground, completion));
    return true;
  }
  public static void showUpdateDialog(Home home) {
    // With no known update, the button starts a foreground check instead of opening the dialog.
    if (!hasNewerVersion(home)) { startCheck(home, true, false, null); return; }
    SharedPreferences prefs = getPrefs(home);
    // The size is shown in decimal megabytes and rounded; for example, 15,600,000 bytes gives
    // 15.6, shown as 16 МБ.
    home.showDialog("BrireNor " + getVersionLabel(home), prefs.getString("notes", "") + "\n\n" +
        (isDownloaded(home) ? "Файл загружен" : "Загрузка · " + Math.round(prefs.getLong("nextSize", 0) / 1000000f) +
        " МБ") + "\nПеред установкой проверим файл и подпись.",
        new String[]{isDownloaded(home) ? "Установить" : "Скачать и установить", "Проверить заново"},
        new HomeCommandRunnable(home, 5), new HomeCommandRunnable(home, 6));
  }

    public static void verifyApk(Context context, File apk) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        SharedPreferences prefs = getPrefs(context);
        // The cheap size comparison runs before hashing. A missing update or wrong length fails at
        // once.
        if (!hasNewerVersion(context) || apk.length() != prefs.getLong("nextSize", 0L)) throw new SecurityException();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(apk)) {
            byte[] buffer = new byte[131072];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        // The stored hash is lowercase hex, since fetchManifest only accepts the pattern
        // [a-f0-9]{64}.
        if (!MicroGStatus.toHex(digest.digest()).equals(prefs.getString("nextHash", "")))
            throw new SecurityException();
        PackageManager manager = context.getPackageManager();
        // From API 28, signing certificates come from signingInfo; older releases use the
        // signatures field.
        int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = manager.getPackageArchiveInfo(apk.getPath(), flags);
        PackageInfo current = manager.getPackageInfo(context.getPackageName(), flags);
        // The archive must parse, must have the installed package name, must carry exactly the
        // announced versionCode, and must be newer than the installed code.
        if (candidate == null || !current.packageName.equals(candidate.packageName) ||
                candidate.versionCode != prefs.getInt("nextCode", 0) || candidate.versionCode <= current.versionCode)
            throw new SecurityException();
        Signature[] candidateSignatures = Build.VERSION.SDK_INT >= 28 ?
                candidate.signingInfo.getApkContentsSigners() : candidate.signatures;
        Signature[] currentSignatures = Build.VERSION.SDK_INT >= 28 ?
                current.signingInfo.getApkContentsSigners() : current.signatures;
        // Exactly one signer is required on each side, so multi-signer APKs are rejected even if
        // one signer matches.
        if (candidateSignatures.length != 1 || currentSignatures.length != 1 ||
                !candidateSignatures[0].equals(currentSignatures[0])) throw new SecurityException();
    }

    public static File getUpdateFile(Context context) {
        return new File(context.getCacheDir(), "brirenor-update.apk");
    }
    public static void downloadUpdate(Context context) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        SharedPreferences prefs = getPrefs(context);
        long size = prefs.getLong("nextSize", 0L);
        // The free space needed is twice the announced size plus 16 MiB. For example, 50,000,000
        // bytes requires 116,777,216 bytes free.
        if (context.getCacheDir().getUsableSpace() < 2L * size + 16L * 1_048_576L) throw new IOException("space");
        File temp = new File(context.getCacheDir(), "download.tmp.apk");
        HttpURLConnection connection = openUpdateConnection("/apk/" + prefs.getString("nextHash", "") + ".apk");
        long done = 0;
        try {
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[131072];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    done += read;
                    // The stream is stopped once the server sends more bytes than the manifest
                    // announced.
                    if (done > size) throw new SecurityException();
                    output.write(buffer, 0, read);
                    int percent = (int) (done * 100 / size);
                    // Progress is posted only when the whole percentage changes, which keeps
                    // main-thread refreshes to about a hundred.
                    if (progress != percent) setProgress("Загрузка · " + percent + " %", percent);
                }
            }
            setProgress("Проверяем подпись…", 100);
            // Verification runs on the temporary file, so only a checked APK takes the final name.
            // After a successful rename, the delete in finally finds nothing to remove.
            verifyApk(context, temp);
            if (!temp.renameTo(getUpdateFile(context))) throw new IOException();
        } finally {
            connection.disconnect();
            temp.delete();
        }
    }
    public static void installUpdate(Context context, boolean automatic) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        File apk = getUpdateFile(context);
        // The cached file is verified again at install time, because it may have stayed in the
        // cache since it was downloaded.
        verifyApk(context, apk);
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        // setRequireUserAction exists only from API 31.
        if (Build.VERSION.SDK_INT >= 31)
            params.setRequireUserAction(automatic ? PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED : PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        int id = installer.createSession(params);
        // Any failure before commit abandons the session in finally, so no half-written session is
        // left behind.
        boolean committed = false;
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream input = new FileInputStream(apk);
                 OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[131072];
                for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                session.fsync(output);
            }
            Intent intent = new Intent(context, Result.class).setAction("space.brirenor.UPDATE");
            // Using the session id as request code gives each session its own PendingIntent.
            // FLAG_MUTABLE lets the installer add its status extras.
            PendingIntent pending = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT |
                    (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
            session.commit(pending.getIntentSender());
            committed = true;
        } finally {
            if (!committed) installer.abandonSession(id);
        }
    }
    public static final class Result extends BroadcastReceiver {
        @Override public final void onReceive(Context context, Intent intent) {
            if (!"space.brirenor.UPDATE".equals(intent.getAction())) return;
            // The default of -2 matches no handled status, so a missing status falls into the
            // rejection message.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -2);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                Home home = homeRef.get();
                // The confirmation screen opens directly only while Home is resumed and can start
                // it. Otherwise the user is prompted through a notification.
                if (home != null && home.resumed && confirm != null && home.tryStart(confirm)) return;
                setProgress("Откройте обновление для подтверждения", -1);
                showNotification(context);
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                // After a successful install the cached APK is deleted, and the status text is
                // cleared.
                getUpdateFile(context).delete();
                setProgress("", -1);
            } else setProgress(status == PackageInstaller.STATUS_FAILURE_ABORTED ?
                    "Установка отменена" : "Android отклонил установку · " + status, -1);
        }
    }

    public static HttpURLConnection openUpdateConnection(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("brirenor.updates", "https://updates.example") + path).openConnection();
        // The system property brirenor.updates may point at another host, such as the stand-in server.
        // Redirects are not followed, so any redirect yields a non-200 code and an IOException.
        // The identity encoding keeps the bytes read equal to the file size.
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException();
        }
        return connection;
    }
    public static void fetchManifest(Context context) throws IOException, JSONException {
        HttpURLConnection connection = openUpdateConnection("/latest.json");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = connection.getInputStream()) {
            byte[] buffer = new byte[2048];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // The manifest is capped at 16,384 bytes; a larger body is rejected before
                // parsing.
                if (output.size() + read > 16384) throw new IOException();
                output.write(buffer, 0, read);
            }
        } finally {
            connection.disconnect();
        }
        JSONObject manifest = new JSONObject(output.toString("UTF-8"));
        int code = manifest.getInt("versionCode");
        long size = manifest.getLong("size");
        String hash = manifest.getString("sha256");
        String name = manifest.getString("versionName");
        String notes = manifest.getString("notes");
        // Every field is range-checked before anything is stored. Size is limited to 200,000,000
        // bytes, name to 64 characters and notes to 800.
        if (code < 1 || size < 1 || size > 200_000_000L || !hash.matches("[a-f0-9]{64}") ||
                name.length() > 64 || notes.length() > 800) throw new SecurityException();
        SharedPreferences prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE);
        // A cached APK is removed when the announced hash changes, or when the announced version
        // is no longer newer than the installed one.
        if (!hash.equals(prefs.getString("nextHash", "")) || code <= getInstalledVersionCode(context))
            getUpdateFile(context).delete();
        // commit writes synchronously, so any code after this call reads the new values.
        prefs.edit().putString("nextHash", hash).putString("nextName", name).putString("notes", notes)
                .putLong("nextSize", size).putInt("nextCode", code)
                .putLong("checked", System.currentTimeMillis()).commit();
    }

    public static void showNotification(Context context) {
        try {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // On API 33 and later, the method returns silently without the notification permission.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) return;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(UiUtils.createUpdatesChannel());
        }
        Intent open = new Intent(context, Home.class).setAction("space.brirenor.SHOW")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        @SuppressWarnings("deprecation") Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ?
                UiUtils.createNotificationBuilder(context) : new Notification.Builder(context);
        // This id is also the job id; reusing it replaces any earlier update notification instead
        // of stacking them.
        manager.notify(37104, builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("BrireNor · " + getVersionLabel(context))
                .setContentText(isDownloaded(context) ? "Обновление готово к установке" : "Доступна новая версия")
                .setAutoCancel(true).setContentIntent(PendingIntent.getActivity(context, 37104, open,
                PendingIntent.FLAG_IMMUTABLE))
                .build());
        } catch (RuntimeException ignored) {
        }
    }
}
