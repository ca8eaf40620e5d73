/*
 * Detects the processor architecture on Windows through native calls. The current path reads the
 * first CPU's Identifier value from the registry and keeps its first three letters, which
 * isProcessorArchitectureArm and main compare by name. An older path asks Kernel32 for native
 * system info and maps its code onto the PROCESSOR_ARCHITECTURE enum. CloseableSystemInfo lets
 * that native structure be released with try-with-resources.
 */
package ch.dorvovex.mycloud.desktop.client.util;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinReg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInfo {
    /**
     * Only the older lookup uses these values; UNKNOWN covers any code that its switch does not
     * list.
     */
    public enum PROCESSOR_ARCHITECTURE {
        AMD64,   // PROCESSOR_ARCHITECTURE_AMD64 - x64 (AMD or Intel)
        ARM64,   // PROCESSOR_ARCHITECTURE_ARM64
        ARM,     // PROCESSOR_ARCHITECTURE_ARM
        IA64,    // PROCESSOR_ARCHITECTURE_IA64 - Intel Itanium Processor Family (IPF)
        INTEL,   // PROCESSOR_ARCHITECTURE_INTEL - x86
        UNKNOWN
    }

    private final static Logger LOG = LoggerFactory.getLogger(SystemInfo.class);

    /**
     * Releases only JNA-allocated Memory; other kinds of pointer are left alone.
     */
    public static void freeMemory(final Pointer p) {
        if (p instanceof Memory) {
            ((Memory) p).close();
        }
    }

    static class CloseableSystemInfo extends WinBase.SYSTEM_INFO
            implements AutoCloseable {
        @Override
        public void close() {
            // Frees the native buffer behind the structure when the try-with-resources block ends.
            freeMemory(getPointer());
        }
    }


    public static String getProcessorArchitectureOld() {
        int processorArchitecture = -1;
        PROCESSOR_ARCHITECTURE archName = PROCESSOR_ARCHITECTURE.UNKNOWN;
        try (CloseableSystemInfo sysinfo = new CloseableSystemInfo()) {
            Kernel32.INSTANCE.GetNativeSystemInfo(sysinfo);

            // The switch below maps this code, any code outside its cases gives UNKNOWN, and the
            // enum name is returned as text.
            processorArchitecture = sysinfo.processorArchitecture.pi.wProcessorArchitecture.intValue();

            switch (processorArchitecture) {
                case 12:
                    archName = PROCESSOR_ARCHITECTURE.ARM64;
                    break;
                case 5:
                    archName = PROCESSOR_ARCHITECTURE.ARM;
                    break;
                case 9:
                    archName = PROCESSOR_ARCHITECTURE.AMD64;
                    break;
                case 6:
                    archName = PROCESSOR_ARCHITECTURE.IA64;
                    break;
                case 0:
                    archName = PROCESSOR_ARCHITECTURE.INTEL;
                    break;
                default:
                    archName = PROCESSOR_ARCHITECTURE.UNKNOWN;
                    break;
            }
            LOG.debug("Processor archName: {}", archName.toString());
        }
        return archName.toString();
    }

    public static boolean isProcessorArchitectureArm() {
        String processorArchitecture = getProcessorArchitecture();
        // True only for the exact strings "ARM" or "ARM64"; the empty string from a failed lookup
        // gives false.
        return switch (processorArchitecture) {
            case "ARM", "ARM64" -> true;
            default -> false;
        };
    }

    public static String getProcessorArchitecture(){
        String cpuIdentifier = "";
        final String cpuRegistryRoot = "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\";
        
        // Get the list of subkeys stored under the cpuRegistryRoot in HKEY_LOCAL_MACHINE hive.
        String[] processorIds = Advapi32Util.registryGetKeys(WinReg.HKEY_LOCAL_MACHINE, cpuRegistryRoot);

        // Check if there is at least one processor
        if (processorIds.length > 0) {
            // Build the full path to the first CPU's registry key
            String cpuRegistryPath = cpuRegistryRoot + processorIds[0];
            // A failed value read is logged and leaves the identifier empty, so the method returns
            // "" instead of throwing.
            try {
                // Read the "Identifier" value from the CPU's registry key
                cpuIdentifier = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, cpuRegistryPath, "Identifier");
            } catch (Win32Exception e ){
                LOG.warn("Failed to read CPU registry values: {}", e.getMessage());
            }
        }
        // Needs more than three characters, so an identifier of exactly three gives ""; for
        // example "abcdef" yields "ABC".
        if (!cpuIdentifier.isEmpty() && cpuIdentifier.length() > 3 ) {
            LOG.info("CPU Identifier: {}", cpuIdentifier);
            // Return the first three characters of the identifier, upper-cased
            return cpuIdentifier.substring(0, 3).toUpperCase();
        }
        return "";
    }





    /**
     * Logs the detected prefix and whether it counts as ARM, for checking by hand.
     */
    public static void main(String[] args) {
        String processorArchitecture = getProcessorArchitecture();
        LOG.info("ProcessorId {}  is ARM: {}", processorArchitecture,isProcessorArchitectureArm());
    }
}
