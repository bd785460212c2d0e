/*
 * Exposes static native queries about the device CPU, backed by a native library that is loaded
 * when the class is initialised.
 */
package com.gartevel.player;

/*
 * Android CPU feature detection interface 
 */
public class CpuFeatures {

    static {
        // Runs before any native method can be called; if the library cannot be found, this throws
        // UnsatisfiedLinkError.
        System.loadLibrary("cpufeatures");
    }

    public static native int getCpuCount();

    public static native int getCpuFamily();

    public static native boolean hasNeon();

    public static native boolean hasVfpv3();

    public static native boolean hasArmv7();

    public static native boolean hasLDREXSTREX();

    public static final int CPU_FAMILY_UNKNOWN = 0;
    public static final int ANDROID_CPU_FAMILY_ARM = 1;
    public static final int ANDROID_CPU_FAMILY_X86 = 2;

}
