/*
 * start parses command-line flags, builds one server for the chosen mode, registers its pages and
 * then blocks in listen. listen receives UDP datagrams forever and starts a new thread for each
 * one. Mode is port minus 9200. In mode 0 the SessionManager handles requests directly; in mode 1
 * a WtpResponder sits in front of it and is also set as the manager's transport. Pages are looked
 * up by name in a table filled by the constructor according to the static vendor flag. Replies
 * from any thread leave through the synchronized send on the one socket.
 */
package wap;

import app.pages.AlarmsPage;
import app.pages.GeneralPage;
import app.pages.MainPage;
import app.pages.MeasuresPage;
import app.pages.SnmpAlarmsPage;
import app.pages.SnmpPage;
import app.pages.StatusPage;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import keepalive.KeepAliveTask;

/**
 * WAP Web/WML Server
 * 
 * Using the WAP Wireless Session Protocol to provide a web-like interface
 * employing Wireless Markup Language instead of HTML.  Clients connect via
 * UDP (default port 9201) rather than normal HTTP connections over TCP
 * (default port 80).
 */
public final class WapServer implements Runnable {
      
	/**
	 * Start up the WAP server.  Can run in two modes; HTTP (text) style
	 * port 9200, or raw WSP (binary) on 9201 (default).
	 * 
	 * Pages are registered via the addHandler() method.
	 */
	public static final void start(String[] args, KeepAliveTask keepAlive) {
		// The pages are always created without a backend.
		WapServer.backend= null;
		
		int port= 9201;
		int mode= 1;
		String webRoot= null;
		InetAddress bindAddress= null;
		boolean forceHome= false;
		// Each flag is a dash and one letter, and a, d, p, s and t consume the next argument.
		// Parsing stops at a null or empty argument. A non-flag argument or unknown letter prints
		// usage and returns without starting.
		for (int i= 0; i < args.length; ) {
			if (args[i] == null || args[i].length() == 0)
				break;
			if (args[i].charAt(0) != '-') {
				printUsage();
				return;
			}
			switch (args[i++].charAt(1)) {
			case 'a':
				try {
					bindAddress= InetAddress.getByName(args[i++]);
				} catch (UnknownHostException e) {
					System.out.println("** Unknown host");
					printUsage();
					return;
				}
				break;
			case 'd':
				webRoot= args[i++];
				break;
			case 'f':
				forceHome= true;
				break;
			case 'p':
				try {
					port= Integer.valueOf(args[i++]).intValue();
				} catch (NumberFormatException e) {
					// An unparsable port becomes 0, which fails the check below.
					port= 0;
				}
				if (port != 9200 && port != 9201) {
					printUsage();
					return;
				}
				// 9200 gives mode 0 and 9201 gives mode 1.
				mode= port - 9200;
				break;
			case 's':
				// Seconds become milliseconds. Cleanup runs every quarter of the timeout but no
				// more often than once a minute: -s 600 gives 600000 and 150000, while -s 60 gives
				// 60000 and 60000.
				WapServer.sessionTimeout= 1000 * Integer.valueOf(args[i++]).intValue();
				cleanupInterval= sessionTimeout / 4;
				if (cleanupInterval < 60000)
					cleanupInterval= 60000;
				break;
			case 't':
				// Must be parsed before construction, because the constructor reads vendor to
				// choose the page set.
				WapServer.vendor=Integer.parseInt((args[i++]));
				break;
			default:
				printUsage();
				return;
			}
		}
		// A later start in the same mode replaces the stored instance.
		instances[mode]= new WapServer(port);
		instances[mode].forceHome= forceHome;
		if (webRoot != null) {
			String root= webRoot;
			// Appends a trailing slash, so "/var/wap" becomes "/var/wap/".
			if (root.charAt(root.length() - 1) != '/')
				root += '/';
			instances[mode].webRoot= root;
		}
		if (bindAddress != null)
			instances[mode].bindAddress= bindAddress;
		
		System.out.println("Starting WAP Server on port "+port+" at directory: "+webRoot);
					
		// listen loops until an IOException becomes a WapException, so start does not return
		// normally once listening begins.
		instances[mode].listen();
		System.gc();
	}
	private final static void printUsage() {
		System.out.println("Usage: " + "WapServer [-d webRoot] [-p portNum] [-f] [-s SessionSecs] [-a address]");
		System.out.println("       d use specified directory as web root.  Default /");
		System.out.println("       p use specified port and mode.  Default 9201.");
		System.out.println("       f force homepage index.wmlc display on initial connect.");
		System.out.println("       s seconds of inactivity before session data is erased.");
		System.out.println("       t 0=upsagent 1=PowerNETGuard.");
		System.out.println("       a hostname or IP address to bind to.");
	}

	/**
	 * Defaults to port 9201, mode 1.
	 */
	WapServer() {
		this(9201);
	}
	
	private WapServer(int port) {
		mode= (byte) (port - 9200);
		this.port= port;
		handlers= new Hashtable<String, ExchangeHandler>();
		
		// Vendor 0 registers five pages built around backend, which start sets to null. Any other
		// value registers two SNMP pages. Both sets use "index.wmlc" as the entry page.
		if(vendor==0){
			addHandler("index.wmlc", new MainPage(backend));
			addHandler("general", new GeneralPage(backend));
			addHandler("measures", new  MeasuresPage(backend));
			addHandler("status",new StatusPage( backend));
			addHandler("alarms",new AlarmsPage(backend));
		}else{
			addHandler("index.wmlc", new SnmpPage());
			addHandler("snmp", new SnmpAlarmsPage());
		}
	}
	
	/**
	 * Both values are in milliseconds and shared by all instances: 10 minutes and 2 minutes until
	 * -s changes them.
	 */
	static int sessionTimeout= 10 * 60 * 1000;
	static int cleanupInterval= 120000;
	public final void run() {
		listen();
	}
	
	private void listen() {
		// The handler chain is rebuilt on each call, so handler must be set before the receive
		// loop hands it to threads.
		baseHandler= new SessionManager(this, forceHome);
		if (mode == 1) {
			filter= new WtpResponder(this, baseHandler);
			baseHandler.setTransport(filter);
			handler= filter;
		} else
			handler= baseHandler;
		try {
			if (bindAddress != null) {
				DebugUtil.log(this, "Opening socket on "+bindAddress+':'+port);
				socket= new DatagramSocket(port, bindAddress);
			} else {
				DebugUtil.log(this, "Opening socket default address");
				socket= new DatagramSocket(port);
			}
			while (true) {
				// A new WspRequest is made per datagram, so the one given to a thread is not
				// reused by the next receive.
				WspRequest request= new WspRequest(this, mode);
				DebugUtil.log(this, "Waiting for datagram on "+port);
				socket.receive(request.packet);
				DebugUtil.log(this, "Received datagram from "+request.packet.getAddress()+":"+request.packet.getPort()+"  "+request.packet.getLength()+" bytes");
				DebugUtil.hexDump(request.packet.getData(), request.packet.getLength());
				
				// One thread per datagram, with no limit. All threads share the same handler
				// chain.
				new Thread(new RequestTask(request, handler)).start();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new WapException("Server socket accept failure");
		}
	}
	
	public final String getWebRoot() { return webRoot; }
	public final void addHandler(String name, ExchangeHandler handler) {
		handlers.put(name, handler);
	}
	boolean forceHome= false;
	public final ExchangeHandler getHandler(String name) {
		return handlers.get(name);
	}
	
	/**
	 * Synchronized so replies from concurrent request threads go through the socket one at a time.
	 * An IOException becomes an unchecked WapException in the calling thread.
	 */
	final synchronized void send(DatagramPacket packet) {
		DebugUtil.log(this, "Sending datagram to "+packet.getAddress()+":"+packet.getPort());
		DebugUtil.hexDump(packet.getData(), packet.getLength());
		try {
			socket.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
			throw new WapException("Server socket sending failure");
		}
		System.gc();
	}
	
	private Hashtable<String, ExchangeHandler> handlers;
	private byte mode;
	private int port;
	private InetAddress bindAddress;
	private DatagramSocket socket;
	private WtpResponder filter;
	private SessionManager baseHandler;
	private PduHandler handler;
	/**
	 * Stays empty, not null, when no -d flag is given.
	 */
	private String webRoot= "";
	// Singleton instances - one per mode (0 = port 9200, 1 = port 9201)
	private static WapServer[] instances= new WapServer[2];
	private static KeepAliveTask backend;
	private static int vendor=0;
}
