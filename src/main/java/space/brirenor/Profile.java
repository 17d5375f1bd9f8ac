/*
 * Makes this app the owner of a managed work profile. Setup answers the provisioning-mode request
 * by asking for a managed profile. Once provisioning finishes, either the receiver callback or a
 * later Setup launch names and enables the profile. Both paths go through isManagedProfileOwner,
 * so they do nothing unless this package owns a managed profile.
 */
package space.brirenor;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;

import java.util.ArrayList;

public final class Profile extends DeviceAdminReceiver {
  public static void enableManagedProfile(Context context) {
    if (!isManagedProfileOwner(context)) return;
    DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
    ComponentName owner = new ComponentName(context, Profile.class);
    dpm.setProfileName(owner, "BrireNor");
    dpm.setProfileEnabled(owner);
  }
  public static boolean isManagedProfileOwner(Context context) {
    // UserManager.isManagedProfile is public only from API 30, so older devices rely on the
    // profile-owner check alone.
    return (Build.VERSION.SDK_INT < 30 || context.getSystemService(UserManager.class).isManagedProfile()) &&
        context.getSystemService(DevicePolicyManager.class).isProfileOwnerApp(context.getPackageName());
  }
  @Override public final void onProfileProvisioningComplete(Context context, Intent intent) {
    enableManagedProfile(context);
  }
  public static final class Setup extends Activity {
    @Override public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Any other action, or any launch below API 31, is handled as a post-provisioning launch.
      // RESULT_OK is set only when enabling ran; otherwise the default cancelled result is
      // returned.
      if (!DevicePolicyManager.ACTION_GET_PROVISIONING_MODE.equals(getIntent().getAction()) || Build.VERSION.SDK_INT < 31) {
        if (isManagedProfileOwner(this)) {
          enableManagedProfile(this);
          setResult(RESULT_OK);
        }
        finish();
        return;
      }
      ArrayList<Integer> modes = getIntent().getIntegerArrayListExtra(
          DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES);
      // A null list means the caller set no restriction. If the list omits managed profile, the
      // activity finishes without a result, which declines.
      if (modes == null || modes.contains(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE))
        setResult(RESULT_OK, new Intent().putExtra(
          DevicePolicyManager.EXTRA_PROVISIONING_MODE, DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE));
      finish();
    }
  }
}
