/*
 * Maps UPS MIB object names to their dotted OIDs and back, and gives each OID a successor so that
 * callers can step through the objects in a fixed order. All data sits in one static array of
 * OidEntry. Every method is static and scans that array linearly, returning the literal "non
 * trovato" when nothing matches. nextOidForOid combines both lookups: it finds an entry by OID,
 * then resolves its nextName through oidForName. firstName and lastName give the two ends of the
 * walk.
 */
package ups;

import java.io.Serializable;

/**
 * The class keeps no instance state; all behaviour comes from the static array and the static
 * methods.
 */
public final class UpsOidTable implements Serializable {
	/**
	 * In the input, output, bypass and alarm tables, the array lists entries row by row, but the
	 * nextName chain runs column by column: upsInputLineIndex.1, .2, .3, then upsInputFrequency.1,
	 * and so on. The chain therefore follows ascending numeric OID order; for example,
	 * 1.3.6.1.2.1.33.1.3.3.1.1.3 is followed by 1.3.6.1.2.1.33.1.3.3.1.2.1. The TA and EN rows are
	 * not on the chain, because upsInputNumLines.0 points straight to upsInputLineIndex.1. Looking
	 * those rows up directly still yields that first cell as their successor.
	 */
	private static final OidEntry[] entries = {
			new OidEntry("upsIdentManufacturer.0", "1.3.6.1.2.1.33.1.1.1.0", "S", "upsIdentModel.0"),
			new OidEntry("upsIdentModel.0", "1.3.6.1.2.1.33.1.1.2.0", "S", "upsIdentUPSSoftwareVersion.0"),
			new OidEntry("upsIdentUPSSoftwareVersion.0", "1.3.6.1.2.1.33.1.1.3.0", "S", "upsIdentAgentSoftwareVersion.0"),
			new OidEntry("upsIdentAgentSoftwareVersion.0", "1.3.6.1.2.1.33.1.1.4.0", "S", "upsIdentName.0"),
			new OidEntry("upsIdentName.0", "1.3.6.1.2.1.33.1.1.5.0", "S", "upsIdentAttachedDevices.0"),
			new OidEntry("upsIdentAttachedDevices.0", "1.3.6.1.2.1.33.1.1.6.0", "S", "upsBatteryStatus.0"),
			new OidEntry("upsBatteryStatus.0", "1.3.6.1.2.1.33.1.2.1.0", "I", "upsSecondsOnBattery.0"),
			new OidEntry("upsSecondsOnBattery.0", "1.3.6.1.2.1.33.1.2.2.0", "I", "upsEstimatedMinutesRemaining.0"),
			new OidEntry("upsEstimatedMinutesRemaining.0", "1.3.6.1.2.1.33.1.2.3.0", "I", "upsEstimatedChargeRemaining.0"),
			new OidEntry("upsEstimatedChargeRemaining.0", "1.3.6.1.2.1.33.1.2.4.0", "I", "upsBatteryVoltage.0"),
			new OidEntry("upsBatteryVoltage.0", "1.3.6.1.2.1.33.1.2.5.0", "I", "upsBatteryCurrent.0"),
			new OidEntry("upsBatteryCurrent.0", "1.3.6.1.2.1.33.1.2.6.0", "I", "upsBatteryTemperature.0"),
			new OidEntry("upsBatteryTemperature.0", "1.3.6.1.2.1.33.1.2.7.0", "I", "upsInputLineBads.0"),
			new OidEntry("upsInputLineBads.0", "1.3.6.1.2.1.33.1.3.1.0", "C", "upsInputNumLines.0"),
			new OidEntry("upsInputNumLines.0", "1.3.6.1.2.1.33.1.3.2.0", "I", "upsInputLineIndex.1"),
			new OidEntry("upsInputTable", "1.3.6.1.2.1.33.1.3.3", "TA", "upsInputLineIndex.1"),
			new OidEntry("upsInputEntry", "1.3.6.1.2.1.33.1.3.3.1", "EN", "upsInputLineIndex.1"),
			new OidEntry("upsInputLineIndex.1", "1.3.6.1.2.1.33.1.3.3.1.1.1", "I", "upsInputLineIndex.2"),
			new OidEntry("upsInputFrequency.1", "1.3.6.1.2.1.33.1.3.3.1.2.1", "I", "upsInputFrequency.2"),
			new OidEntry("upsInputVoltage.1", "1.3.6.1.2.1.33.1.3.3.1.3.1", "I", "upsInputVoltage.2"),
			new OidEntry("upsInputCurrent.1", "1.3.6.1.2.1.33.1.3.3.1.4.1", "I", "upsInputCurrent.2"),
			new OidEntry("upsInputTruePower.1", "1.3.6.1.2.1.33.1.3.3.1.5.1", "I", "upsInputTruePower.2"),
			new OidEntry("upsInputLineIndex.2", "1.3.6.1.2.1.33.1.3.3.1.1.2", "I", "upsInputLineIndex.3"),
			new OidEntry("upsInputFrequency.2", "1.3.6.1.2.1.33.1.3.3.1.2.2", "I", "upsInputFrequency.3"),
			new OidEntry("upsInputVoltage.2", "1.3.6.1.2.1.33.1.3.3.1.3.2", "I", "upsInputVoltage.3"),
			new OidEntry("upsInputCurrent.2", "1.3.6.1.2.1.33.1.3.3.1.4.2", "I", "upsInputCurrent.3"),
			new OidEntry("upsInputTruePower.2", "1.3.6.1.2.1.33.1.3.3.1.5.2", "I", "upsInputTruePower.3"),
			new OidEntry("upsInputLineIndex.3", "1.3.6.1.2.1.33.1.3.3.1.1.3", "I", "upsInputFrequency.1"),
			new OidEntry("upsInputFrequency.3", "1.3.6.1.2.1.33.1.3.3.1.2.3", "I", "upsInputVoltage.1"),
			new OidEntry("upsInputVoltage.3", "1.3.6.1.2.1.33.1.3.3.1.3.3", "I", "upsInputCurrent.1"),
			new OidEntry("upsInputCurrent.3", "1.3.6.1.2.1.33.1.3.3.1.4.3", "I", "upsInputTruePower.1"),
			new OidEntry("upsInputTruePower.3", "1.3.6.1.2.1.33.1.3.3.1.5.3", "I", "upsOutputSource.0"),
			new OidEntry("upsOutputSource.0", "1.3.6.1.2.1.33.1.4.1.0", "I", "upsOutputFrequency.0"),
			new OidEntry("upsOutputFrequency.0", "1.3.6.1.2.1.33.1.4.2.0", "I", "upsOutputNumLines.0"),
			new OidEntry("upsOutputNumLines.0", "1.3.6.1.2.1.33.1.4.3.0", "I", "upsOutputLineIndex.1"),
			new OidEntry("upsOutputTable", "1.3.6.1.2.1.33.1.4.4", "TA", "upsOutputLineIndex.1"),
			new OidEntry("upsOutputEntry", "1.3.6.1.2.1.33.1.4.4.1", "EN", "upsOutputLineIndex.1"),
			new OidEntry("upsOutputLineIndex.1", "1.3.6.1.2.1.33.1.4.4.1.1.1", "I", "upsOutputLineIndex.2"),
			new OidEntry("upsOutputVoltage.1", "1.3.6.1.2.1.33.1.4.4.1.2.1", "I", "upsOutputVoltage.2"),
			new OidEntry("upsOutputCurrent.1", "1.3.6.1.2.1.33.1.4.4.1.3.1", "I", "upsOutputCurrent.2"),
			new OidEntry("upsOutputPower.1", "1.3.6.1.2.1.33.1.4.4.1.4.1", "I", "upsOutputPower.2"),
			new OidEntry("upsOutputPercentLoad.1", "1.3.6.1.2.1.33.1.4.4.1.5.1", "I", "upsOutputPercentLoad.2"),
			new OidEntry("upsOutputLineIndex.2", "1.3.6.1.2.1.33.1.4.4.1.1.2", "I", "upsOutputLineIndex.3"),
			new OidEntry("upsOutputVoltage.2", "1.3.6.1.2.1.33.1.4.4.1.2.2", "I", "upsOutputVoltage.3"),
			new OidEntry("upsOutputCurrent.2", "1.3.6.1.2.1.33.1.4.4.1.3.2", "I", "upsOutputCurrent.3"),
			new OidEntry("upsOutputPower.2", "1.3.6.1.2.1.33.1.4.4.1.4.2", "I", "upsOutputPower.3"),
			new OidEntry("upsOutputPercentLoad.2", "1.3.6.1.2.1.33.1.4.4.1.5.2", "I", "upsOutputPercentLoad.3"),
			new OidEntry("upsOutputLineIndex.3", "1.3.6.1.2.1.33.1.4.4.1.1.3", "I", "upsOutputVoltage.1"),
			new OidEntry("upsOutputVoltage.3", "1.3.6.1.2.1.33.1.4.4.1.2.3", "I", "upsOutputCurrent.1"),
			new OidEntry("upsOutputCurrent.3", "1.3.6.1.2.1.33.1.4.4.1.3.3", "I", "upsOutputPower.1"),
			new OidEntry("upsOutputPower.3", "1.3.6.1.2.1.33.1.4.4.1.4.3", "I", "upsOutputPercentLoad.1"),
			new OidEntry("upsOutputPercentLoad.3", "1.3.6.1.2.1.33.1.4.4.1.5.3", "I", "upsBypassFrequency.0"),
			new OidEntry("upsBypassFrequency.0", "1.3.6.1.2.1.33.1.5.1.0", "I", "upsBypassNumLines.0"),
			new OidEntry("upsBypassNumLines.0", "1.3.6.1.2.1.33.1.5.2.0", "I", "upsBypassLineIndex.1"),
			new OidEntry("upsBypassTable", "1.3.6.1.2.1.33.1.5.3", "TA", "upsBypassLineIndex.1"),
			new OidEntry("upsBypassEntry", "1.3.6.1.2.1.33.1.5.3.1", "EN", "upsBypassLineIndex.1"),
			new OidEntry("upsBypassLineIndex.1", "1.3.6.1.2.1.33.1.5.3.1.1.1", "I", "upsBypassLineIndex.2"),
			new OidEntry("upsBypassVoltage.1", "1.3.6.1.2.1.33.1.5.3.1.2.1", "I", "upsBypassVoltage.2"),
			new OidEntry("upsBypassCurrent.1", "1.3.6.1.2.1.33.1.5.3.1.3.1", "I", "upsBypassCurrent.2"),
			new OidEntry("upsBypassPower.1", "1.3.6.1.2.1.33.1.5.3.1.4.1", "I", "upsBypassPower.2"),
			new OidEntry("upsBypassLineIndex.2", "1.3.6.1.2.1.33.1.5.3.1.1.2", "I", "upsBypassLineIndex.3"),
			new OidEntry("upsBypassVoltage.2", "1.3.6.1.2.1.33.1.5.3.1.2.2", "I", "upsBypassVoltage.3"),
			new OidEntry("upsBypassCurrent.2", "1.3.6.1.2.1.33.1.5.3.1.3.2", "I", "upsBypassCurrent.3"),
			new OidEntry("upsBypassPower.2", "1.3.6.1.2.1.33.1.5.3.1.4.2", "I", "upsBypassPower.3"),
			new OidEntry("upsBypassLineIndex.3", "1.3.6.1.2.1.33.1.5.3.1.1.3", "I", "upsBypassVoltage.1"),
			new OidEntry("upsBypassVoltage.3", "1.3.6.1.2.1.33.1.5.3.1.2.3", "I", "upsBypassCurrent.1"),
			new OidEntry("upsBypassCurrent.3", "1.3.6.1.2.1.33.1.5.3.1.3.3", "I", "upsBypassPower.1"),
			new OidEntry("upsBypassPower.3", "1.3.6.1.2.1.33.1.5.3.1.4.3", "I", "upsAlarmsPresent.0"),
			new OidEntry("upsAlarmsPresent.0", "1.3.6.1.2.1.33.1.6.1.0", "G", "upsAlarmId.1"),
			new OidEntry("upsAlarmTable", "1.3.6.1.2.1.33.1.6.2", "TA", "upsAlarmId.1"),
			new OidEntry("upsAlarmEntry", "1.3.6.1.2.1.33.1.6.2.1", "EN", "upsAlarmId.1"),
			new OidEntry("upsAlarmId.1", "1.3.6.1.2.1.33.1.6.2.1.1.1", "I", "upsAlarmId.2"),
			new OidEntry("upsAlarmDescr.1", "1.3.6.1.2.1.33.1.6.2.1.2.1", "OI", "upsAlarmDescr.2"),
			new OidEntry("upsAlarmTime.1", "1.3.6.1.2.1.33.1.6.2.1.3.1", "I", "upsAlarmTime.2"),
			new OidEntry("upsAlarmId.2", "1.3.6.1.2.1.33.1.6.2.1.1.2", "I", "upsAlarmId.3"),
			new OidEntry("upsAlarmDescr.2", "1.3.6.1.2.1.33.1.6.2.1.2.2", "OI", "upsAlarmDescr.3"),
			new OidEntry("upsAlarmTime.2", "1.3.6.1.2.1.33.1.6.2.1.3.2", "I", "upsAlarmTime.3"),
			new OidEntry("upsAlarmId.3", "1.3.6.1.2.1.33.1.6.2.1.1.3", "I", "upsAlarmId.4"),
			new OidEntry("upsAlarmDescr.3", "1.3.6.1.2.1.33.1.6.2.1.2.3", "OI", "upsAlarmDescr.4"),
			new OidEntry("upsAlarmTime.3", "1.3.6.1.2.1.33.1.6.2.1.3.3", "I", "upsAlarmTime.4"),
			new OidEntry("upsAlarmId.4", "1.3.6.1.2.1.33.1.6.2.1.1.4", "I", "upsAlarmId.5"),
			new OidEntry("upsAlarmDescr.4", "1.3.6.1.2.1.33.1.6.2.1.2.4", "OI", "upsAlarmDescr.5"),
			new OidEntry("upsAlarmTime.4", "1.3.6.1.2.1.33.1.6.2.1.3.4", "I", "upsAlarmTime.5"),
			new OidEntry("upsAlarmId.5", "1.3.6.1.2.1.33.1.6.2.1.1.5", "I", "upsAlarmId.6"),
			new OidEntry("upsAlarmDescr.5", "1.3.6.1.2.1.33.1.6.2.1.2.5", "OI", "upsAlarmDescr.6"),
			new OidEntry("upsAlarmTime.5", "1.3.6.1.2.1.33.1.6.2.1.3.5", "I", "upsAlarmTime.6"),
			new OidEntry("upsAlarmId.6", "1.3.6.1.2.1.33.1.6.2.1.1.6", "I", "upsAlarmId.7"),
			new OidEntry("upsAlarmDescr.6", "1.3.6.1.2.1.33.1.6.2.1.2.6", "OI", "upsAlarmDescr.7"),
			new OidEntry("upsAlarmTime.6", "1.3.6.1.2.1.33.1.6.2.1.3.6", "I", "upsAlarmTime.7"),
			new OidEntry("upsAlarmId.7", "1.3.6.1.2.1.33.1.6.2.1.1.7", "I", "upsAlarmId.8"),
			new OidEntry("upsAlarmDescr.7", "1.3.6.1.2.1.33.1.6.2.1.2.7", "OI", "upsAlarmDescr.8"),
			new OidEntry("upsAlarmTime.7", "1.3.6.1.2.1.33.1.6.2.1.3.7", "I", "upsAlarmTime.8"),
			new OidEntry("upsAlarmId.8", "1.3.6.1.2.1.33.1.6.2.1.1.8", "I", "upsAlarmId.9"),
			new OidEntry("upsAlarmDescr.8", "1.3.6.1.2.1.33.1.6.2.1.2.8", "OI", "upsAlarmDescr.9"),
			new OidEntry("upsAlarmTime.8", "1.3.6.1.2.1.33.1.6.2.1.3.8", "I", "upsAlarmTime.9"),
			new OidEntry("upsAlarmId.9", "1.3.6.1.2.1.33.1.6.2.1.1.9", "I", "upsAlarmId.10"),
			new OidEntry("upsAlarmDescr.9", "1.3.6.1.2.1.33.1.6.2.1.2.9", "OI", "upsAlarmDescr.10"),
			new OidEntry("upsAlarmTime.9", "1.3.6.1.2.1.33.1.6.2.1.3.9", "I", "upsAlarmTime.10"),
			new OidEntry("upsAlarmId.10", "1.3.6.1.2.1.33.1.6.2.1.1.10", "I", "upsAlarmDescr.1"),
			new OidEntry("upsAlarmDescr.10", "1.3.6.1.2.1.33.1.6.2.1.2.10", "OI", "upsAlarmTime.1"),
			new OidEntry("upsAlarmTime.10", "1.3.6.1.2.1.33.1.6.2.1.3.10", "I", "upsShutdownType.0"),
			new OidEntry("upsShutdownType.0", "1.3.6.1.2.1.33.1.8.1.0", "I", "upsShutdownAfterDelay.0"),
			new OidEntry("upsShutdownAfterDelay.0", "1.3.6.1.2.1.33.1.8.2.0", "I", "upsStartupAfterDelay.0"),
			new OidEntry("upsStartupAfterDelay.0", "1.3.6.1.2.1.33.1.8.3.0", "I", "upsRebootWithDuration.0"),
			new OidEntry("upsRebootWithDuration.0", "1.3.6.1.2.1.33.1.8.4.0", "I", "upsAutoRestart.0"),
			new OidEntry("upsAutoRestart.0", "1.3.6.1.2.1.33.1.8.5.0", "I", "upsConfigInputVoltage.0"),
			new OidEntry("upsConfigInputVoltage.0", "1.3.6.1.2.1.33.1.9.1.0", "I", "upsConfigInputFreq.0"),
			new OidEntry("upsConfigInputFreq.0", "1.3.6.1.2.1.33.1.9.2.0", "I", "upsConfigOutputVoltage.0"),
			new OidEntry("upsConfigOutputVoltage.0", "1.3.6.1.2.1.33.1.9.3.0", "I", "upsConfigOutputFreq.0"),
			new OidEntry("upsConfigOutputFreq.0", "1.3.6.1.2.1.33.1.9.4.0", "I", "upsConfigOutputVA.0"),
			new OidEntry("upsConfigOutputVA.0", "1.3.6.1.2.1.33.1.9.5.0", "I", "upsConfigOutputPower.0"),
			new OidEntry("upsConfigOutputPower.0", "1.3.6.1.2.1.33.1.9.6.0", "I", "upsConfigLowBattTime.0"),
			new OidEntry("upsConfigLowBattTime.0", "1.3.6.1.2.1.33.1.9.7.0", "I", "upsConfigAudibleStatus.0"),
			new OidEntry("upsConfigAudibleStatus.0", "1.3.6.1.2.1.33.1.9.8.0", "I", "upsConfigLowVoltageTransferPoint.0"),
			new OidEntry("upsConfigLowVoltageTransferPoint.0", "1.3.6.1.2.1.33.1.9.9.0", "I", "upsConfigHighVoltageTransferPoint.0"),
			new OidEntry("upsConfigHighVoltageTransferPoint.0", "1.3.6.1.2.1.33.1.9.10.0", "I", "upsIdentManufacturer.0") };

	/**
	 * The match is an exact string comparison on the dotted OID. A form without the instance
	 * suffix, such as 1.3.6.1.2.1.33.1.1.1 instead of 1.3.6.1.2.1.33.1.1.1.0, finds nothing.
	 */
	public static String nameForOid(final String oid) {
		for(int i = 0; i < entries.length; i++) {
			// The scan returns on the first match; a miss costs one full pass over the array.
			if(entries[i].oid.equals(oid)) return entries[i].name;
		}
		// Callers can tell a miss from a hit only by this string, which equals no name in the
		// table; null is never returned.
		return "non trovato";
	}

	/**
	 * This is the reverse of nameForOid. Names carry their instance suffix, so upsIdentModel.0
	 * gives 1.3.6.1.2.1.33.1.1.2.0, while upsIdentModel alone is a miss. Table and entry names
	 * such as upsInputTable have no suffix.
	 */
	public static String oidForName(final String name) {
		for(int i = 0; i < entries.length; i++) {
			if(entries[i].name.equals(name)) return entries[i].oid;
		}
		return "non trovato";
	}

	/**
	 * The successor comes from a second scan by nextName, so a nextName absent from the table
	 * would also yield "non trovato". The chain is a cycle: the last entry,
	 * 1.3.6.1.2.1.33.1.9.10.0, names upsIdentManufacturer.0, so its successor is
	 * 1.3.6.1.2.1.33.1.1.1.0. A walk never ends by itself, and the caller has to stop it, for
	 * instance at lastName().
	 */
	public static String nextOidForOid(final String oid) {
		for(int i = 0; i < entries.length; i++) {
			// For example, 1.3.6.1.2.1.33.1.2.7.0 is upsBatteryTemperature.0, whose nextName,
			// upsInputLineBads.0, resolves to 1.3.6.1.2.1.33.1.3.1.0.
			if(entries[i].oid.equals(oid)) return oidForName(entries[i].nextName);
		}
		// An OID outside the table gives the same miss string, so a walk started from an unknown
		// OID has no entry point.
		return "non trovato";
	}

	/**
	 * Returns upsIdentManufacturer.0, which is both the first array element and the start of the
	 * nextName chain. Pass it through oidForName to get an OID for nextOidForOid.
	 */
	public static String firstName() {
		return entries[0].name;
	}

	/**
	 * Returns upsConfigHighVoltageTransferPoint.0, the last element and the last name before the
	 * chain wraps to firstName(). The result depends on that entry staying at the end of the
	 * array.
	 */
	public static String lastName() {
		return entries[entries.length - 1].name;
	}
}
