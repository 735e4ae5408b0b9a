/*
 * Lists installed packages with their running state, memory use, whitelist and system flags, and
 * kills background processes. getAppInfos uses getRunningPids to match packages to running
 * processes and read their memory. killProcesses gets its targets from getRunningAppProcesses,
 * which drops protected processes. Each call queries PackageManager and ActivityManager afresh;
 * the only state shared between calls is the prefix constant.
 */
package com.evvovia.coolme.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.format.Formatter;

import com.evvovia.coolme.model.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppUtil {

	/**
	 * Matched with startsWith. Any package beginning with these characters, e.g.
	 * com.android.settings, protects its whole process from killing.
	 */
	private static final String SYSTEM_PREFFIX="com.android";

	public interface IKillListener {
		void afterKilled(String packageName);
	}

	public static ArrayList<AppInfo> getAppInfos(Context context,List<String> whiteList) {
		PackageManager pm = context.getPackageManager();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Keys are process names but lookups below use package names. Only a process named exactly
		// after its package counts as running. A later process with the same name overwrites the
		// earlier pid.
		HashMap<String, int[]> pidsMap = getRunningPids(am);

		ArrayList<AppInfo> appInfos = new ArrayList<>();
		List<PackageInfo> packInfos = pm.getInstalledPackages(0);
		for (PackageInfo packInfo : packInfos) {
			AppInfo info = new AppInfo();
			String packName = packInfo.packageName;

			if (whiteList != null && whiteList.contains(packName)){
			    info.setInWhiteList(true);
            }else{
			    info.setInWhiteList(false);
            }

			/* 内存 */
			int[] pids = pidsMap.get(packName);
			if (pids != null) {
				// A single pid is passed, so index 0 is its only MemoryInfo. dalvikPrivateDirty is
				// reported in kilobytes.
				info.setUseSize(am.getProcessMemoryInfo(pids)[0].dalvikPrivateDirty);
				info.setRunning(true);
			} else {
				info.setRunning(false);
			}

			String appName = packInfo.applicationInfo.loadLabel(pm).toString();
			info.setAppName(appName);
			info.setPackName(packName);

			/* 是否系统应用 */
			if ((packInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				info.setSystemApp(false);
			} else {
				info.setSystemApp(true);
			}

			appInfos.add(info);
		}
		return appInfos;
	}

	public static long getAvailRam(final Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(outInfo);
		return outInfo.availMem;
	}

	public static String formateFileSize(Context ctx, long size) {
		return Formatter.formatFileSize(ctx, size);
	}

	public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(Context ctx,List<String> whiteList) {
		String pkName = ctx.getPackageName();
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

		List<ActivityManager.RunningAppProcessInfo> protectedProcesses = new ArrayList<>();

		for (ActivityManager.RunningAppProcessInfo info : processes) {
			String[] packNames = info.pkgList;
			for (String name : packNames) {
				// One protected package in pkgList protects the whole process. The break stops it
				// from being added to the list twice.
				if (name.startsWith(SYSTEM_PREFFIX) || name.equals(pkName) || (whiteList != null && whiteList.contains(name))){
					protectedProcesses.add(info);
					break;
				}
			}
		}
		// Protected entries are collected first and removed afterwards. Removing them inside the
		// for-each would throw ConcurrentModificationException.
		processes.removeAll(protectedProcesses);

		return new ArrayList<>(processes);
	}

	public static class Result {
		public long freedMemory;
		public int killedAppsCount;
	}

	@SuppressWarnings("deprecation")
	public static Result killProcesses(Context ctx, List<String> excludePacknames) {
		long mem1 = getAvailRam(ctx);

		List<ActivityManager.RunningAppProcessInfo> infos = getRunningAppProcesses(ctx,excludePacknames);

		Set<String> names = new HashSet<>();
		for (ActivityManager.RunningAppProcessInfo info : infos) {
			for (String name : info.pkgList) {
				// A package shared by several processes is killed only once. For example, two
				// processes that both list pkg.a give one KillProcess call.
				if (!names.contains(name)) {
					ProcessUtil.KillProcess(name, false);
					names.add(name);
				}
			}
		}

		// availMem is read before and after the kills. The difference is clamped at 0 below
		// because free memory can also drop in the meantime.
		long memoryDiff = getAvailRam(ctx) - mem1;

		Result result = new Result();
		result.freedMemory = (memoryDiff < 0) ? 0 : memoryDiff;
		// This counts processes, not packages. In the pkg.a example above it is 2, although only
		// one kill call was made.
		result.killedAppsCount = infos.size();
		return result;
	}


	public static HashMap<String, int[]> getRunningPids(ActivityManager am) {
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		HashMap<String, int[]> pids = new HashMap<>();
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			pids.put(info.processName, new int[] { info.pid });
		}
		return pids;
	}
}
