package com.google.android.gms.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.common.internal.Hide;
import com.google.android.gms.internal.zzbih;

@Hide
public final class zzd {
  private static PackageInfo a(Context context, String pkgName) {
    try {
      // Flag 128 is GET_META_DATA. Without it applicationInfo.metaData stays null, and zzt would
      // always return -1.
      return zzbih.zzdd(context).getPackageInfo(pkgName, 128);
    } catch (PackageManager.NameNotFoundException e) {
    }
    return null;
  }

  /**
   * Returns -1 when the package is not found, has no metadata, or lacks the version key.
   */
  public static int zzt(Context context, String pkgName) {
    Bundle meta;
    PackageInfo pi = a(context, pkgName);
    if (pi == null || pi.applicationInfo == null || (meta = pi.applicationInfo.metaData) == null) {
      return -1;
    }
    return meta.getInt("com.google.android.gms.version", -1);
  }

  public static boolean zzv(Context context, String pkg) {
    if (!"com.google.android.gms".equals(pkg)) {
    }
    try {
      // ApplicationInfo.FLAG_STOPPED
      if ((zzbih.zzdd(context).getApplicationInfo(pkg, 0).flags & 0x200000) != 0) {
        return true;
      }
      return false;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }
}
