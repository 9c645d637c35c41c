/*
 * Formats a byte count as a short readable string, picking B, KB, MB or GB by 1024-based
 * thresholds and showing two decimals unless both are zero.
 */
package com.belvivo.dataschool.util;

import java.text.DecimalFormat;

public class FileSizeUtil {

    public static String formatFileSize(long fileS) {
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "";
        if (fileS == 0) {
            fileSizeString = "0B";
        } else if (fileS < 1024) {
            // Bytes are not trimmed, so 500 becomes "500.00B"; every value from 1 to 1023 carries
            // ".00".
            fileSizeString = df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            double kb = fileS;
            // E.g. 1536 gives "1.50KB", while 2048 gives "2.00", which is trimmed below to "2KB".
            fileSizeString = df.format(kb / 1024);
            if (fileSizeString.endsWith(".00")) {
                fileSizeString = fileSizeString.substring(0, fileSizeString.lastIndexOf("."));
            }
            fileSizeString += "KB";
        } else if (fileS < 1073741824) {
            double mb = fileS;
            fileSizeString = df.format(mb / 1048576);
            if (fileSizeString.endsWith(".00")) {
                fileSizeString = fileSizeString.substring(0, fileSizeString.lastIndexOf("."));
            }
            fileSizeString += "MB";
        } else {
            double gb = fileS;
            fileSizeString = df.format(gb / 1073741824);
            if (fileSizeString.endsWith(".00")) {
                fileSizeString = fileSizeString.substring(0, fileSizeString.lastIndexOf("."));
            }
            fileSizeString += "GB";
        }
        return fileSizeString;
    }
}
