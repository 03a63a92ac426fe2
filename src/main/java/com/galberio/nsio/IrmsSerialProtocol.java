/*
 * Speaks a hex-text request and reply protocol to power units shown in an IrmsToolsFrame, and
 * stores the decoded readings in each unit's ConfigStore. Each request starts with an address
 * byte, the unit plus 0x85, followed by a command letter. setUnitAndLength must record the reply
 * length and unit before a request is sent: process uses the length to frame the reply, and
 * handleResponse uses the unit to choose where results go. process is polled with a growing stream
 * until a whole reply is present, then hands it to handleResponse, which reads hex fields through
 * readByte and readWord. Outgoing frames are encoded with the nibble helpers and closed by
 * appendChecksum.
 */
package com.galberio.nsio;

import java.io.BufferedInputStream;
import java.io.PrintStream;

import app.pdu.ConfigStore;
import app.pdu.IrmsToolsFrame;
import app.pdu.StatusPanel;

public final class IrmsSerialProtocol extends Protocol
{

	/**
	 * Static, so every instance shares the frame passed to the most recent constructor; pollUnit
	 * and handleResponse write readings into its units.
	 */
	private static IrmsToolsFrame owner;

	/**
	 * Holds one framed reply; 200 bytes exceeds 74, the longest reply length set here.
	 */
	private byte[] buffer = new byte[200];
	/**
	 * Whole reply length in characters, address and letter included, as set by setUnitAndLength.
	 */
	private int expectedLength = 0;
	/**
	 * The unit the current exchange belongs to; handleResponse indexes owner.units with it.
	 */
	private int unitIndex = 0;
	/**
	 * Set by a decoded '3' reply and cleared by the watchdog; pollUnit checks it before sending
	 * the remaining queries.
	 */
	private boolean ready;
	/**
	 * Set by the write and control builders so that a watchdog timeout clears only this flag
	 * instead of marking the unit offline.
	 */
	private boolean commandPending = false;

	public IrmsSerialProtocol(String device, PrintStream debugStream,
			IrmsToolsFrame irmsToolsFrame, int sioType)
			throws PortOpenException
	{

		owner = irmsToolsFrame;

		// Types 1 and 0 pick the two other connection classes, and any other value uses
		// SerialPortConnection; all run at 1200 baud.
		if(sioType == 1)
			port = new SerialComm(device, 1200, true, this, debugStream, 20, 10, true);
		else if(sioType == 0)
			port = new SerialConnection(device, 1200, 8, 1, 0, true, this,
					debugStream, 20, 10, true);
		else port = new SerialPortConnection(device, 1200, 8, 1, 0, true, this,
				debugStream, 20, 10, true);
		// When started, the watchdog either drops a pending write or control command or, with none
		// pending, marks units 0 to 7 offline; in both cases it clears ready.
		watchdog = new Startable()
		{
			public final void start()
			{
				System.out.println("Timeout!");
				if(!commandPending)
				{
					if(unitIndex > 7)
					{
						((StatusPanel) null).active = false;
					} else
					{
						irmsToolsFrame.units[unitIndex].online = false;
					}
				} else
				{
					commandPending = false;
				}
				ready = false;
			}

		};
	}

	/**
	 * The mask recovers the unit from the signed address byte: for unit 3 the byte is 0x88, read
	 * as -120, so -120 - 0x85 = -253, and -253 & 0x7f = 3.
	 */
	private void setUnitAndLength(byte[] command, int len)
	{
		expectedLength = len;
		unitIndex = (command[0] - 0x85) & 0x7f;
	}

	/**
	 * Returns 1 while more input is needed, 2 on a framing error or exception, and 0 once a whole
	 * reply has been read into buffer and decoded.
	 */
	@Override
	public final int process(byte[] request, BufferedInputStream stream)
	{
		// On a repeat call the stream is rewound to the mark left last time, so the scan restarts
		// from the same point with the new input appended. active records that a mark exists and
		// is cleared once a reply is taken.
		try
		{
			if(active)
				stream.reset();
			else
				active = true;
		} catch(Exception ex)
		{
		}

		try
		{
			int responseOffset = 0;
			int i;
			boolean firstChar;

			stream.mark(500);

			if(stream.available() == 0)
				return 1;

			// Scans for the command letter; the address byte is taken to sit one position before
			// it, so responseOffset is where the reply begins.
			for(firstChar = false, i = 0; true != firstChar; i++)
			{
				if(stream.read() == request[1])
				{
					firstChar = true;
					responseOffset = i - 1;
				}

				// A reply of two characters ends with its letter, so the scan waits for more
				// input only while the letter has not come.
				if(!firstChar && stream.available() == 0)
				{
					return 1;
				}
			}

			// The remaining count excludes the address and letter already consumed, whatever
			// noise came before them. For example, a 74-character reply leaves 72.
			int lengthRemaining = expectedLength - 2;

			// More input than the rest of one reply means the stream is out of step, so this
			// reports an error. Less means the reply is only partly received: the next call
			// rescans it from the mark.
			if(stream.available() > lengthRemaining)
				return 2;
			if(stream.available() < lengthRemaining)
				return 1;

			// Rewinds to the mark and skips the leading noise, so the read starts at the address
			// byte and takes exactly expectedLength characters.
			stream.reset();
			active = false;
			stream.skip(responseOffset);
			stream.read(buffer, 0, expectedLength);

			handleResponse(request, buffer);

			return 0;
		} catch(Exception ex)
		{
			ex.printStackTrace();
			return 2;
		}
	}

	/**
	 * Runs three exchanges in order: '3' for power, current and channel levels (74 characters),
	 * '?' for line status and thresholds (22), and 'V' for the label (46). Each setUnitAndLength
	 * call comes before its sendSync because the reply is framed and stored using those values.
	 */
	public final void pollUnit(int unit)
	{
		try
		{
			setUnitAndLength(new byte[]
			{ (byte) (unit + 0x85), '3' }, 74);
			sendSync(new byte[]
			{ (byte) (unit + 0x85), '3' });

			// If ready is clear, the thrown exception skips the other two queries and goes
			// straight to the handler below.
			if(!ready)
			{
				throw new NullPointerException();
			}

			setUnitAndLength(new byte[]
			{ (byte) (unit + 0x85), '?' }, 22);
			sendSync(new byte[]
			{ (byte) (unit + 0x85), '?' });

			setUnitAndLength(new byte[]
			{ (byte) (unit + 0x85), 'V' }, 46);
			sendSync(new byte[]
			{ (byte) (unit + 0x85), 'V' });
		} catch(Exception ex)
		{
			// Any failure in the exchanges leaves the unit shown as blacked out on both lines,
			// with zeroed readings and an empty label.
			owner.units[unit].blackoutA = true;
			owner.units[unit].blackoutB = true;
			owner.units[unit].powerA = 0;
			owner.units[unit].powerB = 0;
			owner.units[unit].currentA = 0;
			owner.units[unit].currentB = 0;
			owner.units[unit].thresholdI = 0;
			owner.units[unit].holeThreshold = 0;
			owner.units[unit].label = "";
			owner.units[unit].clear();
		}
	}

	/**
	 * Decodes a reply according to the command letter in command[1] and writes the results to
	 * owner.units[unitIndex]; the returned string is always empty.
	 */
	private String handleResponse(byte[] command, byte[] response)
	{

		if(command[1] == 'A')
		{

			((StatusPanel) null).active = true;
			System.out.println(new String(response));
			((StatusPanel) null).vinB = (int) (readByte(response, 0) * 1.41);
			((StatusPanel) null).temp2 = (int) (readByte(response, 1) * 0.4);
			((StatusPanel) null).vinA = (int) (readByte(response, 2) * 1.41);
			((StatusPanel) null).humidity = readByte(response, 4);
			((StatusPanel) null).temp1 = (int) (readByte(response, 5) * 0.4);

		} else if(command[1] == '?')
		{
			if(command[0] == (byte) 0XD2)
			{

				System.out.println(new String(response));

				// bit 0: door open
				((StatusPanel) null).doorOpen = (readByte(response, 0) & 0x01) == 0x01;

				// bit 1: smoke detected
				((StatusPanel) null).smokeDetected = (readByte(response, 0) & 0x02) == 0x02;

				((StatusPanel) null).shockLevel = readByte(response, 2);

			} else
			{

				System.out.println(new String(response));
				System.out.println("HoleA " + readByte(response, 0));
				System.out.println("HoleB " + readByte(response, 1));
				System.out.println("StatusLine " + readByte(response, 2));
				System.out.println("StatusOut " + readByte(response, 3));

				System.out.println("Sfasamento "
						+ readByte(response, 4) * 11);

				// Phase shift is the raw field times 11 degrees, except that a raw 1 counts as no
				// shift. For example, raw 16 gives 176, which is over 160 and yields status 3.
				if(readByte(response, 4) == 1)
					owner.units[unitIndex].phaseShift = 0;
				else
					owner.units[unitIndex].phaseShift = readByte(response, 4) * 11;

				// Field 2 carries bit 1 for a line B blackout and bit 0 for line A.
				owner.units[unitIndex].blackoutB = (readByte(response, 2) & 2) == 2;
				owner.units[unitIndex].blackoutA = (readByte(response, 2) & 1) == 1;

				ConfigStore config = owner.units[unitIndex];

				// Priority runs blackout A, then blackout B, then a phase shift over 160 degrees;
				// 0 means both input lines are fine.
				int statusCode = 0;
				if(config.blackoutA)
					statusCode = 1;
				else if(config.blackoutB)
					statusCode = 2;
				else if(config.phaseShift > 160) statusCode = 3;
				config.state = statusCode;

				switch(statusCode)
				{
					case 1:
						config.statusText = "Blackout A";
						break;
					case 2:
						config.statusText = "Blackout B";
						break;
					case 3:
						config.statusText = "Phase shift " + config.phaseShift + "\u00b0";
						break;
					default:
						config.statusText = "Input lines OK";
						break;
				}

				System.out.println("Threshold I: " + readWord(response, 5));
				System.out.println("Hole threshold: " + readByte(response, 7));

				owner.units[unitIndex].thresholdI = readWord(response, 5);
				owner.units[unitIndex].holeThreshold = readByte(response, 7);

				owner.units[unitIndex].updateStatus(true);

			}
		} else if(command[1] == 'V')
		{
			String debug = new String(response);
			System.out.println(debug);

			String label = "";
			// Characters 2 to 41 hold 20 hex pairs, one per label character, so the label is
			// always 20 characters long.
			for(int i = 2; i < 42; i += 2)
			{
				System.out.print((char) hexPairToByte(response[i], response[i + 1]));
				label += (char) hexPairToByte(response[i], response[i + 1]);
			}
			System.out.println("");

			try
			{
				owner.units[unitIndex].label = label;
			} catch(Exception e)
			{
			}

		} else if(command[1] == '3')
		{
			// A '3' reply shows the unit answered, so it is made visible and marked online before
			// its readings are decoded.
			owner.units[unitIndex].setVisible(true);
			owner.units[unitIndex].online = true;

			System.out.println(new String(response));
			// Power values are 16-bit words scaled by 0.12; for example, a word of 1000 gives 120.
			owner.units[unitIndex].powerA = (int) (readWord(response, 0) * 0.12);
			owner.units[unitIndex].powerB = (int) (readWord(response, 2) * 0.12);

			try
			{
				// Current is 250000 divided by the word in fields 4 and 5, so a word of 1000 gives
				// 250. A zero word throws ArithmeticException, which sets the current to 0.
				owner.units[unitIndex].currentA = 250000 / readWord(response, 4);
			} catch(Exception e)
			{
				owner.units[unitIndex].currentA = 0;
			}
			try
			{
				owner.units[unitIndex].currentB = 250000 / readWord(response, 6);
			} catch(Exception e)
			{
				owner.units[unitIndex].currentB = 0;
			}

			for(int i = 0; i < 8; i++)
			{

				// Bit i of fields 32 and 33, at characters 66 to 69, gives the two hole flags for
				// channel i.
				int holeA = (hexPairToByte(response[66], response[67])
						>> i) & 1;
				int holeB = (hexPairToByte(response[68], response[69])
						>> i) & 1;

				// each channel is a 24-bit value spread over three hex byte fields
				int field = 8 + i * 3;
				// The square root of the 24-bit value is scaled by 31/200 and truncated, then
				// divided by 10 below: a raw 40000 gives a root of 200, then 31, then 3.1.
				float level = (int) (Math.sqrt((readByte(response, field) << 16)
						+ (readByte(response, field + 1) << 8)
						+ readByte(response, field + 2)) * 31.0 / 200.0);

				// With the A flag clear, the second argument is 1 or 2 depending on the B flag;
				// with it set, the argument is 0.
				if(holeA == 0)
				{
					owner.units[unitIndex].setChannel(i, holeB + 1, level / 10.0F);
				} else
				{
					owner.units[unitIndex].setChannel(i, 0, level / 10.0F);
				}

			}

			// Lets pollUnit continue past its check.
			ready = true;
		} else
			System.out.println(new String(response));

		return "";
	}

	/**
	 * Builds a 10-byte control frame: address, 'a', the channel mask and the state as two hex
	 * characters each, then a four-character checksum. The expected reply is 2 characters.
	 */
	public final byte[] buildControlCommand(int unitId, byte channels, byte state)
	{
		byte[] result = new byte[]
		{ (byte) (unitId + 0x85), 'a', highNibbleToHex(channels),
				lowNibbleToHex(channels), highNibbleToHex(state),
				lowNibbleToHex(state), 0, 0, 0, 0 };

		appendChecksum(result);
		System.out.println(new String(result));
		setUnitAndLength(result, 2);
		commandPending = true;
		return result;
	}

	/**
	 * Same frame shape with letter 'r', a command byte and two 16-bit values of four hex
	 * characters each, 16 bytes in all.
	 */
	public final byte[] buildWriteCommand(int unitId, byte command, int value1, int value2)
	{
		byte[] v1 = encodeWordHex(value1);
		byte[] v2 = encodeWordHex(value2);

		byte[] result = new byte[]
		{ (byte) (unitId + 0x85), 'r', highNibbleToHex(command),
				lowNibbleToHex(command), v1[0], v1[1], v1[2], v1[3], v2[0],
				v2[1], v2[2], v2[3], 0, 0, 0, 0 };

		appendChecksum(result);
		System.out.println(new String(result));
		setUnitAndLength(result, 2);
		commandPending = true;
		return result;
	}

	/**
	 * Leaves commandPending untouched, so a timeout on this query is handled as a unit timeout.
	 */
	public final byte[] buildQueryCommand(int unitId, byte command)
	{
		byte[] result = new byte[]
		{ (byte) (unitId + 0x85), 'n', highNibbleToHex(command),
				lowNibbleToHex(command), 0, 0, 0, 0 };

		appendChecksum(result);
		System.out.println(new String(result));
		setUnitAndLength(result, 2);
		return result;
	}

	/**
	 * Field n is the hex pair after the two header characters, starting at 2n+2; field 4 is
	 * characters 10 and 11.
	 */
	private int readByte(byte[] buffer, int n)
	{
		n = n << 1;
		n = n + 2;
		return hexPairToByte(buffer[n], buffer[n + 1]);
	}

	/**
	 * Reads fields n and n+1 as one big-endian 16-bit value: "01F4" gives 500.
	 */
	private int readWord(byte[] buffer, int n)
	{
		n = n << 1;
		n = n + 2;
		return (hexPairToByte(buffer[n], buffer[n + 1]) << 8)
				+ hexPairToByte(buffer[n + 2], buffer[n + 3]);
	}

	/**
	 * Subtracting 55 maps 'A' to 10. Characters below 'A', including ':' to '?', subtract 48
	 * instead, so "3C" and "3<" both give 60.
	 */
	private static int hexPairToByte(byte c, byte c1)
	{
		return ((byte) (c >= 'A' ? c - '\067' : c - 48) << 4)
				+ (byte) (c1 >= 'A' ? c1 - '\067' : c1 - 48);
	}

	/**
	 * Replaces the six characters that follow '9' in ASCII with the letters A to F and leaves
	 * other bytes unchanged.
	 */
	private static byte hexLetterFix(byte b)
	{
		switch(b)
		{
			case 58: // ':'
				return 65; // 'A'

			case 59: // ';'
				return 66; // 'B'

			case 60: // '<'
				return 67; // 'C'

			case 61: // '='
				return 68; // 'D'

			case 62: // '>'
				return 69; // 'E'

			case 63: // '?'
				return 70; // 'F'
		}
		return b;
	}

	/**
	 * OR-ing with 0x30 turns 0 to 15 into '0' to '?', which hexLetterFix makes proper hex: 0x2B
	 * gives ';' and then 'B'.
	 */
	private byte lowNibbleToHex(byte n)
	{
		return hexLetterFix((byte) ((n & 0xf) | 0x30));
	}

	/**
	 * The signed shift may fill with ones, but only the low four bits survive the mask, so 0xA5
	 * still yields 'A'.
	 */
	private byte highNibbleToHex(byte n)
	{
		return lowNibbleToHex((byte) (n >> 4));
	}

	/**
	 * Uses only the low 16 bits, padded to four upper-case digits: 300 gives "012C".
	 */
	private byte[] encodeWordHex(int n)
	{
		byte[] buf = new byte[4];
		String str;

		for(str = Integer.toHexString(n & 0xffff); str.length() < 4; str = (new StringBuilder(
				"0")).append(str).toString())
			;
		str = str.toUpperCase();
		buf[0] = hexLetterFix((byte) str.charAt(0));
		buf[1] = hexLetterFix((byte) str.charAt(1));
		buf[2] = hexLetterFix((byte) str.charAt(2));
		buf[3] = hexLetterFix((byte) str.charAt(3));
		return buf;
	}

	/**
	 * Sums every byte but the last as unsigned, which needs the four checksum slots to be zero on
	 * entry. It writes the low 16 bits of the sum as four hex characters into those slots. A query
	 * for unit 0 with command 0x12 sums 0x85 + 'n' + '1' + '2' = 342 and ends in "0156".
	 */
	private void appendChecksum(byte[] cmd)
	{
		int checksum = 0;

		for(int i = 0; i < cmd.length - 1; i++)
		{
			checksum += (cmd[i] & 0xff);
		}

		String temp = Integer.toHexString(checksum & 0xffff).toUpperCase();
		while(temp.length() < 4)
		{
			temp = (new StringBuilder("0")).append(temp).toString();
		}

		cmd[cmd.length - 4] = hexLetterFix((byte) temp.charAt(0));
		cmd[cmd.length - 3] = hexLetterFix((byte) temp.charAt(1));
		cmd[cmd.length - 2] = hexLetterFix((byte) temp.charAt(2));
		cmd[cmd.length - 1] = hexLetterFix((byte) temp.charAt(3));
	}
}
