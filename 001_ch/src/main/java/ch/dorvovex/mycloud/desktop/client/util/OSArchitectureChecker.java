/*
 * Classifies the running OS and processor from the os.name and os.arch system properties and the
 * SystemUtils flags. getPlatform gives a coarse platform label and the three is* checks test
 * os.arch by substring. main prints both a hand-made classification and getPlatform's label for
 * manual inspection.
 */
package ch.dorvovex.mycloud.desktop.client.util;

import java.util.Locale;

import org.apache.commons.lang3.SystemUtils;

public class OSArchitectureChecker {



    /**
     * Returns "windows-arm" or "windows" on Windows, "mac" on macOS and the raw OS name anywhere
     * else, so every branch replaces the "unknown" start value.
     */
    public static String getPlatform() {
        String platform = "unknown";
        if (SystemUtils.IS_OS_WINDOWS) {
            if (isArm()) {
                platform = "windows-arm";
            }else {
                platform = "windows";
            }
        } else if (SystemUtils.IS_OS_MAC_OSX) {
            platform = "mac";
        }
        else {
            platform = SystemUtils.OS_NAME;
        }
        return platform;
    }

    public static boolean isArm()  {
        final String osArch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        // True only on Windows, so an ARM os.arch on any other OS still returns false.
        return SystemUtils.IS_OS_WINDOWS && (osArch.contains("aarch64") || osArch.contains("arm") );
    }



    public static boolean isX64()  {
        final String osArch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        return  osArch.contains("amd64") || osArch.contains("x86_64") ;
    }

    public static boolean isX86()  {
        final String osArch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        // Excludes the 64-bit names because "x86_64" also contains "x86"; for example "x86" gives
        // true and "x86_64" gives false.
        return  osArch.contains("x86") && !osArch.contains("amd64") && !osArch.contains("x86_64");
    }


    public static void main(String[] args)
    {
        String osName = System.getProperty("os.name").toLowerCase();
        String osArch = System.getProperty("os.arch").toLowerCase();

        if (osName.contains("win")) {  // CHECK FOR WINDOWS
            if (osArch.contains("aarch64") || osArch.contains("arm") ) {  // CHECK FOR ARM
                System.out.println("The system is running on Windows ARM.");
            } else if (osArch.contains("amd64") || osArch.contains("x86_64") ) {  // CHECK FOR X64
                System.out.println("The system is running on Windows x64.");
            } else if (osArch.contains("x86") ) {  // CHECK FOR X86
                System.out.println("The system is running on Windows x86.");
            } else {
                System.out.println("Unknown Windows architecture: " + osArch);
            }
        } else {
            System.out.println("The system is not running on Windows.");
        }
        System.out.println("--> getPlatform()." + getPlatform());
    }
}
