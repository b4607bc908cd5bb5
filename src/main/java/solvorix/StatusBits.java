/*
 * Holds, per device family, one text per status bit and optionally one piece of advice per bit,
 * and picks the family's table from a file version. Callers get one of the shared instances from
 * forFileVersion, then call message(bit) and advice(bit) for each set bit, and test the status
 * word against selftestMask() to detect a failed selftest. Arrays are indexed by bit number, so a
 * bit past the end of a table gets a generic text and no advice. A family with selftestBit -1
 * never reports a selftest failure.
 */
package solvorix;

/**
 * Names and reactions of the raw status bits written by each device family.
 * Also maps the file version to the device family and tells which bit means
 * "selftest failed" (bit 7 for Solvorix 1, bit 9 for Solvorix 2).
 */
final class StatusBits {
	/**
	 * Both arrays hold 32 entries, for bits 0 to 31, and are paired by index. Entry 9 is the
	 * selftest text, which matches selftestBit 9. A null advice entry means the bit has no advice.
	 */
	static final StatusBits P2 = new StatusBits("Solvorix 2", 9, new String[] {
			"Error: Idiff low - charging current > 0.1 nA in the charger off state",
			"Error: Idiff high - charging current at least 0.1 nA below the setpoint",
			"Warning: RH high (> 80 %)",
			"Warning: Offset high - EM1 or EM2 offset above about 10 mV",
			"Error: Ucor low - corona voltage < 2000 V",
			"Error: Buffer overflow - firmware runs too slowly",
			"Warning: Generic error (currently: SD card missing)",
			"Error: Deposition voltage low (more than 5 % + 10 V below the target)",
			"Error: EM overflow - EM1 or EM2 at its maximum (2048 mV)",
			"Error: Selftest error at startup (CE voltage or EM supply out of range)",
			"Error: Flow more than 0.05 l/min off the setpoint",
			"Error: Gain 1 - EM1 gain more than 10 % off the production value",
			"Error: Gain 2 - EM2 gain more than 10 % off the production value",
			"Warning: Pump current < 1 mA or > 50 mA",
			"Warning: dP sensor not responding",
			"Error: Calibration values in the EEPROM appear wrong",
			"Warning: Idiff unstable in the on state",
			"Warning: Flow possibly wrong (internal signal analysis)",
			"Warning: Idiff average more than 0.1 nA away from nominal (1.0 nA)",
			"Note: device dutycycle - device is off, data flagged invalid",
			"Warning: Bluetooth communication failed",
			"Warning: Pressure sensor failed, 980 mbar assumed",
			"Warning: Pulse delay off > 20 cs",
			"Error: Pulse delay off > 40 cs",
			"Warning: Pulse delay on > 10 cs",
			"Error: Pulse delay on > 40 cs",
			"Warning: Idiff standard deviation > 0.05 nA during the pulse",
			"Warning: Idiff maximum more than 20 % above the setpoint",
			"Warning: High voltage shut down - temperature > 50 °C or no flow",
			"Warning: High voltage and pump shut down - RH > 90 %",
			"Note: clean inlet - used > 1000 h since the inlet grid was last cleaned",
			"Warning: Error bit 31 set" }, new String[] {
			"Charger may be contaminated. Service recommended.",
			"Corona wire may be contaminated. Service recommended, "
					+ "or clean the corona wire (tutorial video).",
			"Protect the inlet against water; the device may be colder than "
					+ "the environment. Use the RH heater setpoint to reduce the RH "
					+ "in the device.",
			"Device likely contaminated, service recommended.",
			"High voltage module likely broken; it can be replaced in the field. "
					+ "Contact Acme for a replacement.",
			"Report to Acme, ask for a firmware update.",
			null, // no advice
			"Deposition high voltage module may be broken; it can be replaced by "
					+ "the customer. Contact Acme for a replacement.",
			"Readings are too low at such extreme concentrations, which also "
					+ "contaminate the device. Use a diluter if high concentrations "
					+ "are frequent.",
			"Contact Acme for advice.",
			"Check whether the inlet is clogged. If not, service is likely necessary.",
			"Readings are inaccurate; the device likely needs service.",
			"Readings are inaccurate; the device likely needs service.",
			"Pump may be broken or aging. Check the flow with an external "
					+ "flowmeter, contact Acme for advice.",
			"Restart the device. If the error persists, the dP sensor is broken "
					+ "and the device needs service.",
			"Contact Acme for advice on restoring the correct values.",
			"Corona wire may have aged. Cleaning may help, but first contact "
					+ "Acme for advice.",
			"Check the flow with a flowmeter; if it is correct (0.50 l/min "
					+ "volumetric), disregard this warning.",
			"Corona wire may have aged. Check the device with acme.example/diagnostics "
					+ "and send the report to Acme.",
			null, // no advice
			"Restart the device. If the error persists, the BLE module is faulty; "
					+ "if you don't need BLE, disregard it.",
			"Device needs service (pressure sensor). At about constant pressure, "
					+ "set it with pAxxx! (xxx = local pressure in mbar).",
			"Corona wire may have aged. Check the device with acme.example/diagnostics "
					+ "and send the report to Acme.",
			"Corona wire may have aged. Check the device with acme.example/diagnostics "
					+ "and send the report to Acme.",
			"Corona wire may have aged. Check the device with acme.example/diagnostics "
					+ "and send the report to Acme.",
			"Corona wire may have aged. Check the device with acme.example/diagnostics "
					+ "and send the report to Acme.",
			"Corona wire may have aged. Check the device with acme.example/diagnostics "
					+ "and send the report to Acme.",
			"Corona wire may have aged. Check the device with acme.example/diagnostics "
					+ "and send the report to Acme.",
			"Make sure the temperature does not exceed 50 °C and the flow "
					+ "is not blocked.",
			"Make sure the RH does not exceed 90 % (see RH high).",
			"Clean the inlet grid.",
			null }); // bit 31: no advice
	/**
	 * Thirteen texts cover bits 0 to 12, and entry 7 is the selftest text that matches selftestBit
	 * 7. There is no advice array, so advice() returns null for every bit.
	 */
	static final StatusBits P1 = new StatusBits("Solvorix", 7, new String[] {
			"Warning: pulse low",
			"Warning: pulse high",
			"Warning: Relative humidity high",
			"Warning: Electrometer offset high",
			"Warning: flow low",
			"Error: buffer overflow",
			"Warning: generic error",
			"Error: electrometer selftest failed",
			"Error: high voltage module failure",
			"Warning: pulse unstable",
			"Warning: flow high",
			"Warning: average charging current is outside limits",
			"Note: device is running in dutycycle mode" });
	/**
	 * Shares P1's messages array but uses selftestBit -1, so no bit counts as a selftest failure.
	 * It must stay below P1: it reads P1.messages during static initialisation, and if it were
	 * moved above P1, that read would find P1 still null and throw.
	 */
	static final StatusBits P1_NO_SELFTEST =
			new StatusBits("Solvorix (no selftest)", -1, P1.messages);
	/**
	 * Twenty-six texts for bits 0 to 25, with no selftest bit and no advice.
	 */
	static final StatusBits OLS = new StatusBits("OLS", -1, new String[] {
			"Error: Charging current is nonzero in charger off state",
			"Error: Charging current setpoint was not reached",
			"Warning: Relative humidity high",
			"Warning: Electrometer offset high",
			"Error: Corona voltage low (high voltage module broken?)",
			"Error: buffer overflow in producer-consumer loop",
			"Error: supply voltage out of range",
			"Warning: channel underpressure",
			"Error: Electrometer overflow",
			"Error: CE voltage out of range",
			"Error: flow deviates from setpoint",
			"Error: Electrometer gain off",
			"Note: device is running in dutycycle mode",
			"Warning: Pump current outside limits",
			"Warning: Temperature high",
			"Error: EEPROM data appears corrupt",
			"Warning: charging current unstable",
			"Warning: internal signal analysis indicates flow error",
			"Warning: Average charging current is outside limits",
			"Warning: long charging pulse on delay",
			"Warning: long charging pulse off delay",
			"Warning: charging current offset out of range",
			"Warning: charging current standard deviation high",
			"Warning: heater temperature out of range",
			"Warning: heater humidity out of range",
			"Warning: channel overpressure" });
	/**
	 * With an empty text array, message() returns the generic "Error bit n set" text for every
	 * bit. Bit 7 is still treated as the selftest bit.
	 */
	static final StatusBits OTHER = new StatusBits("other", 7, new String[0]);

	final String device;
	/**
	 * Bit index used by selftestMask(); for example, 9 gives the mask 512.
	 */
	final int selftestBit; // -1: no self test
	private final String[] messages;
	/**
	 * Never null: the three-argument constructor supplies an empty array.
	 */
	private final String[] advice; // optional, per bit, what to do

	private StatusBits(String device, int selftestBit, String[] messages) {
		// An empty advice array lets advice() return null for every bit without touching a null
		// reference.
		this(device, selftestBit, messages, new String[0]);
	}

	private StatusBits(String device, int selftestBit, String[] messages,
			String[] advice) {
		this.device = device;
		this.selftestBit = selftestBit;
		this.messages = messages;
		this.advice = advice;
	}

	/** what to do about the bit, or null if there is no advice */
	String advice(int bit) {
		// A null result comes either from a bit past the end of the array or from a null entry
		// inside it. The bit must not be negative, because a negative index throws.
		return bit < advice.length ? advice[bit] : null;
	}

	/**
	 * Versions not listed (e.g. 0, 7, 8 or 10) fall to OTHER. Versions 1, 2, 3 and 5 use the
	 * Solvorix 1 texts but have no selftest bit.
	 */
	static StatusBits forFileVersion(int fileVersion) {
		// Grouped case labels fall through to a shared return, so every version in a group gets
		// the same instance.
		switch (fileVersion) {
			case solvorixData.FILEVERSION_PCB21:
			case solvorixData.FILEVERSION_PCB22:
			case solvorixData.FILEVERSION_TEM:
			case solvorixData.FILEVERSION_AP:
				return P1_NO_SELFTEST; // no self test bit
			case solvorixData.FILEVERSION_PCB23:
				return P1;
			case solvorixData.FILEVERSION_P2:
			case solvorixData.FILEVERSION_DOWNLOAD:
			case solvorixData.FILEVERSION_P2LIGHT:
			case solvorixData.FILEVERSION_HEPAC:
				return P2;
			case solvorixData.FILEVERSION_OLS:
				return OLS;
			default:
				return OTHER;
		}
	}

	/** mask of the bit which means "selftest failed", 0 if not applicable. */
	int selftestMask() {
		// For selftestBit 9 this gives 1 << 9 = 512. For -1 it gives 0, so status & mask is always
		// 0 and never signals a selftest failure.
		return selftestBit < 0 ? 0 : 1 << selftestBit;
	}

	String message(int bit) {
		// A bit beyond the table gets a built text; for example, P1 with bit 13 gives "Warning:
		// Error bit 13 set".
		return bit < messages.length ? messages[bit] : "Warning: Error bit " + bit + " set";
	}
}
