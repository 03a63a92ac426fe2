package app.floorplan;

import javax.swing.JDialog;

/**
 * License code dialog.
 *
 */
public final class LicenseCodeDialog extends JDialog {

    /**
     * Maps a license type letter to its number: 'R' gives 1, 'A' gives 3, anything else 0.
     */
    public static int decodeLicenseType(final char licensetype) {
        // The comparison is case sensitive: 'r' and 'a' give 0.
        if (licensetype == 'R') {
            return 1;
        } else if (licensetype == 'A') {
            return 3;
        } else {
            return 0;
        }
    }

}
