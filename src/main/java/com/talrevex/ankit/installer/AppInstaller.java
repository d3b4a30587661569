/*
 * A singleton helper that opens the system install and uninstall screens for APK files, checks
 * whether a package is installed, launches an app, and reads an APK's size and first signing
 * certificate. From API 24 an install goes through a FileProvider content URI with INSTALL_PACKAGE
 * and asks for a result under installRequestCode; older versions open a file URI with VIEW and get
 * no result. Uninstall reads the package name out of the APK and asks for a result under
 * uninstallRequestCode, so the calling activity tells the two outcomes apart by code in
 * onActivityResult.
 */
package com.talrevex.ankit.installer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

import timber.log.Timber;

public final class AppInstaller {

   /**
    * Request codes that callers compare against in onActivityResult: 4983 marks an install result
    * and 4984 marks an uninstall result.
    */
   private static int installRequestCode = 4983;
   /**
    * The only instance; the private constructor stops any others from being made.
    */
   public static final AppInstaller instance = new AppInstaller();
   private static int uninstallRequestCode = 4984;


   private AppInstaller() {}

   public final int getInstallRequestCode() {
      return installRequestCode;
   }

   public final int getUninstallRequestCode() {
      return uninstallRequestCode;
   }

   public final void installApk(Activity activity, File file, String applicationId) {
      // The authority, applicationId plus ".provider", must match a FileProvider declared by the
      // app, and the file must lie under one of its configured paths, or getUriForFile throws.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
         // From Android 7.0 the APK has to be shared through the app's FileProvider
         Uri uri = FileProvider.getUriForFile(activity, applicationId + ".provider", file);
         Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
         intent.setData(uri);
         // Lets the installer read the content URI.
         intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
         // Asks the installer to report its outcome back through onActivityResult under
         // installRequestCode.
         intent.putExtra("android.intent.extra.RETURN_RESULT", true);
         activity.startActivityForResult(intent, installRequestCode);
      } else {
         Uri uri = Uri.fromFile(file);
         Intent intent = new Intent("android.intent.action.VIEW");
         intent.setDataAndType(uri, "application/vnd.android.package-archive");
         // This path uses startActivity, so no result comes back.
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         activity.startActivity(intent);
      }
   }

   public final boolean isInstalled(Context context, String packageName) {
      try {
         // Flags 0 is enough, since only the presence of the package matters; an unknown name
         // throws NameNotFoundException, which is turned into false.
         context.getPackageManager().getApplicationInfo(packageName, 0);
         return true;
      } catch (PackageManager.NameNotFoundException e) {
         return false;
      }
   }

   public final void launchApp(Activity activity, String packageName) {
      try {
         // Any failure while looking up or starting the launch intent is logged through Timber and
         // not rethrown.
         Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
         activity.startActivity(intent);
      } catch (Exception e) {
         Timber.e(e);
      }
   }

   public final long getFileSize(Activity activity, File file) {
      // A missing file and an empty file both give 0.
      return file.exists()?file.length():0L;
   }

   /**
    * The APK's first signing certificate, or null when none can be read.
    */
   public final String getSignature(Context context, File file) {
      // The APK is parsed from its path; a file that can't be parsed gives a null PackageInfo and
      // so a null result.
      PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
      if(packageInfo == null || packageInfo.signatures == null || packageInfo.signatures.length == 0) {
         return null;
      }
      // toCharsString encodes the certificate bytes as hex characters.
      return packageInfo.signatures[0].toCharsString();
   }

   public final void uninstallApp(Activity activity, File file) {
      // The package name is read from the APK file itself. A file that is gone or does not parse
      // as an APK starts nothing.
      PackageInfo packageInfo = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
      if(packageInfo == null) return;
      String packageName = packageInfo.packageName;
      // The "package" URI names the app that DELETE should remove.
      Intent intent = new Intent("android.intent.action.DELETE", Uri.fromParts("package", packageName, null));
      intent.putExtra("android.intent.extra.RETURN_RESULT", true);
      activity.startActivityForResult(intent, uninstallRequestCode);
   }
}
