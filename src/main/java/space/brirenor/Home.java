/*
 * Builds and drives the launcher's main screen: a tab bar with three scrolling pages showing the
 * Google companion packages' status, a fixed table of twelve apps, and settings. onCreate only
 * lays out the empty shell, and onResume decides whether to rebuild the current page through
 * renderPage. renderPage fills a per-tab cache of content boxes from the MicroGStatus snapshots
 * (gmsState, vendingState) and the shared "ui" preferences. The install flow runs from
 * verifyAndInstall through permission and policy checks, parking the requested index in
 * pendingInstall until onResume retries it. Every popup goes through showDialog, which overlays
 * one sheet on the root and maps its buttons to Runnable actions by position.
 */
package space.brirenor;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import actions.DialogChoiceListener;
import actions.SwitchToggleAction;

import app.ui.BackCallback;
import app.ui.BackCompat;
import app.ui.BackgroundView;
import app.ui.HomeAction;
import app.ui.HomeActionRunnable;
import app.ui.HomeClickListener;
import app.ui.HomeCommandRunnable;
import app.ui.IndexedAction;
import app.ui.IndicatorAnimListener;
import app.ui.InsetsListener;
import app.ui.Interpolators;
import app.ui.IntentLauncher;
import app.ui.MicroGStatus;
import app.ui.PrefSwitchListener;
import app.ui.PressScaleListener;
import app.ui.StatusAction;
import app.ui.StoreLauncher;
import app.ui.TabBar;
import app.ui.TabIconView;
import app.ui.UiUtils;
import app.ui.WindowHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;

public final class Home extends Activity {
	public static final int TAB_OVERVIEW = 0;
	/**
	 * One row per app, read by column: [0] label, [1] package name used to resolve launch intents
	 * and icons, [2] site address carried with the row to StoreLauncher, [3] six-digit hex colour,
	 * [4] glyph drawn when no icon is available. Row 11 is the store entry, which launchIntentFor
	 * and showAppDialog treat specially.
	 */
	public final String[][] apps = {
		{"YouTube","com.google.android.youtube","https://m.youtube.com","ff4145","▶"},
		{"Gmail","com.google.android.gm","https://mail.google.com","fd8274","M"},
		{"Карты","com.google.android.apps.maps","https://maps.google.com","5edcb6","⌖"},
		{"Диск","com.google.android.apps.docs","https://drive.google.com","fdd462","△"},
		{"Фото","com.google.android.apps.photos","https://photos.google.com","bb9aff","✦"},
		{"Календарь","com.google.android.calendar","https://calendar.google.com","84b6ff","31"},
		{"Meet","com.google.android.apps.tachyon","https://meet.google.com","71e3d1","▹"},
		{"Переводчик","com.google.android.apps.translate","https://translate.google.com","9dbeff","文"},
		{"Документы","com.google.android.apps.docs.editors.docs","https://docs.google.com","83c7ff","≡"},
		{"Keep","com.google.android.keep","https://keep.google.com","ffc450","✧"},
		{"Музыка","com.google.android.apps.youtube.music","https://music.youtube.com","ff7575","♫"},
		{"Google Play","com.android.vending","https://play.google.com/store","71deb9","▷"}
	};

	public FrameLayout root, dialog;
	public LinearLayout content;
	public ScrollView page;
	public TabBar tabBar;
	public MicroGStatus gmsState, vendingState;
	public TextView verifyStatus;
	public TextView updateBadge;
	public TextView updateStatus;
	public TextView checkButton;
	public ProgressBar updateProgress;
	public ObjectAnimator alphaAnimator;
	public SharedPreferences prefs;
	/**
	 * tab indexes pages, pageCache and the tab bar's three tabs, so it stays in 0..2;
	 * pendingInstall is -1 when nothing waits and otherwise holds a service index (0 or 1) to
	 * retry after returning from the install-permission screen.
	 */
	public int tab, pendingInstall = -1;
	public boolean verifying, resumed, wide, browserAvailable;
	public Intent pendingIntent;
	/**
	 * Last status signature seen by onResume; starts empty so a change is seen against the first
	 * signature built.
	 */
	public String stateKey = "";
	/**
	 * Built content box per tab; a null slot makes renderPage rebuild that tab, so clearing a slot
	 * is how callers force a redraw.
	 */
	public final LinearLayout[] pageCache = new LinearLayout[3];
	/**
	 * launchIntents and launchResolved form a lazy cache indexed like apps: the flag marks a
	 * looked-up slot, so a null intent can be cached as "not installed".
	 */
	public final Intent[] launchIntents = new Intent[apps.length];
	public final boolean[] launchResolved = new boolean[apps.length];
	/**
	 * One ScrollView per tab, all stacked in the same host; only the current one is made visible.
	 */
	public final ScrollView[] pages = new ScrollView[3];

	/**
	 * Restores the tab and pending install, then builds the window background, tab bar and page
	 * host with no page content; rendering is left to onResume. The placeholder content box
	 * assigned here has no children, which is one of the conditions onResume uses to force the
	 * first render.
	 */
	@Override
	public final void onCreate(Bundle state) {
		super.onCreate(state);
		prefs = getSharedPreferences("ui", MODE_PRIVATE);
		// state is null on a fresh start, so tab keeps 0 (TAB_OVERVIEW) and pendingInstall keeps -1.
		if (state != null) {
			tab = state.getInt("tab");
			pendingInstall = state.getInt("pending", -1);
		}

		// At 600 dp or wider the tab bar becomes a side rail and pages gain an extra 132 dp
		// deduction in renderPage's padding formula.
		wide = getResources().getConfiguration().screenWidthDp >= 600;
		root = new FrameLayout(this);
		root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
			new int[]{-15456962, -15721939, -15853525}));
		getWindow().setStatusBarColor(Color.TRANSPARENT);
		getWindow().setNavigationBarColor(-15721939);
		if (Build.VERSION.SDK_INT >= 30)
			WindowHelper.setupWindow(getWindow());
		root.setOnApplyWindowInsetsListener(new InsetsListener());
		LinearLayout host = newBox(wide);
		root.addView(host, -1, -1);

		tabBar = new TabBar(this, wide);
		FrameLayout pageHost = new FrameLayout(this);
		for (int index = 0; index < pages.length; index++) {
			ScrollView scrollView = new ScrollView(this);
			scrollView.setVerticalScrollBarEnabled(false);
			scrollView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
			// Pages start hidden; renderPage reveals whichever one matches tab.
			scrollView.setVisibility(View.INVISIBLE);
			pageHost.addView(scrollView, -1, -1);
			pages[index] = scrollView;
		}
		page = pages[tab];
		content = newBox(false);

		if (wide) {
			// The rail is 120 dp wide and its height is the smaller of 280 dp and the screen
			// height minus 60 dp, e.g. a 400 dp tall screen gives min(280, 340) = 280.
			LinearLayout.LayoutParams railParams = new LinearLayout.LayoutParams(Interpolators.dp(this, 120),
				Math.min(Interpolators.dp(this, 280),
					Interpolators.dp(this, getResources().getConfiguration().screenHeightDp - 60)));
			railParams.leftMargin = Interpolators.dp(this, 12);
			host.addView(tabBar, railParams);
			host.addView(pageHost, new LinearLayout.LayoutParams(0, -1, 1));
		} else {
			host.addView(pageHost, new LinearLayout.LayoutParams(-1, 0, 1));
			LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(-1, Interpolators.dp(this, 72));
			bottomParams.setMargins(Interpolators.dp(this, 16), Interpolators.dp(this, 6),
				Interpolators.dp(this, 16), Interpolators.dp(this, 10));
			host.addView(tabBar, bottomParams);
		}

		setContentView(root);
		// The posted action runs after layout, when root has a measured width that showDialog
		// needs for its sheet size.
		if ("space.brirenor.SHOW".equals(getIntent().getAction())) root.post(new HomeAction(this, 0));
		// On API 33+ back gestures go through the registered callback as well as onBackPressed.
		if (Build.VERSION.SDK_INT >= 33) BackCompat.registerCallback(getOnBackInvokedDispatcher(), new BackCallback(this));
	}

	/**
	 * Only drops the shared Updates reference when it still points at this instance, so a newer
	 * instance that already registered keeps its link.
	 */
	@Override
	public final void onPause() {
		resumed = false;
		if (Updates.homeRef.get() == this) Updates.homeRef.clear();
		super.onPause();
	}

	/**
	 * Re-registers with Updates, refreshes the package snapshots and decides whether the page must
	 * be rebuilt, then resumes any install or intent that was parked before leaving the app.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		resumed = true;
		Updates.homeRef = new WeakReference<>(this);
		Updates.registerHome(this);
		SharedPreferences uiPrefs = getSharedPreferences("ui", MODE_PRIVATE);
		// A stored update file is removed once no newer version is known and no check is in
		// progress.
		if (!Updates.hasNewerVersion(this) && !Updates.checkInProgress && Updates.getUpdateFile(this).exists()) Updates.getUpdateFile(this).delete();
		// Starts an automatic check only when "autoCheck" is on and the last attempt lies more
		// than 7,200,000 ms (two hours) away in either direction; Math.abs also covers a clock
		// moved backwards.
		if (uiPrefs.getBoolean("autoCheck", true)
			&& Math.abs(System.currentTimeMillis() - uiPrefs.getLong("attempt", 0)) > 7200000L)
			Updates.startCheck(this, false, false, null);
		Updates.refreshUi(this);

		// The probe address only tests whether any browsable handler exists in this profile; it is
		// never opened.
		browserAvailable = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"))
			.addCategory(Intent.CATEGORY_BROWSABLE)
			.resolveActivity(getPackageManager()) != null;
		gmsState = new MicroGStatus(this, 0);
		vendingState = new MicroGStatus(this, 1);
		// Both caches are cleared because packages may have changed while paused; launch intents
		// are looked up again lazily.
		Arrays.fill(launchResolved, false);
		Arrays.fill(pageCache, null);
		// The signature combines both package descriptions with the number of user profiles, so
		// installing a package or adding a profile changes it.
		String nextStateKey = gmsState.describe() + vendingState.describe()
			+ getSystemService(UserManager.class).getUserProfiles().size();
		// Cached bundled APKs in cache/install are deleted once the installed package reports
		// state 2 and is no longer outdated against the bundled version code.
		if (gmsState.state == 2 || vendingState.state == 2) {
			File installDir = new File(getCacheDir(), "install");
			if (gmsState.state == 2 && !gmsState.isOutdated(0))
				new File(installDir, "com.google.android.gms-" + MicroGStatus.versionCodes[0] + "-hw.apk")
					.delete();
			if (vendingState.state == 2 && !vendingState.isOutdated(1))
				new File(installDir, "com.android.vending-" + MicroGStatus.versionCodes[1] + "-hw.apk")
					.delete();
		}
		// The first two tabs always rebuild because their content depends on installed apps; the
		// settings tab rebuilds only when the signature changed, it is still empty, or the
		// managed-profile owner status applies.
		if (tab == 1 || tab == TAB_OVERVIEW || !nextStateKey.equals(stateKey)
			|| content.getChildCount() == 0 || Profile.isManagedProfileOwner(this)) {
			stateKey = nextStateKey;
			renderPage(false);
		}
		// pendingInstall is cleared before retrying so a second failure cannot loop; without the
		// install permission the retry is dropped with a toast.
		if (pendingInstall >= 0) {
			int pending = pendingInstall;
			pendingInstall = -1;
			if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls())
				toast("Установка не разрешена");
			else verifyAndInstall(pending);
		}
		// An intent parked earlier is started once and then forgotten, whatever the result.
		if (pendingIntent != null) {
			Intent intent = pendingIntent;
			pendingIntent = null;
			if (!tryStart(intent)) toast("Не удалось открыть установщик Android");
		}
	}

	/**
	 * Saves just the tab and pending install; everything else is rebuilt on the next onResume.
	 */
	@Override
	public final void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putInt("tab", tab);
		state.putInt("pending", pendingInstall);
	}

	/**
	 * Cancelled or failed results are ignored.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) return;
		if (requestCode == 81) {
			toast("Откройте BrireNor со значком портфеля");
		}
		if (requestCode == 82 && data != null && data.getData() != null
			&& ContentResolver.SCHEME_CONTENT.equals(data.getData().getScheme())) {
			Uri uri = data.getData();
			showDialog("Установить APK",
				"Вы выбрали внешний файл. BrireNor не проверяет его издателя. "
					+ "Продолжайте, только если доверяете источнику.",
				new String[]{"Открыть установщик"}, new HomeActionRunnable(this, uri, 0));
		}
	}

	/**
	 * Back closes an open dialog first, then returns to the overview tab, and finishes only from the
	 * overview tab.
	 */
	@Override
	public final void onBackPressed() {
		if (dialog != null) hideDialog();
		else if (tab != TAB_OVERVIEW) selectTab(TAB_OVERVIEW);
		else finish();
	}

	/**
	 * Embedded installs need API 26 or later plus one of the supported ABIs.
	 */
	public static boolean hasEmbeddedSupport() {
		return Build.VERSION.SDK_INT >= 26 && hasSupportedAbi();
	}

	/**
	 * True when any of the device's ABIs appears in the four-entry list; the device's preferred
	 * order does not matter.
	 */
	public static boolean hasSupportedAbi() {
		for (String abi : Build.SUPPORTED_ABIS)
			if (Arrays.asList("arm64-v8a", "armeabi-v7a", "x86", "x86_64").contains(abi))
				return true;
		return false;
	}

	/**
	 * Matches the manufacturer or the brand, ignoring case.
	 */
	public static boolean isHuawei() {
		return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER)
			|| "HUAWEI".equalsIgnoreCase(Build.BRAND);
	}

	/**
	 * Any blocking state, an unsupported ABI, either package in state 1, or services in state 2
	 * with either signature invalid makes the sites the fallback.
	 */
	public final boolean isWebFallback() {
		return hasBlockingState() || !hasSupportedAbi()
			|| gmsState.state == 1
			|| vendingState.state == 1
			|| (gmsState.state == 2
			&& (!gmsState.signatureValid || !vendingState.signatureValid));
	}

	/**
	 * Web mode always needs a browser; it is then either forced by "web" or chosen automatically
	 * when isWebFallback holds and "autoWeb" is left at its default of true.
	 */
	public final boolean isWebMode() {
		return browserAvailable && (prefs.getBoolean("web", false)
			|| (isWebFallback() && prefs.getBoolean("autoWeb", true)));
	}

	public final boolean isUnknownSourcesBlocked() {
		return getSystemService(UserManager.class)
			.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
	}

	/**
	 * Works only as managed profile owner; otherwise nothing happens and afterSuccess never runs.
	 */
	public final void setUnknownSourcesRestriction(boolean active, Runnable afterSuccess) {
		if (!Profile.isManagedProfileOwner(this)) return;
		DevicePolicyManager policy = getSystemService(DevicePolicyManager.class);
		ComponentName admin = new ComponentName(this, Profile.class);
		try {
			if (active) policy.addUserRestriction(admin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
			else policy.clearUserRestriction(admin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
			renderPage(false);
			// After clearing, a restriction that is still present must come from another policy,
			// so afterSuccess is skipped and the user is told why.
			if (!active && isUnknownSourcesBlocked())
				toast("Установки ограничены другой политикой Android");
			else afterSuccess.run();
		} catch (SecurityException e) {
			toast("Политика устройства не разрешает изменение");
		}
	}

	/**
	 * Returns true when installs may proceed right now; on false the caller must stop, since
	 * either a toast was shown or a dialog now owns the retry.
	 */
	public final boolean checkInstallAllowed(Runnable retry) {
		// Outside a work profile, or when the restriction is absent, nothing blocks the install.
		if (!isWorkProfile() || !isUnknownSourcesBlocked()) return true;
		if (!Profile.isManagedProfileOwner(this)) {
			toast("Установки ограничены администратором профиля");
			return false;
		}
		// As profile owner the user is offered to lift the restriction; the retry Runnable travels
		// with the dialog action.
		showDialog("Установка в профиле",
			"В созданном BrireNor профиле установка APK по умолчанию запрещена. "
				+ "Разрешить выбор источников в этом профиле? Затем Android отдельно "
				+ "запросит разрешение для BrireNor.\n\nВернуть запрет можно в настройках BrireNor. "
				+ "Личный профиль не изменится.",
			new String[]{"Разрешить выбор источников"},
			new HomeActionRunnable(this, retry, 3));
		return false;
	}

	/**
	 * Before API 30 isManagedProfile is unavailable, so being the managed-profile owner stands in
	 * for being in a work profile.
	 */
	public final boolean isWorkProfile() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
			? getSystemService(UserManager.class).isManagedProfile()
			: Profile.isManagedProfileOwner(this);
	}

	/**
	 * Shows the page for the current tab and, when its cache slot is empty, rebuilds its content
	 * box from the current snapshots. top=true means a tab switch: it keeps the cache, scrolls to
	 * the start and may animate; top=false always rebuilds in place without moving or animating.
	 */
	public final void renderPage(boolean top) {
		page.animate().cancel();
		if (alphaAnimator != null) alphaAnimator.cancel();
		// Cancelling both animators first stops a half-finished fade from leaving the old page
		// partly visible.
		if (page != pages[tab]) page.setVisibility(View.INVISIBLE);
		page = pages[tab];
		page.setVisibility(View.VISIBLE);
		if (top) page.scrollTo(0, 0);
		// Clearing the slot when top is false is what turns a plain refresh into a full rebuild.
		if (!top) pageCache[tab] = null;
		boolean initial = pageCache[tab] == null;
		if (pageCache[tab] == null) pageCache[tab] = newBox(false);
		content = pageCache[tab];
		// The builders below add to the content field, so it must already point at the new box
		// before any of them runs.
		if (initial) {
			page.removeAllViews();
			page.addView(content, new FrameLayout.LayoutParams(-1, -2));
			// Horizontal padding centres a column about 640 dp wide with a 19 dp floor: a 1000 dp
			// wide screen gives (1000 - 132 - 640) / 2 = 114, while a 400 dp phone gives -120,
			// raised to 19.
			int widePadding = Math.max(19,
				(getResources().getConfiguration().screenWidthDp - (wide ? 132 : 0) - 640) / 2);
			content.setPadding(Interpolators.dp(this, widePadding), Interpolators.dp(this, 18),
				Interpolators.dp(this, widePadding), Interpolators.dp(this, 20));

			// Tab 0 builds the header, status card, component list and quick tiles; tab 1 the full
			// app list; any other tab the settings.
			if (tab == TAB_OVERVIEW) {
				LinearLayout header = newBox(true);
				BackgroundView mark = new BackgroundView(this, false);
				header.addView(mark, Interpolators.dp(this, 40), Interpolators.dp(this, 40));
				addSpacer(header, 6);
				addWeighted(header, makeText("BrireNor", 25, -854273, true));
				updateBadge = makeText("↓ Новая", 12, -10430977, true);
				setPaddingDp(updateBadge, 8, 10);
				updateBadge.setVisibility(Updates.hasNewerVersion(this) ? View.VISIBLE : View.GONE);
				makeClickable(updateBadge, new HomeAction(this, 3));
				header.addView(updateBadge);
				TextView workBadge = makeText(isWorkProfile() ? "Рабочий" : "Личный", 12, -5719085, true);
				workBadge.setBackground(Interpolators.gradientBackground(this, 14, -14601395, -15062462, -13549479));
				setPaddingDp(workBadge, 12, 7);
				makeClickable(workBadge, new HomeAction(this, 4));
				header.addView(workBadge);
				content.addView(header);
				addSpacer(content, 19);
				FrameLayout heroCard = new FrameLayout(this);
				heroCard.setBackground(Interpolators.gradientBackground(this, 26, -14600111, -15390906, -12953225));
				heroCard.setClipToOutline(true);
				// The mismatch case needs both packages in state 2 with at least one signature
				// invalid.
				boolean signatureMismatch = gmsState.state == 2
					&& vendingState.state == 2
					&& (!gmsState.signatureValid || !vendingState.signatureValid);
				// ready needs both packages verified and no blocking state; hasBlockingState also
				// rejects two verified packages in different states.
				boolean ready = gmsState.isVerified() && vendingState.isVerified() && !hasBlockingState();
				// service is the next package to install or update (0 or 1), or -1 when none
				// applies.
				int service = pendingServiceIndex();
				boolean updateAvailable = service >= 0 && (service == 0 ? gmsState : vendingState)
					.isOutdated(service);
				// Title and status follow one priority order: signature mismatch, blocking state,
				// available update, ready, then the pending step. E.g. with nothing blocking,
				// service 1 and no update, the title is the "one more step" text.
				String title = signatureMismatch ? "Проверка microG" : hasBlockingState()
					? "Проверьте пакеты" : updateAvailable ? "Есть обновление" : ready
					? (gmsState.state != 3 ? "microG установлен" : "Сервисы Google")
					: service == 0 ? "Настройка microG"
					: service == 1 ? "Ещё один шаг" : "Проверьте Google";
				String status = signatureMismatch
					? "Подписи Google не видны. Откройте самопроверку."
					: hasBlockingState()
					? "Один из пакетов отключён или несовместим."
					: updateAvailable ? "В комплекте есть более новая версия."
					: ready
					? (gmsState.state == 3
					? "Оба пакета Google найдены." : "Проверьте доступы и вход в аккаунт.")
					: service == 0 ? "Подключите сервисы для приложений Google."
					: service == 1 ? "Установите Companion для совместимости."
					: "Не хватает одного из пакетов Google.";
				// The card offers the browser unless an embedded install step is pending on a Huawei device
				boolean webMode = isWebMode()
					&& (service < 0 || !isHuawei() || prefs.getBoolean("web", false));
				// The heading stays generic unless the last branch below applies, where it takes
				// the computed title.
				String heading = "Приложения";
				// Web mode replaces the status text; without embedded support and not ready, the
				// status says only installed apps work; a pending step on another manufacturer
				// asks the user to choose a launch method.
				if (webMode) {
					status = signatureMismatch ? "Подписи не видны. Сайты доступны без microG."
						: "Открывайте сервисы Google через браузер.";
					heading = "Веб-версии";
				} else if (!hasEmbeddedSupport() && !ready) {
					status = "Доступны установленные приложения. Для сайтов нужен браузер.";
				} else if (service >= 0 && !isHuawei()) {
					status = "Для этого устройства выберите способ запуска.";
				} else {
					heading = title;
				}

				BackgroundView halftone = new BackgroundView(this, true);
				// Screens narrower than 370 dp use a 126 dp backdrop instead of 158 dp.
				int iconSize = getResources().getConfiguration().screenWidthDp < 370 ? 126 : 158;
				FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(Interpolators.dp(this, iconSize),
					Interpolators.dp(this, iconSize), Gravity.TOP | Gravity.RIGHT);
				iconParams.rightMargin = Interpolators.dp(this, -6);
				iconParams.topMargin = Interpolators.dp(this, 1);
				heroCard.addView(halftone, iconParams);
				LinearLayout copy = newBox(false);
				setPaddingDp(copy, 19, 19);
				LinearLayout copyMain = newBox(false);
				// The right padding keeps the text clear of the backdrop: 158 - 27 = 131 dp, or 99
				// dp on narrow screens.
				copyMain.setPadding(0, 0, Interpolators.dp(this, iconSize - 27), 0);
				// The chip uses the accent colour unless a blocking state or signature mismatch is
				// present, and shows a "step N of 2" label only on isHuawei() devices with
				// embedded support and a pending step.
				TextView chip = makeText(webMode ? "●  В браузере" : signatureMismatch ? "●  Ограничения"
					: hasBlockingState() ? "●  Требует внимания" : ready ? "●  Пакеты найдены"
					: isHuawei() && hasEmbeddedSupport()
					? (service >= 0 ? "Шаг " + (service + 1) + " из 2" : "●  Нужна проверка")
					: "●  Локальный режим", 13,
					!hasBlockingState() && !signatureMismatch ? -10430977 : -19632, true);
				copyMain.addView(chip);
				addSpacer(copyMain, 7);
				copyMain.addView(makeText(heading, 21, -854273, true));
				addSpacer(copyMain, 7);
				copyMain.addView(makeText(status, 14, -5719085, false));
				copyMain.setMinimumHeight(Interpolators.dp(this, 113));
				copy.addView(copyMain, -1, -2);
				addSpacer(copy, 15);
				// The button label repeats the same priority: verifying first, then install or
				// update of the pending package, microG settings when services are in state 2, a
				// component check, and finally the service chooser in web mode or without install
				// support.
				String label = verifying ? "Проверяем файл…"
					: !webMode && (hasEmbeddedSupport() || ready)
					? (service >= 0 && !isHuawei() ? "Проверить совместимость"
					: service >= 0 ? (updateAvailable ? "Обновить " : "Установить ")
					+ MicroGStatus.packageLabels[service]
					: gmsState.state == 2 && !hasBlockingState() ? "Открыть настройки microG"
					: "Проверить компоненты")
					: "Выбрать сервис";
				// verifyStatus is kept so verifyAndInstall can change its text while a check runs.
				verifyStatus = makeButton(label, true, new StatusAction(this, webMode, ready, service));
				copy.addView(verifyStatus, -1, -2);
				heroCard.addView(copy, -1, -2);
				content.addView(heroCard, -1, -2);

				addSpacer(content, 18);
				LinearLayout componentsHeader = newBox(true);
				addWeighted(componentsHeader, makeText("Компоненты", 19, -854273, true));
				TextView compatLink = makeText("Совместимость", 13, -10430977, true);
				compatLink.setGravity(Gravity.CENTER);
				makeClickable(compatLink, new HomeAction(this, 5));
				componentsHeader.addView(compatLink, -2, Interpolators.dp(this, 48));
				content.addView(componentsHeader, -1, -2);
				LinearLayout components = addCard(content);
				// Index 0 is gmsState and 1 is vendingState, matching MicroGStatus.packageLabels.
				for (int index = 0; index < 2; index++) {
					MicroGStatus component = index == 0 ? gmsState : vendingState;
					int state = component.state;
					// Google's own names appear when a package is in state 3, or in state 1
					// without embedded support; state 1 with support gets a short role line
					// instead of describe().
					ViewGroup componentRow = addRow(components,
						state != 3 && (hasEmbeddedSupport() || state != 1)
						? MicroGStatus.packageLabels[index]
						: index == 0 ? "Сервисы Google Play" : "Google Play",
						state == 1 && hasEmbeddedSupport()
						? (index == 0 ? "Аккаунт и уведомления" : "Совместимость приложений")
						: component.describe(),
						-5719085, new IndexedAction(this, index, 1));
					// The badge is a check for verified, a dash for state 1 and an exclamation
					// mark otherwise, coloured to match.
					TextView badge = makeText(component.isVerified() ? "✓"
						: state == 1 ? "–" : "!", 15,
						component.isVerified() ? -10430977 : state == 1 ? -5719085 : -19632, true);
					badge.setGravity(Gravity.CENTER);
					badge.setBackground(Interpolators.gradientBackground(this, 13, -14270887, -14469810,
						-13549479));
					// Inserted at index 0 so the badge sits before the labels addRow already
					// placed.
					componentRow.addView(badge, 0, new LinearLayout.LayoutParams(Interpolators.dp(this, 26),
						Interpolators.dp(this, 26)));
					((LinearLayout.LayoutParams) badge.getLayoutParams()).rightMargin = Interpolators.dp(this, 12);
					badge.setContentDescription(component.describe());
				}

				addSectionHeader("Быстрый доступ");
				LinearLayout quickTiles = newBox(true);
				// Only the first four rows of apps get quick-access tiles; their weights split the
				// row equally.
				for (int index = 0; index < 4; index++) {
					if (index > 0) addSpacer(quickTiles, 7);
					LinearLayout tile = newBox(false);
					tile.setGravity(Gravity.CENTER);
					setPaddingDp(tile, 1, 13);
					tile.setBackground(Interpolators.gradientBackground(this, 19, -14733238, -15260355, -13549479));
					tile.addView(appIcon(index), Interpolators.dp(this, 36), Interpolators.dp(this, 36));
					addSpacer(tile, 8);
					TextView tileLabel = makeText(apps[index][0], 12, -854273, true);
					tileLabel.setGravity(Gravity.CENTER);
					if (Build.VERSION.SDK_INT >= 26) UiUtils.setUniformAutoSize(tileLabel);
					tileLabel.setMaxLines(1);
					tile.addView(tileLabel, -1, Interpolators.dp(this, 19));
					makeClickable(tile, new IndexedAction(this, index, 2));
					addWeighted(quickTiles, tile);
				}
				content.addView(quickTiles, -1, -2);
				addSpacer(content, 10);
				TextView allApps = makeText("Все приложения  →", 15, -10430977, true);
				allApps.setGravity(Gravity.CENTER);
				makeClickable(allApps, new HomeAction(this, 6));
				content.addView(allApps, -1, Interpolators.dp(this, 48));
			} else if (tab == 1) {
				content.addView(makeText("Приложения", 27, -854273, true));
				addDescription(content, (isWorkProfile() ? "Рабочий профиль" : "Личный профиль")
					+ (isWebMode() ? " · Веб-версии" : ""));
				addSpacer(content, 16);
				LinearLayout appsCard = addCard(content);
				// Every app gets a row; a missing launch intent switches the subtitle to the
				// web-and-install text in the muted colour.
				for (int index = 0; index < apps.length; index++) {
					ViewGroup appRow = addRow(appsCard, apps[index][0],
						launchIntentFor(index) == null ? "Веб-версия и установка"
						: isWebMode() ? "Сайт и приложение" : "На устройстве",
						launchIntentFor(index) == null ? -5719085 : -10430977,
						new IndexedAction(this, index, 0));
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Interpolators.dp(this, 38),
						Interpolators.dp(this, 38));
					params.rightMargin = Interpolators.dp(this, 12);
					appRow.addView(appIcon(index), 0, params);
				}
				addSectionHeader("Другие приложения");
				LinearLayout sourcesCard = addCard(content);
				addRow(sourcesCard, "Aurora Store", "Альтернативный клиент Google Play",
					-5719085, new HomeAction(this, 1));
				// Picking an APK file is offered only on API 26+, where the install-permission
				// checks apply.
				if (Build.VERSION.SDK_INT >= 26)
					addRow(sourcesCard, "Установить из файла",
						"Выберите доверенный APK в системном проводнике", -5719085,
						new HomeAction(this, 2));
			} else {
				content.addView(makeText("Настройки", 27, -854273, true));
				addDescription(content, Build.MANUFACTURER + " " + Build.MODEL + "  ·  Android " + Build.VERSION.RELEASE);

				addSpacer(content, 18);
				LinearLayout updateCard = newBox(false);
				setPaddingDp(updateCard, 16, 16);
				updateCard.setBackground(Interpolators.gradientBackground(this, 24, -14599338, -15325376, -13018761));
				LinearLayout updateHeader = newBox(true);
				LinearLayout updateLabels = newBox(false);
				updateLabels.addView(makeText("Обновления", 20, -854273, true));
				addSpacer(updateLabels, 6);
				// updateStatus, updateProgress and checkButton are held as fields so
				// Updates.refreshUi can fill them; they are reassigned on every rebuild of this
				// tab.
				updateStatus = makeText("", 14, -5719085, false);
				updateLabels.addView(updateStatus);
				addWeighted(updateHeader, updateLabels);
				updateHeader.addView(new BackgroundView(this, true), Interpolators.dp(this, 78), Interpolators.dp(this, 78));
				updateCard.addView(updateHeader, -1, -2);
				updateProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
				updateProgress.setMax(100);
				updateCard.addView(updateProgress, -1, Interpolators.dp(this, 12));
				addSpacer(updateCard, 10);
				checkButton = makeButton("Проверить обновления", true, new HomeAction(this, 20));
				updateCard.addView(checkButton, -1, -2);
				content.addView(updateCard, -1, -2);

				addSpacer(content, 10);
				LinearLayout updateSettings = addCard(content);
				addSwitchRow(updateSettings, "Автопроверка", "При запуске и в фоне каждые 6 часов", "autoCheck", true);
				addSwitchRow(updateSettings, "Автозагрузка", "В сетях без лимита трафика", "autoDownload", true);
				if (Build.VERSION.SDK_INT >= 31)
					addSwitchRow(updateSettings, "Автоустановка", "Когда Android разрешает обновление без подтверждения", "autoInstall", false);
				if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
					addRow(updateSettings, "Уведомления о версиях", "Разрешить в Android", -10430977, new HomeAction(this, 21));
				// Called after the update views exist, otherwise the refresh would write into
				// views from an earlier build.
				Updates.refreshUi(this);

				addSectionHeader("Сервисы Google");
				LinearLayout services = addCard(content);
				addRow(services, "Самопроверка",
					gmsState.state == 2 ? "Откройте «Самопроверку» в microG"
					: "Состояние сервисов на устройстве", -5719085,
					new HomeAction(this, 7));
				addRow(services, "Аккаунты", "Вход через системные настройки", -5719085,
					new HomeAction(this, 8));
				addRow(services, "Push-уведомления", "Регистрация и фоновая доставка", -5719085,
					new HomeAction(this, 9));
				addRow(services, "Работа в фоне", "Проверьте ограничения батареи для сервисов",
					-5719085, new HomeAction(this, 10));

				addSectionHeader("Пространство");
				LinearLayout profileSettings = addCard(content);
				addRow(profileSettings, "Рабочий профиль", isWorkProfile() ? "Вы в отдельном пространстве"
					: getSystemService(UserManager.class).getUserProfiles().size() > 1 ? "Переключение между профилями"
					: "Изоляция данных средствами Android",
					-5719085, new HomeAction(this, 4));
				// The install-restriction row appears only for the managed-profile owner, the only
				// case where setUnknownSourcesRestriction does anything.
				if (Profile.isManagedProfileOwner(this)) {
					addRow(profileSettings, "Установка APK", isUnknownSourcesBlocked()
						? "Выбор источников запрещён" : "Выбор источников разрешён", -5719085,
						new HomeAction(this, 11));
				}
				addSwitchRow(profileSettings, "Анимации", "Переходы между экранами", "motion", true);
				addRow(profileSettings, "Совместимость",
					isWebMode() ? "Сайты в браузере" : "Приложения на устройстве", -5719085,
					new HomeAction(this, 5));

				addSectionHeader("BrireNor");
				LinearLayout about = addCard(content);
				addRow(about, "Обновления microG", "Официальные выпуски на GitHub", -5719085,
					new HomeAction(this, 12));
				// Falls back to the app's name when the package lookup throws.
				String version = "BrireNor";
				try {
					version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (Exception ignored) {
				}
				addRow(about, "Об установке", "Версия " + version, -5719085,
					new HomeAction(this, 13));
			}
		}

		// Alpha and offset are reset every time because cancelled animations may have stopped
		// midway.
		page.setAlpha(1);
		page.setTranslationY(0);
		// Only tab switches animate: a 9 dp slide over 200 ms and a separate 160 ms fade driven by
		// alphaAnimator so it can be cancelled.
		if (top && useAnimations()) {
			page.setTranslationY(Interpolators.dp(this, 9));
			page.setAlpha(0);
			page.animate().translationY(0).withLayer()
				.setDuration(200).setInterpolator(Interpolators.decelerate).start();
			alphaAnimator = ObjectAnimator.ofFloat(page, "alpha", 0, 1);
			alphaAnimator.setDuration(160);
			alphaAnimator.setInterpolator(Interpolators.emphasized);
			alphaAnimator.start();
		}
	}

	/**
	 * True when either package is in state 4 or 5, or both are verified yet report different
	 * states.
	 */
	public final boolean hasBlockingState() {
		return gmsState.state == 5
			|| vendingState.state == 5
			|| gmsState.state == 4
			|| vendingState.state == 4
			|| (gmsState.isVerified() && vendingState.isVerified()
			&& gmsState.state != vendingState.state);
	}

	/**
	 * Picks the next package to install or update: -1 without embedded support, with a blocking
	 * state, or when either package is in state 3.
	 */
	public final int pendingServiceIndex() {
		if (!hasEmbeddedSupport() || hasBlockingState()
			|| gmsState.state == 3
			|| vendingState.state == 3) return -1;
		// Services come before the companion: services in state 1 or outdated give 0 even if the
		// companion also needs work, e.g. both in state 1 gives 0; only with services settled can
		// the result be 1.
		return gmsState.state == 1 || gmsState.isOutdated(0)
			? 0 : vendingState.state == 1
			|| vendingState.isOutdated(1) ? 1 : -1;
	}

	/**
	 * Handles a tap on a component row by choosing between the install dialog, the compatibility
	 * info, a warning, or a settings screen.
	 */
	public final void startInstall(int index) {
		MicroGStatus status = index == 0 ? gmsState : vendingState;
		// The package that is the current install step gets the install explanation.
		if (index == pendingServiceIndex()) {
			showInstallInfo(index);
			return;
		}
		// Without embedded support a missing package only leads to the compatibility summary.
		if (!hasEmbeddedSupport() && status.state == 1) {
			showCompatInfo();
			return;
		}
		// A package in state 1 that is not the current step gets a warning; the text depends on
		// whether services are still pending.
		if (status.state == 1) {
			showDialog(MicroGStatus.packageLabels[index], pendingServiceIndex() == 0
					? "Сначала установите microG Services."
					: "Не смешивайте пакеты Google и microG. Проверьте "
					+ "отключённые компоненты и обновления системы.",
				new String[]{"Настройки приложений"}, new HomeAction(this, 26));
			return;
		}
		// Services in state 2 open their own settings; any other case opens the system app details
		// page.
		if (index == 0 && status.state == 2) openGmsSettings();
		else openAppSettings(MicroGStatus.packageNames[index]);
	}

	/**
	 * Starts the background check for the pending package after all gates pass; each gate that
	 * fails either stops silently, shows a dialog, or parks the index for onResume.
	 */
	public final void verifyAndInstall(int index) {
		// Ignored while a check runs or when index is no longer the pending step, e.g. after the
		// package was installed meanwhile.
		if (verifying || index != pendingServiceIndex()) return;
		// When the profile blocks installs, the same action is retried through the dialog instead
		// of here.
		if (!checkInstallAllowed(new IndexedAction(this, index, 3))) return;
		// pendingInstall is set before opening the permission screen so onResume can resume the
		// install; it is reset if that screen cannot be started.
		if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
			pendingInstall = index;
			if (!tryStart(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
				Uri.parse("package:" + getPackageName())))) {
				pendingInstall = -1;
				toast("Разрешите установку из BrireNor в настройках Android");
			}
			return;
		}
		// verifying blocks re-entry and showInstallInfo until cleared; the label changes at once
		// because the work runs on a separate thread.
		verifying = true;
		if (verifyStatus != null) verifyStatus.setText("Проверяем файл…");
		new Thread(new IndexedAction(this, index, 4), "BrireNor-verify").start();
	}

	/**
	 * Shows device facts and a one-line diagnosis, then lets the user pick the web preference.
	 */
	public final void showCompatInfo() {
		String summary;
		if (hasBlockingState()) summary = "Обнаружен конфликт или отключённый пакет. "
			+ "Не заменяйте системные сервисы.";
		else if (gmsState.state == 3
			&& vendingState.state == 3)
			summary = "Установлены сервисы Google и магазин Play. Проверьте вход в приложение.";
		else if (gmsState.state == 3
			|| vendingState.state == 3)
			summary = "Часть пакетов Google отсутствует. Проверьте системные обновления.";
		else if (gmsState.state == 2
			&& vendingState.state == 2)
			summary = isWebFallback() ? "Подписи Google не видны. Проверьте совместимость в microG."
				: "Пакеты microG найдены. Проверьте доступы в самопроверке.";
		else if (Build.VERSION.SDK_INT < 26)
			summary = "На Android 6 и 7 доступны приложения и сайты. Установка встроенного microG отключена.";
		else if (!hasSupportedAbi()) summary = "Архитектура не подходит "
			+ "для встроенной сборки microG.";
		else if (!isHuawei()) summary = "Встроенные пакеты рассчитаны на Huawei. "
			+ "На других устройствах используйте веб-версии или уже установленные приложения.";
		else summary = "Сборка microG для Huawei доступна. "
			+ "Поддержку подписей можно проверить только после установки.";
		// The message lists model, API level and ABIs, the summary, browser and managed-user
		// support, and the current quick-access mode.
		String message = Build.MANUFACTURER + " " + Build.MODEL
			+ " · API " + Build.VERSION.SDK_INT + "\n"
			+ TextUtils.join(", ", Build.SUPPORTED_ABIS) + "\n\n"
			+ summary + "\n\n" + (browserAvailable ? "Браузер доступен." : "Браузер в профиле не найден.")
			+ "\n" + (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_MANAGED_USERS)
				? "Система заявляет поддержку профилей." : "Создание рабочего профиля не заявлено.")
			+ "\n\n" + (isWebMode() ? "Быстрый доступ открывает сайты."
			: "Быстрый доступ предпочитает приложения.");
		// With a browser the three choices map in order to the three actions; without one only the
		// apps option is offered.
		if (browserAvailable) showDialog("Совместимость", message, new String[]{"Автоматически",
				"Только сайты", "Сначала приложения"}, new HomeAction(this, 22),
			new HomeAction(this, 23), new HomeAction(this, 24));
		else showDialog("Совместимость", message, new String[]{"Открыть приложения"},
			new HomeAction(this, 25));
	}

	/**
	 * Explains the package before installing; does nothing while a verification is running.
	 */
	public final void showInstallInfo(int index) {
		if (verifying) return;
		String role = index == 0 ? "Открытая реализация части сервисов Google. "
			+ "После установки откройте самопроверку в microG."
			: "Помогает приложениям, которые ожидают Google Play. "
			+ "Магазина и покупок в этом пакете нет.";
		String source = isHuawei()
			? "Совместимость зависит от версии EMUI." : "Устройство не распознано "
			+ "как Huawei. Самопроверка может не пройти.";
		showDialog(MicroGStatus.packageLabels[index],
			role + "\n\n" + source + "\n\nСборка для Huawei из GitHub microG · "
			+ (index == 0 ? "91 МБ" : "4 МБ") + ". "
			+ "Android запросит подтверждение установки.",
			new String[]{(Profile.isManagedProfileOwner(this) ?
				"Установить в рабочий профиль" : "Продолжить"),
				"Источник и версии"},
			new IndexedAction(this, index, 5), new HomeCommandRunnable(this, 0));
	}

	/**
	 * Falls back to startInstall(0) unless services are in state 2, and to the app details page
	 * when the explicit settings activity cannot start.
	 */
	public final void openGmsSettings() {
		if (gmsState.state != 2) {
			startInstall(0);
			return;
		}
		if (!tryStart(new Intent().setClassName("com.google.android.gms",
			"org.microg.gms.ui.MainSettingsActivity")))
			openAppSettings("com.google.android.gms");
	}

	/**
	 * Opens the system details page for pkg, or tells the user to go there by hand.
	 */
	public final void openAppSettings(String pkg) {
		if (!tryStart(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
			Uri.parse("package:" + pkg))))
			toast("Откройте настройки приложения вручную");
	}

	/**
	 * getLaunchIntentForPackage returns null when the client is missing, which tryStart treats as
	 * failure and sends the user to its catalogue page.
	 */
	public final void openAuroraOrFdroid() {
		if (!tryStart(getPackageManager().getLaunchIntentForPackage("com.aurora.store")))
			openUrl("https://f-droid.org/packages/com.aurora.store/");
	}

	/**
	 * Chooses the sheet from three facts: web mode, whether the app launches in this profile, and
	 * whether it is the store row (index 11); with web mode and an installed app the browser comes
	 * first.
	 */
	public final void showAppDialog(int index) {
		String[] item = apps[index];
		Intent intent = launchIntentFor(index);
		if (isWebMode() && intent != null)
			showDialog(item[0], "Веб-версия или приложение в этом профиле.",
				new String[]{"В браузере", "Запустить приложение", "О приложении"},
				new StoreLauncher(this, item, 0), new IntentLauncher(this, intent, 0), new StoreLauncher(this, item, 1));
		else if (intent != null)
			showDialog(item[0], "Приложение установлено в текущем профиле.",
				new String[]{"Запустить", "В браузере", "О приложении"}, new IntentLauncher(this, intent, 1),
				new StoreLauncher(this, item, 2), new StoreLauncher(this, item, 3));
		else if (index == 11)
			showDialog("Google Play",
				"Для полноценного магазина нужна поддержка Google Play. "
					+ "Companion не заменяет магазин. Можно открыть каталог "
					+ "в браузере или перейти к альтернативному клиенту Aurora Store.",
				new String[]{"Открыть каталог", "Aurora Store"}, new StoreLauncher(this, item, 4), new HomeAction(this, 1));
		else
			showDialog(item[0],
				"Приложение не найдено в этом профиле. Доступность установки "
					+ "зависит от магазина и прошивки.",
				new String[]{"Открыть в браузере", "Найти в магазине", "Aurora Store"},
				new StoreLauncher(this, item, 5), new StoreLauncher(this, item, 6), new HomeAction(this, 1));
	}

	/**
	 * Replaces any open dialog with a new sheet; buttons and actions pair up by position, and the
	 * first button gets the primary style.
	 */
	public final void showDialog(String title, String message, String[] buttons, Runnable... actions) {
		removeDialog();
		dialog = new FrameLayout(this);
		dialog.setBackgroundColor(-1727723240);
		// Taps on the dimmed backdrop reach this listener; the sheet below is clickable so taps on
		// it stop there.
		dialog.setOnClickListener(new HomeClickListener(this, 0));
		LinearLayout sheet = newBox(false);
		setPaddingDp(sheet, 20, 20);
		sheet.setClickable(true);
		sheet.setBackground(Interpolators.gradientBackground(this, 26, -14404015, -15129286, -12297095));
		sheet.addView(makeText(title, 22, -854273, true));
		addDescription(sheet, message);
		addSpacer(sheet, 12);
		// DialogChoiceListener receives the whole actions array and its index, so a shorter
		// actions array than buttons must be handled there.
		for (int index = 0; index < buttons.length; index++) {
			addSpacer(sheet, 8);
			TextView button = makeButton(buttons[index], index == 0,
				new DialogChoiceListener(this, actions, index));
			sheet.addView(button, -1, -2);
		}
		addSpacer(sheet, 8);
		TextView cancel = makeText("Закрыть", 15, -5719085, true);
		cancel.setGravity(Gravity.CENTER);
		makeClickable(cancel, new HomeAction(this, 14));
		sheet.addView(cancel, -1, Interpolators.dp(this, 48));
		ScrollView scroll = new ScrollView(this);
		scroll.addView(sheet, -1, -2);
		// The sheet width is the root's inner width minus 32, kept between 210 and 440 in
		// Interpolators.dp units; on a measured-zero root it falls back to the 210 minimum.
		int width = Math.min(Interpolators.dp(this, 440), Math.max(Interpolators.dp(this, 210),
			root.getWidth() - root.getPaddingLeft() - root.getPaddingRight() - Interpolators.dp(this, 32)));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, -2, Gravity.CENTER);
		params.setMargins(0, Interpolators.dp(this, 12), 0, Interpolators.dp(this, 12));
		dialog.addView(scroll, params);
		// Hides the page content from accessibility services while the sheet is up; removeDialog
		// restores it.
		root.getChildAt(0).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		root.addView(dialog, -1, -1);
		dialog.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
		if (useAnimations()) {
			dialog.setAlpha(0);
			dialog.animate().alpha(1).setDuration(200).setInterpolator(Interpolators.decelerate);
			scroll.setScaleX(0.96f);
			scroll.setScaleY(0.96f);
			scroll.animate().scaleX(1).scaleY(1).setDuration(250)
				.setInterpolator(Interpolators.decelerate);
		}
	}

	/**
	 * With animations the view is faded and removed by its end action, while dialog still points
	 * at it until then; otherwise it is removed at once.
	 */
	public final void hideDialog() {
		if (useAnimations() && dialog != null) {
			FrameLayout closing = dialog;
			closing.animate().alpha(0).setDuration(160)
				.withEndAction(new HomeActionRunnable(this, closing, 1));
			closing.getChildAt(0).animate().scaleX(0.96f).scaleY(0.96f).setDuration(160);
		} else removeDialog();
	}

	/**
	 * Cancels pending animations before removing so a fade cannot outlive the view, and is a no-op
	 * when no dialog is open.
	 */
	public final void removeDialog() {
		if (dialog != null) {
			dialog.animate().cancel();
			root.removeView(dialog);
			dialog = null;
			root.getChildAt(0).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
		}
	}

	/**
	 * Reselecting the current tab only scrolls it to the top; a new tab updates the bar, animates
	 * the indicator and shows the page through renderPage(true).
	 */
	public final void selectTab(int index) {
		if (tab == index) {
			if (useAnimations()) page.smoothScrollTo(0, 0);
			else page.scrollTo(0, 0);
			return;
		}
		tab = index;
		TabBar bar = tabBar;
		if (bar.animator != null) bar.animator.cancel();
		for (int i = 0; i < 3; i++) {
			bar.icons[i].animateTo(i == index);
			bar.getChildAt(i).setSelected(i == index);
		}
		// The animator starts from the bar's current position and offset, so an interrupted slide
		// continues from where it stopped.
		float from = bar.position;
		float offset = bar.insetRatio;
		// Without animations the indicator jumps straight to the target.
		if (!useAnimations()) {
			bar.position = index;
			bar.insetRatio = 0;
			bar.updateColors();
		} else {
			bar.animator = ValueAnimator.ofFloat(0, 1);
			bar.animator.setDuration(270);
			bar.animator.setInterpolator(Interpolators.standard);
			bar.animator.addUpdateListener(new IndicatorAnimListener(bar, from, index, offset));
			bar.animator.start();
		}
		renderPage(true);
	}

	/**
	 * Writes into the content field, so it only works while renderPage has that field pointing at
	 * the page being built.
	 */
	public final void addSectionHeader(String title) {
		addSpacer(content, 24);
		content.addView(makeText(title, 19, -854273, true));
		addSpacer(content, 12);
	}

	/**
	 * Appends a row with an optional leading icon chosen by exact title, title and subtitle, and
	 * when action is non-null a trailing chevron plus click handling. Returns the row so callers
	 * can add badges, icons or toggles.
	 */
	public final LinearLayout addRow(LinearLayout card, String title, String subtitle, int subtitleColor, Runnable action) {
		// A 1 px divider goes before every row except the first in a card.
		if (card.getChildCount() != 0) {
			View line = new View(this);
			line.setBackgroundColor(-2143596952);
			LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, 1);
			lineParams.setMargins(Interpolators.dp(this, 12), 0, Interpolators.dp(this, 12), 0);
			card.addView(line, lineParams);
		}
		LinearLayout row = newBox(true);
		setPaddingDp(row, 12, 14);

		// Иконка
		int iconType = switch (title) {
			case "Работа в фоне"       -> 10;
			case "Aurora Store"        -> 5;
			case "Об установке"        -> 12;
			case "Установить из файла" -> 13;
			case "Push-уведомления"    -> 9;
			case "Обновления microG"   -> 11;
			case "Самопроверка"        -> 7;
			case "Аккаунты"            -> 8;
			case "Рабочий профиль"     -> 6;
			default -> -1;
		};
		if (iconType >= 0) {
			row.addView(new TabIconView(this, iconType), Interpolators.dp(this, 23), Interpolators.dp(this, 23));
			addSpacer(row, 14);
		}

		LinearLayout labels = newBox(false);
		labels.addView(makeText(title, 16, -854273, true));
		if (subtitle != null) {
			addSpacer(labels, 4);
			labels.addView(makeText(subtitle, 13, subtitleColor, false));
		}
		addWeighted(row, labels);

		// Rows without an action are neither clickable nor marked with a chevron here.
		if (action != null) {
			addSpacer(row, 6);
			row.addView(new TabIconView(this, 3), Interpolators.dp(this, 19), Interpolators.dp(this, 19));
			makeClickable(row, action);
		}
		card.addView(row, -1, -2);
		return row;
	}

	/**
	 * Binds a Switch to the boolean preference key with default def; the row passes no action to
	 * addRow and then makes itself clickable to flip the switch.
	 */
	public final void addSwitchRow(LinearLayout card, String title, String subtitle, String key, boolean def) {
		Switch toggle = new Switch(this);
		toggle.setChecked(prefs.getBoolean(key, def));
		toggle.setContentDescription(title);
		toggle.setOnCheckedChangeListener(new PrefSwitchListener(this, key, toggle));
		LinearLayout row = addRow(card, title, subtitle, -5719085, null);
		addSpacer(row, 10);
		row.addView(toggle);
		makeClickable(row, new SwitchToggleAction(toggle, 3));
	}

	/**
	 * Base factory for every label; font padding is off and lines are spaced at 1.08 so sizes
	 * match the dp spacers around them.
	 */
	public final TextView makeText(String value, int size, int color, boolean bold) {
		TextView result = new TextView(this);
		result.setText(value);
		result.setTextSize(size);
		result.setTextColor(color);
		result.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif",
			Typeface.NORMAL));
		result.setIncludeFontPadding(false);
		result.setLineSpacing(0, 1.08f);
		return result;
	}

	public final void addDescription(LinearLayout parent, String value) {
		addSpacer(parent, 12);
		TextView text = makeText(value, 14, -5719085, false);
		text.setLineSpacing(Interpolators.dp(this, 2), 1.1f);
		parent.addView(text);
	}

	/**
	 * Primary buttons use the dark text on the accent gradient; all buttons are at least 48 units
	 * tall.
	 */
	public final TextView makeButton(String label, boolean primary, Runnable action) {
		TextView button = makeText(label, 15, primary ? -15721939 : -10430977, true);
		button.setGravity(Gravity.CENTER);
		setPaddingDp(button, 16, 11);
		button.setMinHeight(Interpolators.dp(this, 48));
		button.setBackground(primary
			? Interpolators.gradientBackground(this, 16, -6953217, -10430977, -5443329)
			: Interpolators.gradientBackground(this, 16, -14534318, -15060661, -13150346));
		makeClickable(button, action);
		return button;
	}

	/**
	 * Cards are vertical boxes added at full width; rows appended by addRow share one rounded
	 * background.
	 */
	public final LinearLayout addCard(LinearLayout parent) {
		LinearLayout card = newBox(false);
		card.setBackground(Interpolators.gradientBackground(this, 22, -300078012, -300473286, -13549479));
		setPaddingDp(card, 6, 5);
		parent.addView(card, -1, -2);
		return card;
	}

	/**
	 * Horizontal boxes centre children vertically; vertical ones align them to the start.
	 */
	public final LinearLayout newBox(boolean horizontal) {
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		box.setGravity(horizontal ? Gravity.CENTER_VERTICAL : Gravity.START);
		return box;
	}

	/**
	 * Zero width with weight 1 makes child take the space left after its siblings.
	 */
	public static void addWeighted(LinearLayout parent, View child) {
		parent.addView(child, new LinearLayout.LayoutParams(0, -2, 1));
	}

	/**
	 * A square Space, so the same spacer works in horizontal and vertical boxes.
	 */
	public final void addSpacer(LinearLayout parent, int dpSize) {
		Space space = new Space(this);
		parent.addView(space, Interpolators.dp(this, dpSize), Interpolators.dp(this, dpSize));
	}

	public final void setPaddingDp(View target, int horizontalDp, int verticalDp) {
		target.setPadding(Interpolators.dp(this, horizontalDp), Interpolators.dp(this, verticalDp),
			Interpolators.dp(this, horizontalDp), Interpolators.dp(this, verticalDp));
	}

	/**
	 * Every clickable view gets focus and the press-scale touch listener; the ripple foreground is
	 * added only when animations are on.
	 */
	public final void makeClickable(View target, Runnable action) {
		target.setFocusable(true);
		target.setOnClickListener(new HomeClickListener(action, 1));
		if (useAnimations()) {
			target.setForeground(new RippleDrawable(
				ColorStateList.valueOf(895538687), null,
				Interpolators.gradientBackground(this, 17, -854273, -854273, 0)));
		}
		target.setOnTouchListener(new PressScaleListener(this));
	}

	/**
	 * Needs the "motion" preference (default true) and system animations: areAnimatorsEnabled on
	 * API 26+, otherwise a positive animator duration scale, read as 1 when unset.
	 */
	public final boolean useAnimations() {
		return prefs.getBoolean("motion", true) && (Build.VERSION.SDK_INT >= 26
			? ValueAnimator.areAnimatorsEnabled()
			: Settings.Global.getFloat(getContentResolver(),
				Settings.Global.ANIMATOR_DURATION_SCALE, 1) > 0);
	}

	/**
	 * Uses the installed app's icon when it launches; if it does not launch or the icon lookup
	 * throws, draws the glyph on a tinted background.
	 */
	public final View appIcon(int index) {
		Intent intent = launchIntentFor(index);
		if (intent != null) {
			try {
				ImageView icon = new ImageView(this);
				icon.setImageDrawable(getPackageManager()
					.getApplicationIcon(apps[index][1]));
				return icon;
			} catch (Exception ignored) {
			}
		}
		// parseColor on six hex digits gives full alpha, and the masks then set the background
		// alphas to 0x22, 0x10 and 0x32 with the same RGB, e.g. ff4145 becomes 0x22ff4145.
		int color = Color.parseColor("#" + apps[index][3]);
		// Entry 5's glyph has two characters, so it uses a smaller size.
		TextView glyph = makeText(apps[index][4], index == 5 ? 15 : 20, color, true);
		glyph.setGravity(Gravity.CENTER);
		glyph.setBackground(Interpolators.gradientBackground(this, 12,
			(color & 0x22ffffff), (color & 0x10ffffff), (color & 0x32ffffff)));
		return glyph;
	}

	/**
	 * Returns the launch intent for row index, or null when the app is not launchable here.
	 */
	public final Intent launchIntentFor(int index) {
		// The store row counts as launchable only when vendingState is in state 3; this check runs
		// before the cache and its result is not stored.
		if (index == 11 && vendingState.state != 3) return null;
		// The first lookup for an index is stored, including a null result, until onResume clears
		// launchResolved.
		if (!launchResolved[index]) {
			launchIntents[index] = getPackageManager()
				.getLaunchIntentForPackage(apps[index][1]);
			launchResolved[index] = true;
		}
		return launchIntents[index];
	}

	/**
	 * Returns false for a null intent, a missing activity or a SecurityException, so callers can
	 * fall back instead of crashing.
	 */
	public final boolean tryStart(Intent intent) {
		if (intent == null) return false;
		try {
			startActivity(intent);
			return true;
		} catch (ActivityNotFoundException | SecurityException e) {
			return false;
		}
	}

	/**
	 * Prefers the default browser directly, then any handler, then a dialog showing the address
	 * with a copy action.
	 */
	public final void openUrl(String address) {
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(address))
			.addCategory(Intent.CATEGORY_BROWSABLE);
		Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"))
			.addCategory(Intent.CATEGORY_BROWSABLE);
		// The fixed probe address finds the default handler for web links without depending on the
		// target address.
		ResolveInfo http = getPackageManager().resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
		// The platform's own "android" package answers when no default is chosen, so it is skipped
		// in favour of the unrestricted intent.
		if (http != null && http.activityInfo != null && !"android".equals(http.activityInfo.packageName))
			if (tryStart(new Intent(web).setPackage(http.activityInfo.packageName))) return;

		if (!tryStart(web)) {
			showDialog("Нет браузера",
				"Установите браузер в текущем профиле или скопируйте ссылку.\n\n" + address,
				new String[]{"Скопировать ссылку"}, new HomeActionRunnable(this, address, 2));
		}
	}

	/**
	 * Stores both web flags, drops every cached page and rebuilds the current one, then reports
	 * the effective mode computed from the new values.
	 */
	public final void applyWebPrefs(boolean webPreferred, boolean automatic) {
		prefs.edit().putBoolean("web", webPreferred).putBoolean("autoWeb", automatic).apply();
		Arrays.fill(pageCache, null);
		renderPage(false);
		toast(isWebMode() ? "Быстрый доступ откроет сайты" : "Быстрый доступ откроет приложения");
	}

	public final void toast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
