/*
 * Static helpers that test strings against fixed regular expressions, format byte counts in steps
 * of 1024 and accept four image MIME types. Each check compiles its pattern on every call.
 */
package com.lenovo.homecloudpad.utils;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonUtil {


    public static boolean checkEmail(String email) {

        String execRegEmail = "^([a-zA-Z0-9-_\\.]+@([a-zA-Z0-9-]+[\\.]{1})+[a-zA-Z0-9-]+)$";

        Pattern pattern = Pattern.compile(execRegEmail);

        Matcher matcher = pattern.matcher(email);

        return matcher.matches();
    }

    /**
     * Accepts exactly eleven characters: a three-digit prefix from the 13, 15 or 18 groups in the
     * pattern, followed by eight digits.
     */
    public static boolean checkPhoneNumber(String value) {
        String execRegPhoneNumber = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";

        Pattern pattern = Pattern.compile(execRegPhoneNumber);

        Matcher matcher = pattern.matcher(value);

        return matcher.matches();
    }

    /**
     * Accepts 8 to 20 characters that contain both a digit and a non-digit, or both a letter and a
     * non-letter.
     */
    public static boolean validateDate(String password) {
        String regExPassword = "^(((?=.*[\\d].*)(?=.*[\\D].*))|((?=.*[a-zA-Z].*)(?=.*[^a-zA-Z].*))).{8,20}$";
        Pattern pattern = Pattern.compile(regExPassword);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }

    /**
     * Accepts 8 to 20 word characters or listed symbols, but rejects a value made only of digits,
     * only of letters, or only of those symbols.
     */
    public static boolean validateLenovoPassword(String password) {
        String execRegPassword = "(?!^(\\d+|[a-zA-Z]+|[~!@#$%^&*?_\\.>\\-\\=\\+<\\(\\),\\[\\];:/]+)$)^[\\w~!@#$%^&*?_\\.>\\-\\=\\+<\\(\\),\\[\\];:/]{8,20}$";
        Pattern pattern = Pattern.compile(execRegPassword);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }

    public static boolean validatePassword(String password) {
        String execRegPassword = "^[a-zA-Z0-9_-]{5,20}$";
        Pattern pattern = Pattern.compile(execRegPassword);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }

    /**
     * Because the range starts at 0, the empty string passes.
     */
    public static boolean validateAccountName(String accountName) {
        String execRegAccountName = "^[a-zA-Z0-9_@\\.-]{0,32}$";
        Pattern pattern = Pattern.compile(execRegAccountName);
        Matcher matcher = pattern.matcher(accountName);
        return matcher.matches();
    }

    /**
     * Like the account name check, the empty string passes.
     */
    public static boolean validateDeviceName(String value) {
        String regExDeviceName = "^[a-zA-Z0-9-]{0,20}$";
        Pattern pattern = Pattern.compile(regExDeviceName);
        Matcher matcher = pattern.matcher(value);
        return matcher.matches();
    }

    /**
     * Divides by 1024 until the integer part reaches 0 or the units run out, formatting with two
     * decimals: 1536 gives 1.50KB and 500 gives 500.00B.
     */
    public static String getSize(long size) {
        long temp = 1024;
        float org_size = size;
        String sizeStr = "";
        DecimalFormat format = new DecimalFormat("0.00");
        String[] unitStrings = {"B", "KB", "M", "G", "T"};
        for (int i = 0; i < unitStrings.length; i++) {
            sizeStr = format.format(org_size) + unitStrings[i];
            size = size / temp;
            if (size == 0)
                break;
            org_size = org_size / temp;
        }
        return sizeStr;

    }
    /**
     * The comparison is exact and case-sensitive; null gives false.
     */
    public static boolean canPlayImage(String mimeType) {
        if ("image/jpeg".equals(mimeType) || "image/gif".equals(mimeType)
                || "image/png".equals(mimeType) || "image/bmp".equals(mimeType)) {
            return true;
        }
        return false;
    }
}
