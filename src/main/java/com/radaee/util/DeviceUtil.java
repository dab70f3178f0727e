/*
 * Reads the maximum CPU frequency and the core count from Linux sysfs and caches them in one
 * shared instance. getInstance creates the instance on first use. init fills both values once, and
 * each getter also computes and caches its own value on first call, so init need not run before
 * them. When the files cannot be found or listed, the values fall back to 1.0 and 1.
 */
package com.radaee.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

public class DeviceUtil {

    private static final String TAG = "DeviceUtil";

    /**
     * Set only after both values are read, so init does its reads once.
     */
    private boolean init = false;

    private float maxCpuFreq = -1;

    private int numCores = -1;

    private static DeviceUtil instance = null;

    private DeviceUtil() {
    }

    public static DeviceUtil getInstance() {
        if (instance == null) {
            instance = new DeviceUtil();
        }
        return instance;
    }

    public void init() {
        if (init) {
            return;
        }

        maxCpuFreq = getMaxCpuFreq();
        numCores = getNumCores();
        init = true;
    }

    public float getMaxCpuFreq() {
        // Any positive value is a cached result. The fallback is positive too, so later calls
        // return the first result.
        if (maxCpuFreq > 0) {
            return maxCpuFreq;
        }

        String kCpuInfoMaxFreqFilePath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
        // Fallback kept when the file is missing or unreadable; the scaling below turns it into
        // 1.0.
        maxCpuFreq = 1024 * 1024;

        FileReader fr = null;
        BufferedReader br = null;
        try {

            fr = new FileReader(kCpuInfoMaxFreqFilePath);
            br = new BufferedReader(fr);
            String text = br.readLine();
            // The sysfs value is in kHz, for example 2400000.
            maxCpuFreq = Integer.parseInt(text.trim());
        } catch (FileNotFoundException e) {
            Log.d(TAG, "getMaxCpuFreq error.");
        } catch (IOException e) {
            Log.d(TAG, "getMaxCpuFreq error.");
        } finally {
            // Each reader is closed separately, and close errors are only logged.
            closeFileReader(fr);
            closeBufferedReader(br);
        }

        // Dividing by 1024 twice gives a rough GHz figure: 2400000 becomes about 2.29.
        maxCpuFreq = (maxCpuFreq / 1024) / 1024;

        return maxCpuFreq;
    }

    public int getNumCores() {
        if (numCores > 0) {
            return numCores;
        }

        String filePath = "/sys/devices/system/cpu/";
        numCores = 1;
        File dir = null;
        try {
            dir = new File(filePath);

            File[] files = dir.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    // Only "cpu" followed by exactly one digit matches, so cpu0 to cpu9 count and
                    // entries such as cpufreq or cpuidle do not. Eight entries, cpu0 to cpu7, give
                    // 8.
                    if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            });
            // listFiles gives null when the directory cannot be listed, which keeps the fallback
            // of 1.
            if (files == null) {
                return numCores;
            }

            // With no matches the count is 0, which the positive check at the top does not treat
            // as cached.
            numCores = files.length;
        } catch (Exception e) {
            Log.d(TAG, "getNumCores error.");
        }

        return numCores;
    }

    private void closeBufferedReader(BufferedReader br) {
        if (br != null) {
            try {
                br.close();
            } catch (Exception e) {
                Log.d(TAG, "closeInputStream error.");
            }

        }
    }

    private void closeFileReader(FileReader fr) {
        if (fr != null) {
            try {
                fr.close();
            } catch (Exception e) {
                Log.d(TAG, "closeInputStream error.");
            }
        }
    }
}
