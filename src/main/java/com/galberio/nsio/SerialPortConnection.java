/*
 * Opens a byte stream to a device over USB, a network socket or a javax.comm serial port, then
 * drives a Protocol handler from a CommandRunner thread. The runner waits for start() and sends
 * the initial commands until the whole list passes without a failure. After that it serves a
 * pending sync command first, then the async queue, then the cyclic commands in rotation. Each
 * send writes the bytes and polls handler.process every 20 ms until it stops returning 1 or the
 * ResponseWatchdog, ticking every 100 ms, runs out. The pendingStart, started and connected flags
 * end the runner's wait, its main loop and the watchdog's loop.
 */
package com.galberio.nsio;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

public final class SerialPortConnection extends SerialConnection
{
	final class CommandRunner extends Thread
	{

		private InputStream input;
		private OutputStream output;
		byte initialCommands[][];
		byte cyclicCommands[][];
		/**
		 * Set by executeSync and cleared by run() once the sync command is handled; volatile so
		 * the waiting caller sees the change.
		 */
		private volatile boolean syncPending;
		/**
		 * executeSync always sets this, so its commands are tried once.
		 */
		private boolean singleAttempt;
		/**
		 * Milliseconds slept before each cyclic command.
		 */
		int cycleDelay;
		private boolean active;
		/**
		 * When set, a failed cyclic command also calls handler.resetWatchdog.
		 */
		boolean abortOnError;
		private byte syncCommand[];
		/**
		 * run() takes commands from here one at a time, oldest first.
		 */
		private Vector<byte[]> asyncQueue;
		private PrintStream log;

		/**
		 * Marks the connection as connected before starting the watchdog, because the watchdog
		 * thread ticks only while that flag is set and would otherwise end at once.
		 */
		CommandRunner(InputStream in, OutputStream out,
				PrintStream stream)
		{
			syncPending = false;
			active = false;
			asyncQueue = new Vector<byte[]>();
			input = in;
			output = out;
			log = stream;
			SerialPortConnection.this.connected = true;
			watchdog = new ResponseWatchdog(watchdogLimit);
			watchdog.start();
		}

		private synchronized byte[] takeAsync(byte pendingCommands[])
		{
			byte command[] = asyncQueue.elementAt(0);
			asyncQueue.removeElementAt(0);
			return command;
		}

		/**
		 * Blocks the caller, polling every 100 ms, until run() has handled the command. Because
		 * the method is synchronized, a second caller waits for the first to finish.
		 */
		public final synchronized void executeSync(byte command[])
				throws InterruptedException
		{
			singleAttempt = true;
			// The command is set before the flag that hands it to run().
			syncCommand = command;
			syncPending = true;
			do
			{
				if(!syncPending)
					break;
				Thread.sleep(100L);
			} while(true);
		}

		@Override
		public final void run()
		{
			try
			{
				// Waits 600 ms, then prints whatever the device sent on its own, masked to 7 bits,
				// repeating while more arrives within each 600 ms pause; any failure here is
				// ignored.
				Thread.sleep(600L);
				System.out.print("PnP String: ");
				
				if(input.available() == 0)
				{
					System.out.println("n/a");
					
				} else
					do
					{
						for(int i = 0; i < input.available(); i++)
							System.out.print((char) (input.read() & 0x7f));

						Thread.sleep(600L);
					} while(input.available() > 0);
			} catch(Exception ex)
			{
			}
			
			// Sleeps in 100 ms steps until start() clears pendingStart; the null send after that
			// writes nothing and only waits on the handler.
			while(pendingStart)
			{
				for(int commandResult = 1; commandResult != 0 && pendingStart;)
				{
					while(pendingStart)
						try
						{
							Thread.sleep(100L);
						} catch(Exception ex)
						{
							ex.printStackTrace();
						}
					log.println("Executing: null");
					commandResult = sendCommand(null);

					try
					{
						Thread.sleep(100L);
					} catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}

			}
			// A failed initial command sets index to -1, which the loop increment turns into 0, so
			// the whole list is sent again from the first command.
			for(index = 0; index < initialCommands.length; index++)
			{
				log.println((new StringBuilder()).append(
						"Executing: ").append(
						new String(initialCommands[index])).toString());
			
				
				if(0 != sendCommand(initialCommands[index]))
					index = -1;
			}

			// Runs until close() clears started, serving at most one command per pass: a sync
			// command first, then the oldest async command, then the next cyclic one.
			for(int unscheduledCommandIndex = 0; SerialPortConnection.this.started;)
				if(syncPending)
				{
					log.println((new StringBuilder()).append(
							"Executing: ").append(
							new String(syncCommand)).toString());
							

					// With singleAttempt set, a failed sync command is logged and dropped;
					// otherwise it is resent until it succeeds.
					if(singleAttempt)
					{
						if(0 != sendCommand(syncCommand))
						{
							handler.resetWatchdog();
							log.println("Unscheduled sync command "
		                        			+ "error, ignoring");
						}
					} else
					{
						for(; 0 != sendCommand(syncCommand);)
						{
							handler.resetWatchdog();
							log.println("Unscheduled sync command error, retrying");
						}

					}
					// Clearing the flag releases the caller waiting in executeSync.
					syncPending = false;
				} else if(asyncQueue.isEmpty() && cyclicCommands.length == 0)
					try
					{
						Thread.sleep(100L);
					} catch(InterruptedException ex)
					{
					}
				else if(!asyncQueue.isEmpty())
				{
					byte unscheduled[] = takeAsync(null);

					log.println((new StringBuilder()).append(
							"Executing: ").append(
							new String(unscheduled)).toString());
							
					// An async command is resent until the handler accepts it.
					for(; 0 != sendCommand(unscheduled);)
					{
						handler.resetWatchdog();
						log.println("Unscheduled async command error, retrying");
					}

				} else
				{
					try
					{
						Thread.sleep(cycleDelay);
					} catch(InterruptedException ex)
					{
					}

					log.println((new StringBuilder()).append(
							"Executing: ").append(
							new String(cyclicCommands[unscheduledCommandIndex]))
							.toString());
					if(0 != sendCommand(cyclicCommands[unscheduledCommandIndex]))
					{
						if(abortOnError)
							handler.resetWatchdog();
						log.println("Scheduled command error, ignoring");
					}
					// This branch is reached only with an empty async queue and a nonempty cyclic
					// list, so the modulo never divides by zero; with three commands the index
					// runs 0, 1, 2, 0.
					unscheduledCommandIndex++;
					unscheduledCommandIndex %= cyclicCommands.length;
				}

		}

		/**
		 * Returns 0 when the handler accepted a reply and passes on the handler's other result
		 * codes. It returns 1 when the watchdog runs out or an exception is thrown.
		 */
		private int sendCommand(byte command[])
		{
			try
			{
				// Restarting the count here gives each command its own timeout.
				watchdog.reset();
				
				if(null != command)
					output.write(command);
				
				// The same stream serves every process call for this command, so a mark left by
				// one poll is still valid at the next.
				MarkableInputStream markablestream = new MarkableInputStream(
						input);
				int commandResult;
				
				do
				{
					try
					{
						Thread.sleep(20L);
					} catch(Exception ex)
					{
						ex.printStackTrace();
					}
					
					if(watchdog.isExpired())
					{
						return 1;
					}
				} while(1 == (commandResult = handler.process(command,
						markablestream)));
				
				return commandResult;
			} catch(Exception exception)
			{
				exception.printStackTrace();
			}
			
			return 1;
		}

	}

	/**
	 * Keeps every byte read from the source as a char in buf, with position as the next index and
	 * markPosition as the saved one, so reset can rewind any distance. A read past the buffered
	 * end throws, so callers check available() first.
	 */
	final class MarkableInputStream extends BufferedInputStream
	{

		private InputStream source;
		private int position;
		private int markPosition;
		private StringBuffer buf;

		public MarkableInputStream(InputStream input)
		{
			super(input);
			buf = new StringBuffer();
			source = input;
		}

		@Override
		public final void reset()
		{
			// Returns to the mark and sets the mark back to 0.
			position = markPosition;
			markPosition = 0;
		}

		@Override
		public final void mark(int i)
		{
			markPosition = position;
		}

		@Override
		public final int available() throws IOException
		{
			fillBuffer();
			return buf.length() - position;
		}

		@Override
		public final int read() throws IOException
		{
			fillBuffer();
			position++;
			return buf.charAt(position - 1);
		}

		@Override
		public final int read(byte out[], int off, int len) throws IOException
		{
			// Fetches input as read() does, and copies no more than is buffered.
			fillBuffer();
			len = Math.min(len, buf.length() - position);
			char cbuf[] = new char[len];
			buf.getChars(position, position + len, cbuf, 0);
			// Drops everything up to the end of the copy and restarts position at 0, so a mark set
			// before this call no longer points at the same byte.
			buf = new StringBuffer(buf.substring(position + len));
			position = 0;

			for(int k = 0; k < len; k++)
				out[off + k] = (byte) cbuf[k];

			return len;
		}

		/**
		 * Moves position without checking it against the buffered length; a negative count moves
		 * it back.
		 */
		@Override
		public final long skip(long l)
		{
			position += l;
			return l;
		}

		private void fillBuffer() throws IOException
		{
			// Copies only what is ready now and never blocks. Each byte is stored as one char
			// from 0 to 255.
			if(source.available() > 0)
			{
				byte buffer[] = new byte[source.available()];
				source.read(buffer);

				for(int i = 0; i < buffer.length; i++)
					buf.append((char) (buffer[i] & 0xff));

			}
		}

	}

	/**
	 * Counts 100 ms ticks while the connection is marked connected; sendCommand zeroes the count
	 * and treats more than timeoutLimit ticks as a timeout.
	 */
	final class ResponseWatchdog extends Thread
	{

		private SerialPortConnection owner;
		private int ticks;
		private int timeoutLimit;

		/**
		 * The limit is copied here, so a later change to watchdogLimit does not affect this
		 * watchdog.
		 */
		public ResponseWatchdog(int timeout)
		{
			super();
			ticks = 0;
			owner = SerialPortConnection.this;
			timeoutLimit = timeout;
		}

		public final void reset()
		{
			tick(true);
		}

		/**
		 * A limit of 9999 turns the timeout off. Otherwise, with a limit of 10, the 11th tick
		 * without a reset expires it after about 1.1 s.
		 */
		public final boolean isExpired()
		{
			if(timeoutLimit == 9999)
				return false;
			if(timeoutLimit < ticks)
				return true;
			return false;
		}

		/**
		 * Synchronized so the watchdog's increment and sendCommand's reset do not interleave.
		 */
		private synchronized void tick(boolean clear)
		{
			if(clear)
				ticks = 0;
			else
				ticks++;
		}

		@Override
		public final void run()
		{
			try
			{
				while(owner.connected)
				{
					Thread.sleep(100L);
					tick(false);
				}
				return;
			} catch(Exception exception)
			{
				exception.printStackTrace();
			}
			return;
		}

	}

	ResponseWatchdog watchdog;
	private CommandRunner worker;

	/**
	 * The interval, watchdog limit and line settings are fixed here at 20, 10 and 1200 baud with 8
	 * data bits, 1 stop bit and no parity, whatever is passed in.
	 */
	public SerialPortConnection(String device, int baudRate, int dataBits,
			int stopBits, int parity, boolean rtsOnConnect, Protocol ctl,
			PrintStream debugStream, int commandIntervalMillis,
			int responseTimeoutMillis, boolean activeAwaitingResponse)
			throws PortOpenException
	{
		Properties props;
		
		try
		{
			handler = ctl;
			log = debugStream;
			interval = 20;

			watchdogLimit = 10;
			retryOnError = true;

			debugStream.println((new StringBuilder()).append(
					"Initializing serial (98) port ")
					.append(device).append("...").toString());

			// "USB" exactly selects USBConnector, and a name starting with "NET" passes the text
			// after its first four characters to SocketConnection. Any other name is opened as a
			// javax.comm port with a 2000 ms open timeout.
			if(device.equals("USB"))
			{
				USBConnector usb = new USBConnector();
				input = usb.getInputStream();
				output = usb.getOutputStream();
			} else if(device.startsWith("NET"))
			{
				SocketConnection socketconnection;
				socketconnection = new SocketConnection(device.substring(4,
						device.length()));
				input = socketconnection.input;
				output = socketconnection.output;
			} else
			{
				props = System.getProperties();
				props.put("SERIAL_PORT_LIST", device);
				System.setProperties(props);
				
				portId = CommPortIdentifier.getPortIdentifier(device);
				serialPort = (SerialPort) portId.open("New serial i/o",
						2000);
				
				input = serialPort.getInputStream();
				output = serialPort.getOutputStream();

				serialPort.setSerialPortParams(1200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
				serialPort.setRTS(true);
			}

			debugStream.println("serial init ok");

			// The runner starts at once but waits in run() for start() to clear pendingStart.
			worker = new CommandRunner(input, output, debugStream);
			worker.start();
		} catch(Exception exception)
		{
			// Any failure while opening is reported as a PortOpenException that names the device.
			throw new PortOpenException((new StringBuilder()).append(
					"Can't open port ").append(device).toString());
		}
	}

	@Override
	public final void executeSync(byte command[]) throws Exception
	{
		log.println((new StringBuilder())
				.append("Sync execute (once): ").append(new String(command))
				.toString());
			
		
		// Requires start() to have run; the call then blocks until the runner has tried the
		// command once.
		if(!started)
		{
			throw new Exception(
					"Cannot execute unscheduled command before protocol start!");
		} else
		{
			worker.executeSync(command);
			return;
		}
	}

	@Override
	public final void configure(int commandIntervalMillis,
			int responseTimeoutMillis, PrintStream debugStream,
			boolean activeAwaitingResponse)
	{
		// Only the debug stream is taken from the arguments; the interval, watchdog limit and
		// retry flag get fixed values.
		interval = 20;
		watchdogLimit = 5;
		log = debugStream;
		retryOnError = true;
	}

	@Override
	public final void start()
	{
		log.println("Start comm");
		
		started = true;
		
		// Copies scheduledCommands into the runner's initial list and unscheduledCommands into its
		// cyclic list, both in enumeration order.
		byte initialCommands[][] = new byte[scheduledCommands.size()][];
		byte cyclicCommands[][] = new byte[unscheduledCommands.size()][];

		Enumeration<byte[]> enumeration = scheduledCommands.elements();
		for(int i = 0; enumeration.hasMoreElements(); i++)
			initialCommands[i] = enumeration.nextElement();

		Enumeration<byte[]> enumeration2 = unscheduledCommands.elements();
		for(int j = 0; enumeration2.hasMoreElements(); j++)
		{
			cyclicCommands[j] = enumeration2.nextElement();
		}

		worker.initialCommands = initialCommands;
		worker.cyclicCommands = cyclicCommands;
		worker.cycleDelay = interval;

		worker.abortOnError = retryOnError;

		// Cleared last, because the runner reads the lists and the delay as soon as it sees this
		// flag clear.
		pendingStart = false;
	}

	@Override
	public final void close()
	{

		// Clearing started ends the runner's main loop, and clearing connected ends the watchdog
		// thread.
		started = false;
		connected = false;

		log.println("Closing serial port");
		// USB and network connections have no serial port: closing their streams closes the
		// socket.
		if(serialPort != null)
			serialPort.close();
		else if(input != null)
			try
			{
				input.close();
				output.close();
			} catch(IOException ex)
			{
			}
		// A runner that start() never released gets empty lists, so that it ends.
		if(pendingStart)
		{
			worker.initialCommands = new byte[0][];
			worker.cyclicCommands = new byte[0][];
			pendingStart = false;
		}
	}
}
