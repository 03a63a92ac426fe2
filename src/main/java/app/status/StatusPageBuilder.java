/*
 * Builds a device's HTML status pages. It copies a prebuilt byte template held in WebServer and
 * overwrites bytes at fixed offsets with the device's text, links, numbers and colour codes.
 * buildPage fills the nominal-data template. buildPageByType picks one of three main-page
 * templates from the phase count and returns null for any other count. All fill methods share
 * helpers that format values into fixed-width slots, staging digits and text in the instance
 * buffers numBuf and textBuf, which is why the entry points and fill methods are synchronized.
 * Every offset is tied to its template's layout.
 */
package app.status;

import app.settings.DeviceNode;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class StatusPageBuilder
{
    /**
     * Status texts indexed by alarm position: writeMessages prints entry i when target.alarms[i]
     * is set, so entry 0 is empty and the order must match the alarm array.
     */
    private String[] statusMessages;
    
    /**
     * Sets the bar geometry: barScale 310 is the full bar height, and each other scale is the
     * reading that fills the whole bar. For example, a load of 110 gives 110 * 310 / 110 = 310.
     */
    public StatusPageBuilder() {
        // numBuf holds up to four digit bytes for writeNumber4, writeNumber3 and
        // writeNumberPadded; textBuf holds the 15 bytes of writeString15 with one byte spare.
        this.numBuf = new byte[4];
        this.textBuf = new byte[16];
        this.statusMessages = new String[] { "", "Battery bad\n", "On battery\n", "Low battery\n", "Depleted battery\n", "Temperature bad\n", "Input line bad\n", "Output line bad\n", "Output overload\n", "On bypass\n", "Bypass bad\n", "Output off as requested\n", "Ups off as requested\n", "Charger failed\n", "Ups output off\n", "Ups system off\n", "Fan failure\n", "Fuse failure\n", "General fault\n", "Diagnostic test failed\n", "Communications lost\n", "Awaiting power\n", "Shutdown pending\n", "Shutdown imminent\n", "Test in progress\n" };
        final String[] ascaErrString = { "SCI Failure", "EEPROM Failure", "Grid fault", "Impedance fault", "Relay Failure", "Consistent fault", "DC INJ High", "PV over voltage", "Over temperature", "Ground I fault", "No Utility", "High DC Bus", "Low DC Bus", "Ref 2.5V Fault", "DC Sensor Fault", "GFCI Failure" };
        this.barScale = 310;
        // voltageScale is a span, not a maximum: input voltages are offset by 150 first, so 150
        // maps to 0 and 280 maps to (280 - 150) * 310 / 130 = 310.
        this.voltageScale = 130;
        this.powerScale = 110;
        this.currentScale = 100;
        this.energyScale = 120;
    }
    
    public synchronized byte[] buildPage(final DeviceNode target) {
        // Cloning first keeps the patches off the template kept in WebServer; each call returns a
        // fresh array that the caller owns.
        return this.fillNominalData(WebServer.nominalData.clone(), target);
    }
    
    /**
     * Chooses the template by phase count: 1 gives the MM layout, 3 the TM layout and 4 the TT
     * layout; callers must handle null for any other value.
     */
    public synchronized byte[] buildPageByType(final DeviceNode target) {
        switch (target.phases) {
            default: {
                return null;
            }
            case 1: {
                return this.fillMainPageMM(WebServer.mainPageMM.clone(), target);
            }
            case 3: {
                return this.fillMainPageTM(WebServer.mainPageTM.clone(), target);
            }
            case 4: {
                return this.fillMainPageTT(WebServer.mainPageTT.clone(), target);
            }
        }
    }
    
    /**
     * Fills the layout chosen for phases 4: three input voltage gauges, three load gauges, output
     * and bypass voltages on three lines, plus the battery, autonomy and frequency fields;
     * target.inputVoltages needs at least three entries.
     */
    private synchronized byte[] fillMainPageTT(final byte[] data, final DeviceNode target) {
        this.writeString15(data, 1257, target.manufacturer);
        this.writeString15(data, 1404, target.model);
        this.writeString15(data, 1551, target.description);
        String address = "";
        // If the local host name cannot be resolved the exception is dropped and address stays
        // empty, so the three links below start with a bare '/'.
        try {
            address = InetAddress.getLocalHost().getHostName() + ":" + HttpServer.port;
        }
        catch (UnknownHostException ex) {}
        // writeAscii writes the timestamp text whole with no padding, so template bytes after it
        // keep their values whatever the locale's length.
        writeAscii(data, 2211, "<font size=\"2\">" + target.lastUpdate.toLocaleString() + "</font>");
        // The closing quote and semicolon are written along with each link, so the template slot
        // ends where the link text ends.
        writeAscii(data, 2710, address + '/' + target.getPathName() + "?op=forceRefresh\";");
        writeAscii(data, 3089, address + '/' + target.getPathName() + "?op=viewStatus\";");
        writeAscii(data, 3524, address + '/' + target.getPathName() + "?op=viewLog\";");
        // The two-byte status text and its colour are written as a pair; "N " keeps the same
        // length as "FF" because writeAscii overwrites exactly as many bytes as it is given.
        if (target.isNormal()) {
            writeAscii(data, 4371, "N ");
            writeAscii(data, 4401, "00FF00");
        }
        else {
            writeAscii(data, 4371, "FF");
            writeAscii(data, 4401, "C0C0C0");
        }
        // hasAlarm2 drives two lamps with opposite colours: the first is green when it is clear
        // and the second green when it is set, so exactly one of them is lit.
        if (!target.hasAlarm2()) {
            writeAscii(data, 4582, "00FF00");
        }
        else {
            writeAscii(data, 4582, "C0C0C0");
        }
        if (target.hasAlarm2()) {
            writeAscii(data, 4761, "00FF00");
        }
        else {
            writeAscii(data, 4761, "C0C0C0");
        }
        if (target.hasAlarm3()) {
            writeAscii(data, 4941, "FFFF00");
        }
        else {
            writeAscii(data, 4941, "C0C0C0");
        }
        if (target.hasAlarm9()) {
            writeAscii(data, 5119, "FFFF00");
        }
        else {
            writeAscii(data, 5119, "C0C0C0");
        }
        // Each of these alarm rows sets two colours: yellow and red when the alarm is active,
        // black and grey when it is not.
        if (target.hasAlarm8()) {
            writeAscii(data, 5358, "FFFF00");
            writeAscii(data, 5385, "FF0000");
        }
        else {
            writeAscii(data, 5358, "000000");
            writeAscii(data, 5385, "C0C0C0");
        }
        if (target.hasAlarm5()) {
            writeAscii(data, 5558, "FFFF00");
            writeAscii(data, 5585, "FF0000");
        }
        else {
            writeAscii(data, 5558, "000000");
            writeAscii(data, 5585, "C0C0C0");
        }
        if (target.hasAnyAlarm14()) {
            writeAscii(data, 5758, "FFFF00");
            writeAscii(data, 5785, "FF0000");
        }
        else {
            writeAscii(data, 5758, "000000");
            writeAscii(data, 5785, "C0C0C0");
        }
        if (target.hasAnyAlarm6()) {
            writeAscii(data, 5949, "FFFF00");
            writeAscii(data, 5976, "FF0000");
        }
        else {
            writeAscii(data, 5949, "000000");
            writeAscii(data, 5976, "C0C0C0");
        }
        // Each gauge writes four values: the reading, the bar height, the bar colour and the
        // unfilled height. For 230 the height is (230 - 150) * 310 / 130 = 190 and the rest is 310
        // - 190 = 120. For 100 the height is -119, which writeNumber3 prints as 0, and the rest,
        // 429, is cut to 310 by clampScale.
        this.writeNumber3(data, 6958, target.inputVoltages[0]);
        this.writeNumber3(data, 7292, (target.inputVoltages[0] - 150) * this.barScale / this.voltageScale);
        writeAscii(data, 7323, colorFor(0, target.inputVoltages[0]));
        this.writeNumber3(data, 7377, clampScale(310 - (target.inputVoltages[0] - 150) * this.barScale / this.voltageScale));
        this.writeNumber3(data, 7723, target.inputVoltages[1]);
        this.writeNumber3(data, 8057, (target.inputVoltages[1] - 150) * this.barScale / this.voltageScale);
        writeAscii(data, 8088, colorFor(0, target.inputVoltages[1]));
        this.writeNumber3(data, 8142, clampScale(310 - (target.inputVoltages[1] - 150) * this.barScale / this.voltageScale));
        this.writeNumber3(data, 8469, target.inputVoltages[2]);
        this.writeNumber3(data, 8803, (target.inputVoltages[2] - 150) * this.barScale / this.voltageScale);
        writeAscii(data, 8834, colorFor(0, target.inputVoltages[2]));
        this.writeNumber3(data, 8888, clampScale(310 - (target.inputVoltages[2] - 150) * this.barScale / this.voltageScale));
        // Loads use no offset: 55 gives 55 * 310 / 110 = 155 for both the filled and unfilled
        // parts. Above 110 the remainder goes negative and writeNumber3 prints it as 0.
        this.writeNumber3(data, 9405, target.loadL1);
        this.writeNumber3(data, 9739, target.loadL1 * this.barScale / this.powerScale);
        writeAscii(data, 9770, colorFor(1, target.loadL1));
        this.writeNumber3(data, 9824, clampScale(310 - target.loadL1 * this.barScale / this.powerScale));
        this.writeNumber3(data, 10150, target.loadL2);
        this.writeNumber3(data, 10484, target.loadL2 * this.barScale / this.powerScale);
        writeAscii(data, 10515, colorFor(1, target.loadL2));
        this.writeNumber3(data, 10569, clampScale(310 - target.loadL2 * this.barScale / this.powerScale));
        this.writeNumber3(data, 10896, target.loadL3);
        this.writeNumber3(data, 11230, target.loadL3 * this.barScale / this.powerScale);
        writeAscii(data, 11261, colorFor(1, target.loadL3));
        this.writeNumber3(data, 11315, clampScale(310 - target.loadL3 * this.barScale / this.powerScale));
        // Battery level uses currentScale 100, so 80 gives a height of 248 and a rest of 62, and
        // colorFor(3, 80) returns green.
        this.writeNumber3(data, 11808, target.batteryLevel);
        this.writeNumber3(data, 12157, target.batteryLevel * this.barScale / this.currentScale);
        writeAscii(data, 12188, colorFor(3, target.batteryLevel));
        this.writeNumber3(data, 12242, clampScale(310 - target.batteryLevel * this.barScale / this.currentScale));
        // batteryVoltage is shown whole by writeTwoDigits, while the bar uses a tenth of it. For
        // 540 the bar is 54.0 * 310 / 120 = 139.5, cast to 139, leaving 171; colorFor(0, 54)
        // compares 54 with the 255 and 270 limits and gives green.
        writeTwoDigits(data, 12536, (int)target.batteryVoltage);
        this.writeNumber3(data, 12881, (int)(target.batteryVoltage / 10.0f * this.barScale / this.energyScale));
        writeAscii(data, 12912, colorFor(0, (int)(target.batteryVoltage / 10.0f)));
        this.writeNumber3(data, 12966, clampScale(310 - (int)(target.batteryVoltage / 10.0f * this.barScale / this.energyScale)));
        // Output and bypass voltages are printed only, with no bar or colour.
        this.writeNumber3(data, 14019, target.outputVoltageL1);
        this.writeNumber3(data, 14211, target.bypassL1);
        // The autonomy colour uses colorFor case 2, where larger values are better, and the value
        // gets a four-character slot.
        writeAscii(data, 14364, colorFor(2, target.autonomy));
        this.writeNumber4(data, 14423, target.autonomy);
        this.writeNumber3(data, 14626, target.outputVoltageL2);
        this.writeNumber3(data, 14818, target.bypassL2);
        this.writeNumber3(data, 15125, target.outputVoltageL3);
        this.writeNumber3(data, 15317, target.bypassL3);
        // Frequencies are truncated to whole numbers before writeNumberPadded splits them around a
        // byte the template keeps.
        this.writeNumberPadded(data, 15599, (int)target.outputFrequency);
        this.writeNumberPadded(data, 15774, (int)target.bypassFrequency);
        return data;
    }
    
    /**
     * Fills the layout used for phases 1: one input voltage gauge and one load gauge, the battery
     * gauges, output and bypass on L1, autonomy and frequencies, each at offsets of its own.
     */
    private synchronized byte[] fillMainPageMM(final byte[] data, final DeviceNode target) {
        this.writeString15(data, 1288, target.manufacturer);
        this.writeString15(data, 1450, target.model);
        this.writeString15(data, 1612, target.description);
        String address = "";
        try {
            address = InetAddress.getLocalHost().getHostName() + ":" + HttpServer.port;
        }
        catch (UnknownHostException ex) {}
        writeAscii(data, 2272, "<font size=\"2\">" + target.lastUpdate.toLocaleString() + "</font>");
        writeAscii(data, 2771, address + '/' + target.getPathName() + "?op=forceRefresh\";");
        writeAscii(data, 3210, address + '/' + target.getPathName() + "?op=viewStatus\";");
        writeAscii(data, 3645, address + '/' + target.getPathName() + "?op=viewLog\";");
        if (target.isNormal()) {
            writeAscii(data, 4551, "N ");
            writeAscii(data, 4617, "00FF00");
        }
        else {
            writeAscii(data, 4551, "FF");
            writeAscii(data, 4617, "C0C0C0");
        }
        if (!target.hasAlarm2()) {
            writeAscii(data, 4859, "00FF00");
        }
        else {
            writeAscii(data, 4859, "C0C0C0");
        }
        if (target.hasAlarm2()) {
            writeAscii(data, 5100, "00FF00");
        }
        else {
            writeAscii(data, 5100, "C0C0C0");
        }
        if (target.hasAlarm3()) {
            writeAscii(data, 5342, "FFFF00");
        }
        else {
            writeAscii(data, 5342, "C0C0C0");
        }
        if (target.hasAlarm9()) {
            writeAscii(data, 5582, "FFFF00");
        }
        else {
            writeAscii(data, 5582, "C0C0C0");
        }
        if (target.hasAlarm8()) {
            writeAscii(data, 5867, "FFFF00");
            writeAscii(data, 5894, "FF0000");
        }
        else {
            writeAscii(data, 5867, "000000");
            writeAscii(data, 5894, "C0C0C0");
        }
        if (target.hasAlarm5()) {
            writeAscii(data, 6113, "FFFF00");
            writeAscii(data, 6140, "FF0000");
        }
        else {
            writeAscii(data, 6113, "000000");
            writeAscii(data, 6140, "C0C0C0");
        }
        if (target.hasAnyAlarm14()) {
            writeAscii(data, 6376, "FFFF00");
            writeAscii(data, 6403, "FF0000");
        }
        else {
            writeAscii(data, 6376, "000000");
            writeAscii(data, 6403, "C0C0C0");
        }
        if (target.hasAnyAlarm6()) {
            writeAscii(data, 6630, "FFFF00");
            writeAscii(data, 6657, "FF0000");
        }
        else {
            writeAscii(data, 6630, "000000");
            writeAscii(data, 6657, "C0C0C0");
        }
        this.writeNumber3(data, 7720, target.inputVoltages[0]);
        this.writeNumber3(data, 8087, (target.inputVoltages[0] - 150) * this.barScale / this.voltageScale);
        writeAscii(data, 8118, colorFor(0, target.inputVoltages[0]));
        this.writeNumber3(data, 8206, clampScale(310 - (target.inputVoltages[0] - 150) * this.barScale / this.voltageScale));
        this.writeNumber3(data, 9172, target.loadL1);
        this.writeNumber3(data, 9551, target.loadL1 * this.barScale / this.powerScale);
        writeAscii(data, 9582, colorFor(1, target.loadL1));
        this.writeNumber3(data, 9670, clampScale(310 - target.loadL1 * this.barScale / this.powerScale));
        this.writeNumber3(data, 10615, target.batteryLevel);
        this.writeNumber3(data, 10982, target.batteryLevel * this.barScale / this.currentScale);
        writeAscii(data, 11013, colorFor(3, target.batteryLevel));
        this.writeNumber3(data, 11067, clampScale(310 - target.batteryLevel * this.barScale / this.currentScale));
        writeTwoDigits(data, 11390, (int)target.batteryVoltage);
        this.writeNumber3(data, 11759, (int)(target.batteryVoltage / 10.0f * this.barScale / this.energyScale));
        writeAscii(data, 11790, colorFor(0, (int)(target.batteryVoltage / 10.0f)));
        this.writeNumber3(data, 11844, clampScale(310 - (int)(target.batteryVoltage / 10.0f * this.barScale / this.energyScale)));
        this.writeNumber3(data, 12989, target.outputVoltageL1);
        this.writeNumber3(data, 13258, target.bypassL1);
        writeAscii(data, 13447, colorFor(2, target.autonomy));
        this.writeNumber4(data, 13506, target.autonomy);
        if (target.description.startsWith("SWM008") || target.description.startsWith("SWM016")) {
            // Patch HTML comment markers into this page's copy of the template to hide sections for these models
            data[10411] = 33;
            // 33 is '!' and 45 is '-' in ASCII; each '!--' triple is paired with a later '--'
            // pair, and the 13 bytes at 12707 are blanked with spaces (32).
            data[10412] = 45;
            data[10413] = 45;
            data[11168] = 45;
            data[11169] = 45;
            for (int i = 0; i < 13; ++i) {
                data[i + 12707] = 32;
            }
            data[13384] = 33;
            data[13385] = 45;
            data[13386] = 45;
            data[13514] = 45;
            data[13515] = 45;
        }
        this.writeNumberPadded(data, 13741, (int)target.outputFrequency);
        this.writeNumberPadded(data, 13967, (int)target.bypassFrequency);
        return data;
    }
    
    /**
     * Fills the layout used for phases 3: three input voltage gauges but a single load, output and
     * bypass on L1, with the same battery, autonomy and frequency fields as the other layouts.
     */
    private synchronized byte[] fillMainPageTM(final byte[] data, final DeviceNode target) {
        this.writeString15(data, 1287, target.manufacturer);
        this.writeString15(data, 1449, target.model);
        this.writeString15(data, 1611, target.description);
        String address = "";
        try {
            address = InetAddress.getLocalHost().getHostName() + ":" + HttpServer.port;
        }
        catch (UnknownHostException ex) {}
        writeAscii(data, 2271, "<font size=\"2\">" + target.lastUpdate.toLocaleString() + "</font>");
        writeAscii(data, 2771, address + '/' + target.getPathName() + "?op=forceRefresh\";");
        writeAscii(data, 3210, address + '/' + target.getPathName() + "?op=viewStatus\";");
        writeAscii(data, 3645, address + '/' + target.getPathName() + "?op=viewLog\";");
        if (target.isNormal()) {
            writeAscii(data, 4547, "N ");
            writeAscii(data, 4613, "00FF00");
        }
        else {
            writeAscii(data, 4547, "FF");
            writeAscii(data, 4613, "C0C0C0");
        }
        if (!target.hasAlarm2()) {
            writeAscii(data, 4855, "00FF00");
        }
        else {
            writeAscii(data, 4855, "C0C0C0");
        }
        if (target.hasAlarm2()) {
            writeAscii(data, 5096, "00FF00");
        }
        else {
            writeAscii(data, 5096, "C0C0C0");
        }
        if (target.hasAlarm3()) {
            writeAscii(data, 5338, "FFFF00");
        }
        else {
            writeAscii(data, 5338, "C0C0C0");
        }
        if (target.hasAlarm9()) {
            writeAscii(data, 5578, "FFFF00");
        }
        else {
            writeAscii(data, 5578, "C0C0C0");
        }
        if (target.hasAlarm8()) {
            writeAscii(data, 5863, "FFFF00");
            writeAscii(data, 5890, "FF0000");
        }
        else {
            writeAscii(data, 5863, "000000");
            writeAscii(data, 5890, "C0C0C0");
        }
        if (target.hasAlarm5()) {
            writeAscii(data, 6109, "FFFF00");
            writeAscii(data, 6136, "FF0000");
        }
        else {
            writeAscii(data, 6109, "000000");
            writeAscii(data, 6136, "C0C0C0");
        }
        if (target.hasAnyAlarm14()) {
            writeAscii(data, 6372, "FFFF00");
            writeAscii(data, 6399, "FF0000");
        }
        else {
            writeAscii(data, 6372, "000000");
            writeAscii(data, 6399, "C0C0C0");
        }
        if (target.hasAnyAlarm6()) {
            writeAscii(data, 6626, "FFFF00");
            writeAscii(data, 6653, "FF0000");
        }
        else {
            writeAscii(data, 6626, "000000");
            writeAscii(data, 6653, "C0C0C0");
        }
        this.writeNumber3(data, 7749, target.inputVoltages[0]);
        this.writeNumber3(data, 8116, (target.inputVoltages[0] - 150) * this.barScale / this.voltageScale);
        writeAscii(data, 8147, colorFor(0, target.inputVoltages[0]));
        this.writeNumber3(data, 8201, clampScale(310 - (target.inputVoltages[0] - 150) * this.barScale / this.voltageScale));
        this.writeNumber3(data, 8558, target.inputVoltages[1]);
        this.writeNumber3(data, 8925, (target.inputVoltages[1] - 150) * this.barScale / this.voltageScale);
        writeAscii(data, 8956, colorFor(0, target.inputVoltages[1]));
        this.writeNumber3(data, 9010, clampScale(310 - (target.inputVoltages[1] - 150) * this.barScale / this.voltageScale));
        this.writeNumber3(data, 9367, target.inputVoltages[2]);
        this.writeNumber3(data, 9734, (target.inputVoltages[2] - 150) * this.barScale / this.voltageScale);
        writeAscii(data, 9765, colorFor(0, target.inputVoltages[2]));
        this.writeNumber3(data, 9819, clampScale(310 - (target.inputVoltages[2] - 150) * this.barScale / this.voltageScale));
        this.writeNumber3(data, 10402, target.loadL1);
        this.writeNumber3(data, 10781, target.loadL1 * this.barScale / this.powerScale);
        writeAscii(data, 10812, colorFor(1, target.loadL1));
        this.writeNumber3(data, 10900, clampScale(310 - target.loadL1 * this.barScale / this.powerScale));
        this.writeNumber3(data, 11845, target.batteryLevel);
        this.writeNumber3(data, 12212, target.batteryLevel * this.barScale / this.currentScale);
        writeAscii(data, 12243, colorFor(3, target.batteryLevel));
        this.writeNumber3(data, 12297, clampScale(310 - target.batteryLevel * this.barScale / this.currentScale));
        writeTwoDigits(data, 12620, (int)target.batteryVoltage);
        this.writeNumber3(data, 12989, (int)(target.batteryVoltage / 10.0f * this.barScale / this.energyScale));
        writeAscii(data, 13020, colorFor(0, (int)(target.batteryVoltage / 10.0f)));
        this.writeNumber3(data, 13074, clampScale(310 - (int)(target.batteryVoltage / 10.0f * this.barScale / this.energyScale)));
        this.writeNumber3(data, 14219, target.outputVoltageL1);
        this.writeNumber3(data, 14488, target.bypassL1);
        writeAscii(data, 14677, colorFor(2, target.autonomy));
        this.writeNumber4(data, 14736, target.autonomy);
        this.writeNumberPadded(data, 14971, (int)target.outputFrequency);
        this.writeNumberPadded(data, 15197, (int)target.bypassFrequency);
        return data;
    }
    
    /**
     * Fills the nominal-data template: identity strings and links as on the main pages, with
     * op=view as the second link, then the UPS name, attached devices, a tenth of the battery
     * voltage, a code built from description, the active alarm messages, a block of lamp colours
     * and the battery level.
     */
    private synchronized byte[] fillNominalData(final byte[] data, final DeviceNode target) {
        this.writeString15(data, 1632, target.manufacturer);
        this.writeString15(data, 1794, target.model);
        this.writeString15(data, 1956, target.description);
        String address = "";
        try {
            address = InetAddress.getLocalHost().getHostName() + ":" + HttpServer.port;
        }
        catch (UnknownHostException ex) {}
        writeAscii(data, 2627, "<font size=\"2\">" + target.lastUpdate.toLocaleString() + "</font>");
        writeAscii(data, 3127, address + '/' + target.getPathName() + "?op=forceRefresh\";");
        writeAscii(data, 3566, address + '/' + target.getPathName() + "?op=view\";");
        writeAscii(data, 4001, address + '/' + target.getPathName() + "?op=viewLog\";");
        // upsName and attachedDevices are written at full length with no padding or limit, so the
        // template slots must be long enough for them.
        writeAscii(data, 5219, target.upsName);
        writeAscii(data, 5622, target.attachedDevices);
        // The battery voltage is shown as a tenth, truncated: 540 prints as ' 54'.
        this.writeNumber3(data, 6443, (int)(target.batteryVoltage / 10.0f));
        // The digit '0' (48) goes at 6849, and the first three characters of description fill
        // 6850, 6852 and 6853, leaving 6851 as it is in the template. description needs at least
        // three characters or charAt throws StringIndexOutOfBoundsException.
        data[6849] = 48;
        data[6850] = (byte) target.description.charAt(0);
        data[6852] = (byte) target.description.charAt(1);
        data[6853] = (byte) target.description.charAt(2);
        // Alarm messages fill the region from 7409, and writeMessages pads the rest of that region
        // with spaces.
        this.writeMessages(data, 7409, target);
        // Default colours for the fourteen lamps; the blocks below rewrite them according to
        // hasAlarm2 and hasAlarm9.
        writeAscii(data, 8384, "00FF00");
        writeAscii(data, 8684, "00FF00");
        writeAscii(data, 8930, "00FF00");
        writeAscii(data, 9205, "00FF00");
        writeAscii(data, 9461, "A0A0A0");
        writeAscii(data, 9905, "00FF00");
        writeAscii(data, 10056, "00FF00");
        writeAscii(data, 10160, "00FF00");
        writeAscii(data, 10360, "00FF00");
        writeAscii(data, 10485, "A0A0A0");
        writeAscii(data, 10668, "A0A0A0");
        writeAscii(data, 10773, "00FF00");
        writeAscii(data, 11532, "00FF00");
        writeAscii(data, 12535, "FFAA00");
        // With hasAlarm2 clear this block runs, and the hasAlarm9 branch below may then replace
        // it; with hasAlarm2 set, only the next block applies. The outcome: if hasAlarm2 is set,
        // its colours; if it is clear and hasAlarm9 is set, the hasAlarm9 colours; if both are
        // clear, these colours.
        if (!target.hasAlarm2()) {
            writeAscii(data, 8384, "A0A0A0");
            writeAscii(data, 8684, "A0A0A0");
            writeAscii(data, 8930, "A0A0A0");
            writeAscii(data, 9205, "00FF00");
            writeAscii(data, 9461, "00FF00");
            writeAscii(data, 9905, "00FF00");
            writeAscii(data, 10056, "00FF00");
            writeAscii(data, 10160, "00FF00");
            writeAscii(data, 10360, "00FF00");
            writeAscii(data, 10485, "00FF00");
            writeAscii(data, 10668, "00FF00");
            writeAscii(data, 10773, "00FF00");
            writeAscii(data, 11532, "A0A0A0");
            writeAscii(data, 12535, "A0A0A0");
        }
        if (target.hasAlarm2()) {
            writeAscii(data, 8384, "A0A0A0");
            writeAscii(data, 8684, "A0A0A0");
            writeAscii(data, 8930, "A0A0A0");
            writeAscii(data, 9205, "A0A0A0");
            writeAscii(data, 9461, "00FF00");
            writeAscii(data, 9905, "A0A0A0");
            writeAscii(data, 10056, "A0A0A0");
            writeAscii(data, 10160, "A0A0A0");
            writeAscii(data, 10360, "00FF00");
            writeAscii(data, 10485, "00FF00");
            writeAscii(data, 10668, "00FF00");
            writeAscii(data, 10773, "00FF00");
            writeAscii(data, 11532, "00FF00");
            // Only when hasAlarm2 is set does the lamp at 12535 follow autonomy through colorFor
            // case 2: autonomy 7 gives yellow and 3 gives red.
            writeAscii(data, 12535, colorFor(2, target.autonomy));
        }
        else if (target.hasAlarm9()) {
            writeAscii(data, 8384, "00FF00");
            writeAscii(data, 8684, "00FF00");
            writeAscii(data, 8930, "00FF00");
            writeAscii(data, 9205, "A0A0A0");
            writeAscii(data, 9461, "A0A0A0");
            writeAscii(data, 9905, "00FF00");
            writeAscii(data, 10056, "A0A0A0");
            writeAscii(data, 10160, "A0A0A0");
            writeAscii(data, 10360, "A0A0A0");
            writeAscii(data, 10485, "A0A0A0");
            writeAscii(data, 10668, "A0A0A0");
            writeAscii(data, 10773, "00FF00");
            writeAscii(data, 11532, "A0A0A0");
            writeAscii(data, 12535, "A0A0A0");
        }
        // Battery level is written as a plain three-character number, so 80 becomes ' 80'.
        this.writeNumber3(data, 12395, target.batteryLevel);
        return data;
    }
    
    /**
     * Maps a reading to an RGB hex colour by scale type. Types 0 and 1 treat high values as bad,
     * types 2 and 3 treat low values as bad, and any other type gives grey. Case 0: 256 to 269 is
     * yellow and 270 up is red. Case 1: 76 to 89 is yellow and 90 up is red. Case 2: 6 to 9 is
     * yellow and 5 or less is red. Case 3: 11 to 24 is yellow and 10 or less is red.
     */
    private static String colorFor(final int param, final int value) {
        switch (param) {
            default: {
                return "C0C0C0";
            }
            case 0: {
                if (value >= StatusPageBuilder.criticalHigh) {
                    return "FF0000";
                }
                // The single & evaluates both comparisons, with the same result as && since
                // neither has side effects; the upper bound already holds after the return above.
                if (value > StatusPageBuilder.warningHigh & value < StatusPageBuilder.criticalHigh) {
                    return "FFFF00";
                }
                return "00FF00";
            }
            case 1: {
                if (value >= StatusPageBuilder.criticalMid) {
                    return "FF0000";
                }
                if (value > StatusPageBuilder.warningMid & value < StatusPageBuilder.criticalMid) {
                    return "FFFF00";
                }
                return "00FF00";
            }
            case 2: {
                if (value >= StatusPageBuilder.okThreshold) {
                    return "00FF00";
                }
                if (value > StatusPageBuilder.cautionThreshold & value < StatusPageBuilder.okThreshold) {
                    return "FFFF00";
                }
                return "FF0000";
            }
            case 3: {
                // Case 3 uses literal limits instead of the static threshold fields.
                if (value >= 25) {
                    return "00FF00";
                }
                if (value > 10 & value < 25) {
                    return "FFFF00";
                }
                return "FF0000";
            }
        }
    }
    
    /**
     * Right-aligns a value in four characters with leading spaces, so 7 becomes '   7' and 1234
     * stays '1234'; negative values print as 0. Staging in numBuf means it relies on its caller
     * holding the builder's lock.
     */
    private void writeNumber4(final byte[] data, int pos, int num) {
        if (num < 0) {
            num = 0;
        }
        this.numBuf[0] = 32;
        this.numBuf[1] = 32;
        this.numBuf[2] = 32;
        this.numBuf[3] = 32;
        if (num > 999) {
            this.numBuf[0] = (byte)(48 + num / 1000);
        }
        if (num > 99) {
            this.numBuf[1] = (byte)(48 + num / 100 % 10);
        }
        if (num > 9) {
            this.numBuf[2] = (byte)(48 + num / 10 % 10);
        }
        this.numBuf[3] = (byte)(48 + num % 10);
        System.arraycopy(this.numBuf, 0, data, pos, 4);
    }
    
    /**
     * Right-aligns a value in three characters: 45 becomes ' 45' and 7 becomes '  7'. Negative bar
     * heights become 0, so a gauge below its base prints as empty.
     */
    private void writeNumber3(final byte[] data, int pos, int num) {
        if (num < 0) {
            num = 0;
        }
        this.numBuf[0] = 32;
        this.numBuf[1] = 32;
        this.numBuf[2] = 32;
        if (num > 99) {
            this.numBuf[0] = (byte)(48 + num / 100);
        }
        if (num > 9) {
            this.numBuf[1] = (byte)(48 + num / 10 % 10);
        }
        this.numBuf[2] = (byte)(48 + num % 10);
        System.arraycopy(this.numBuf, 0, data, pos, 3);
    }
    
    // Writes the last digit one byte further on, leaving the byte at pos + 2 untouched
    private void writeNumberPadded(final byte[] data, final int pos, int num) {
        this.numBuf[0] = 32;
        // Unlike writeNumber3, the middle character defaults to '0', so 5 becomes ' 0' and then
        // '5' one byte later, while 50 becomes ' 5' and then '0'.
        this.numBuf[1] = 48;
        if (num > 99) {
            this.numBuf[0] = (byte)(48 + num / 100);
        }
        if (num > 9) {
            this.numBuf[1] = (byte)(48 + num / 10 % 10);
        }
        this.numBuf[2] = (byte)(48 + num % 10);
        data[pos] = this.numBuf[0];
        data[pos + 1] = this.numBuf[1];
        data[pos + 3] = this.numBuf[2];
    }
    
    /**
     * Lays the decimal digits of num right to left, putting the last digit at pos + 4 and the rest
     * ending at pos + 2, with pos + 3 untouched. For 540: pos + 1 gets '5', pos + 2 gets '4' and
     * pos + 4 gets '0'. For 5: spaces at pos and pos + 1, '0' at pos + 2 and '5' at pos + 4.
     */
    private static void writeTwoDigits(final byte[] data, final int pos, final int num) {
        final String str = "" + num;
        data[pos] = 32;
        data[pos + 1] = 32;
        data[pos + 2] = 48;
        data[pos + 4] = 48;
        final int len = str.length();
        data[pos + 4] = (byte)str.charAt(len - 1);
        for (int i = len - 2; i > -1; --i) {
            data[pos + 2 - (len - 2 - i)] = (byte)str.charAt(i);
        }
    }
    
    /**
     * Writes exactly 15 bytes: the first 15 characters, each cast to a byte so only its low eight
     * bits remain, then spaces up to 15. So 'abcd' gets 11 trailing spaces and longer strings are
     * cut; string must not be null.
     */
    private void writeString15(final byte[] data, final int pos, final String string) {
        int i = 0;
        while (i < Math.min(15, string.length())) {
            this.textBuf[i] = (byte)string.charAt(i);
            ++i;
        }
        for (i = string.length(); i < 15; ++i) {
            this.textBuf[i] = 32;
        }
        System.arraycopy(this.textBuf, 0, data, pos, 15);
    }
    
    /**
     * Overwrites one byte per character starting at pos, with no padding or length limit.
     * Characters above 255 lose their high bits, and text running past the array end throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void writeAscii(final byte[] data, final int pos, final String string) {
        for (int i = 0; i < string.length(); ++i) {
            data[pos + i] = (byte)string.charAt(i);
        }
    }
    
    /**
     * Appends the message for every set flag in target.alarms, in alarm index order, then fills
     * with spaces up to offset 7728. For example, alarms[2] alone writes 'On battery\n' at 7409 to
     * 7419 and spaces from 7420. Messages reaching past 7729 leave nothing to fill; target.alarms
     * must not be longer than statusMessages.
     */
    private void writeMessages(final byte[] data, int pos, final DeviceNode target) {
        int i = 0;
        while (i < target.alarms.length) {
            if (target.alarms[i]) {
                // getBytes uses the platform charset, but every message is ASCII, so its byte
                // count equals the length() used as the copy size.
                System.arraycopy(this.statusMessages[i].getBytes(), 0, data, pos, this.statusMessages[i].length());
                pos += this.statusMessages[i].length();
            }
            ++i;
        }
        for (int j = pos; j < 7729; ++j) {
            data[j] = 32;
        }
    }
    
    /**
     * Caps only the top: an unfilled height above 310, from a reading below the gauge base,
     * becomes the full bar, while negatives pass through for writeNumber3 to print as 0.
     */
    private static int clampScale(final int value) {
        if (value > 310) {
            return 310;
        }
        return value;
    }
    
    /**
     * Autonomy limits for colorFor case 2.
     */
    private static int okThreshold = 10;
    private static int cautionThreshold = 5;
    /**
     * Voltage limits for colorFor case 0, also applied to a tenth of the battery voltage.
     */
    private static int criticalHigh = 270;
    private static int warningHigh = 255;
    /**
     * Load limits for colorFor case 1.
     */
    private static int criticalMid = 90;
    private static int warningMid = 75;
    
    /**
     * Scratch buffers reused on every write; concurrent use is kept out only by the synchronized
     * methods that reach these helpers.
     */
    private byte[] numBuf;
    private byte[] textBuf;
    /**
     * barScale is the full bar height and must match the literal 310 used for the unfilled part
     * and in clampScale.
     */
    private int barScale;
    private int voltageScale;
    private int powerScale;
    private int currentScale;
    private int energyScale;
}
