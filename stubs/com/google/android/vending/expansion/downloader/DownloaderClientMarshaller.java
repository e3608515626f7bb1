// Stand-in for the APK expansion downloader library's client side: starts the download service while the main expansion file is missing.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import java.io.File;

public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int DOWNLOAD_REQUIRED = 2;

	public static int startDownloadServiceIfRequired(Context context, Intent intent, Class<?> serviceClass) throws NameNotFoundException {
		String packageName = context.getPackageName();
		int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		if (new File(context.getObbDir(), "main." + versionCode + "." + packageName + ".obb").exists()) {
			return NO_DOWNLOAD_REQUIRED;
		}
		context.startService(new Intent(intent).setClass(context, serviceClass));
		return DOWNLOAD_REQUIRED;
	}
}
