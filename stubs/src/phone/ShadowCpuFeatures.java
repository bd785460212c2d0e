// Stand-in for the device's CPU probe (the native cpufeatures library, not rebuilt here):
// the phone reports one ARMv7 core with NEON and VFPv3.
package phone;

import com.gartevel.player.CpuFeatures;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CpuFeatures.class)
public class ShadowCpuFeatures {

	@Implementation
	protected static int getCpuCount() {
		return 1;
	}

	@Implementation
	protected static int getCpuFamily() {
		return CpuFeatures.ANDROID_CPU_FAMILY_ARM;
	}

	@Implementation
	protected static boolean hasNeon() {
		return true;
	}

	@Implementation
	protected static boolean hasVfpv3() {
		return true;
	}

	@Implementation
	protected static boolean hasArmv7() {
		return true;
	}

	@Implementation
	protected static boolean hasLDREXSTREX() {
		return true;
	}
}
