// Stand-in for the licence key check, which is not part of this source: it refuses every key.
package app.config;

/**
 * No key is valid, every key counts as expired, the trial counts as expired and no device may be
 * added. The only built-in key is the serial that the licence dialog's Demo button fills in.
 */
public final class LicenseKey {

    private LicenseKey() {
    }

    public static boolean isValidKey(String owner, String company, String key) {
        return false;
    }

    public static boolean isValidForYear(String owner, String company, String key) {
        return false;
    }

    public static char[] getDefaultKey() {
        return "NW834-S2Z5G-7EG42-DDF89-43UPX".toCharArray();
    }

    /**
     * True means expired (UPSnmp.setValueChecked).
     */
    public static boolean isKeyAccepted(String key) {
        return true;
    }

    /**
     * No key holds a valid year.
     */
    public static int getYearFromKey(String key) {
        return 0;
    }

    public static boolean isTrialExpired() {
        return true;
    }

    public static Integer getLicenseLimit() {
        return 0;
    }
}
