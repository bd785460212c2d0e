/*
 * Derives the CPU-specific codec library file name and locates it on disk. getLibrayName and
 * getVesionName pick the same suffix from CpuFeatures, with and without the "dsplayer" prefix, and
 * getLibPath tries three paths built from that name.
 */
package com.gartevel.player;

import java.io.File;

public class LibraryName {
	private final static String BASE_NAME = "dsplayer";
	private final static String ARMV5TE = "armv5te";
	private final static String ARMV6 = "armv6";
	private final static String ARMV7A = "armv7a";
	private final static String NEON = "neon";
	private final static String VFPV3 = "vfpv3";
	private final static String VERSION = "v6";
	private final static String UNDER_LINE = "_";
	
	public LibraryName() {
	}

	/**
	 * ARMv7 adds "armv7a" plus "neon", or else "vfpv3" if present; other CPUs get "armv6" with
	 * LDREX/STREX, otherwise "armv5te". For example, ARMv7 with NEON gives "dsplayer_armv7a_neon".
	 */
	public static String getLibrayName() {
		String name = BASE_NAME;
		if ( CpuFeatures.hasArmv7() ) {
			name += UNDER_LINE + ARMV7A;
			if ( CpuFeatures.hasNeon() ) {
				name += UNDER_LINE + NEON;
			}else if ( CpuFeatures.hasVfpv3() ) {
				name += UNDER_LINE + VFPV3;
			}
		} else {
			if ( CpuFeatures.hasLDREXSTREX() ) {
				name += UNDER_LINE + ARMV6;
			} else {
				name += UNDER_LINE + ARMV5TE;
			}
		}
		return name;
	}
	
	public static String getVesionName() {
		String name = "";
		if ( CpuFeatures.hasArmv7() ) {
			name += ARMV7A;
			if ( CpuFeatures.hasNeon() ) {
				name += UNDER_LINE + NEON;
			}else if ( CpuFeatures.hasVfpv3() ) {
				name += UNDER_LINE + VFPV3;
			}
		} else {
			if ( CpuFeatures.hasLDREXSTREX() ) {
				name += ARMV6;
			} else {
				name += ARMV5TE;
			}
		}
		return name;
	}
	
	/**
	 * With files dir /data/data/p/files and name N, it tries /data/data/p/lib/libN.so, then
	 * /data/data/p/files/libN_v6.so, then /data/data/p.V/lib/libN_v6.so, where V is getVesionName.
	 * Returns null if none exists.
	 */
	public static String getLibPath() {
		String filesPath = HomeActivity.getAppContext().getFilesDir().getParent()+"/lib";
		final String libName = LibraryName.getLibrayName();
		String refFile = "lib"+libName+".so";
		String path = filesPath+"/"+refFile;
		File file = new File(path);
		if ( file.exists() == false ) {
			filesPath = HomeActivity.getAppContext().getFilesDir().getAbsolutePath();
			refFile = "lib"+libName+"_"+VERSION+".so";
			path = filesPath+"/"+refFile;
			file = new File(path);
			if ( file.exists() == false ) {
				filesPath = HomeActivity.getAppContext().getFilesDir().getParent();
				filesPath += "."+LibraryName.getVesionName()+"/lib";

				path = filesPath+"/"+refFile;
				file = new File(path);
				if ( file.exists() == false ) {
					path = null;
				}
			}
		}
		return path;
	}

}
