/*
 * Formats byte counts as short size strings with at most one decimal, using either fixed unit
 * labels or labels from localization.
 */
package ch.dorvovex.mycloud.desktop.client.util;

import ch.dorvovex.mycloud.desktop.client.ui.localization.LocalizationService;

import java.text.DecimalFormat;

public class FileInfoUtils {

    public static String formatSize(Long size) {
        if (size == null) {
            return "";
        }

        // Thresholds are decimal while divisors are binary, so 1,500,000 gives 1500000/1048576 ≈
        // 1.43, printed as 1.4 MB, and 1000 gives 0.98, printed as 1 KB.
        if (size >= 1000000000) {
            return new DecimalFormat("#.#").format(size / (1024.0 * 1024.0 * 1024.0)) + " GB";
        }

        if (size >= 1000000) {
            return new DecimalFormat("#.#").format(size / (1024.0 * 1024.0)) + " MB";
        }

        if (size >= 1000) {
            return new DecimalFormat("#.#").format(size / (1024.0)) + " KB";
        }

        // Sizes below 1000, including negative ones, are printed as a plain byte count.
        return size + " B";
    }

    public static String formatSize(LocalizationService localizationService, Long size) {
        if (size == null) {
            return "";
        }
        // Adds a terabyte step and takes the unit words from localization keys; the byte fallback
        // below uses two spaces before B.
        if (size >= 1000000000000L) {
            return new DecimalFormat("#.#").format(size / (1024.0 * 1024.0 * 1024.0 * 1024.0)) + " " + localizationService.getString("storage_usage_text_tb");
        }
        if (size >= 1000000000) {
            return new DecimalFormat("#.#").format(size / (1024.0 * 1024.0 * 1024.0)) + " " + localizationService.getString("storage_usage_text_gb");
        }

        if (size >= 1000000) {
            return new DecimalFormat("#.#").format(size / (1024.0 * 1024.0)) + " " + localizationService.getString("storage_usage_text_mb");
        }

        if (size >= 1000) {
            return new DecimalFormat("#.#").format(size / (1024.0)) + " " + localizationService.getString("storage_usage_text_kb");
        }

        return size + "  B";
    }
}
