/*
 * Checks that DeviceUtil.getInstance returns the same object each time, and compares its core
 * count and top CPU frequency with values the test reads itself from the Linux sysfs files of the
 * machine it runs on.
 */
package com.radaee.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilTest {
    @Test
    public void readsTheCoreCountAndTopFrequencyOfThisMachine() throws Exception {
        DeviceUtil util = DeviceUtil.getInstance();
        util.init();

        assertSame(util, DeviceUtil.getInstance());
        int cores = 0;
        // Only cpu0 to cpu9 are counted, and at least one core is expected when none of these
        // exist.
        for (int i = 0; i < 10; i++) {
            if (new File("/sys/devices/system/cpu/cpu" + i).exists()) {
                cores++;
            }
        }
        assertEquals(Math.max(cores, 1), util.getNumCores());
        File freq = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        // An unreadable frequency file leaves 1024 * 1024, so 1.0 is expected; a reading of
        // 2400000 kHz gives 2400000 / 1048576 ≈ 2.289.
        float khz = 1024 * 1024;
        if (freq.canRead()) {
            BufferedReader reader = new BufferedReader(new FileReader(freq));
            khz = Integer.parseInt(reader.readLine().trim());
            reader.close();
        }
        assertEquals(khz / 1024 / 1024, util.getMaxCpuFreq(), 1e-6);
    }
}
