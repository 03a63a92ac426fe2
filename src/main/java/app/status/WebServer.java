package app.status;

import Venus.UPSnmp;

import app.config.IniFile;

import app.settings.DeviceNode;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * Simple <code>HttpServer</code> implementation.
 */
public final class WebServer extends HttpServer implements Runnable{
		
	@Override
	protected final void handleClient(Socket clientSocket){
		// The single shared handler runs on the listening thread, so login state carries across
		// connections.
		connectionHandler.init(clientSocket, this);
		connectionHandler.run();
	}
		
	private Thread thread = null;
	private StatusPageBuilder pageBuilder; 

	public final synchronized void run(){
		// This blocks in the accept loop for the life of the thread.
		super.listen();		
	}
	
	@Override
	public final void listen(){
		// Only the first call starts the thread. Later calls do nothing.
		if(thread == null){
			thread = new Thread(this);
			thread.start();
		}
	}
	
	/**
	 * Returns root <code>DeviceNode</code>.
	 * 
	 * @return root <code>DeviceNode</code>.
	 */
	public final DeviceNode getRootNode(){
		return UPSnmp.getMainFrame().getCurrentDevice();
	}
	
	/**
	 * Returns JavaScript tree nodes side panel.
	 * 
	 * @return  <code>Byte</code> array of tree nodes side panel.
	 */
	public final byte[] getTreeNodes(){
		return UPSnmp.getMainFrame().getCurrentDevice().toJavaScript().getBytes();
	}
	
	/**
	 * Returns rendered page with device information.
	 * 
	 * @return <code>Byte</code> array of rendered page.
	 */
	public final byte[] renderView(DeviceNode node){
		return pageBuilder.buildPageByType(node);
	}
	
	/**
	 * Returns rendered page with device status.
	 * 
	 * @return <code>Byte</code> array of rendered page.
	 */	
	public final byte[] renderStatus(DeviceNode node){
		return pageBuilder.buildPage(node);
	}
	
	/**
	 * Creates the server and reads its settings.
	 * 
	 * @param monitor parent <code>UPSnmp</code>
	 */
	public WebServer(UPSnmp monitor){
		this.monitor = monitor;
		pageBuilder = new StatusPageBuilder();
		try{
			// The configured encoding replaces the UTF-8 default. If reading the settings fails,
			// the default stays.
			IniFile settings = new IniFile("jupsmon.ini");
			charset = settings.getValue("Network", "WEBcharencoding");
		}catch(IOException ex){
			ex.printStackTrace();
		}
	}

	/*
	 * Parent Monitor.
	 */
	UPSnmp monitor;
	
	/*
	 * Content of the html/MainPageMM.htm.
	 */
	public static byte[] mainPageMM = new byte[14576];
	
	/*
	 * Content of the html/MainPageTM.htm.
	 */
	public static byte[] mainPageTM = new byte[15806];
	
	/*
	 * Content of the html/MainPageTT.htm.
	 */
	public static byte[] mainPageTT = new byte[15863];
	
	/*
	 * Content of the html/NominalData.htm.
	 */
	public static byte[] nominalData = new byte[12841];
	
	/**
	 * This handler is shared by all connections.
	 */
	private ConnectionHandler connectionHandler = new ConnectionHandler();
	
	/*
	 * Character encoding used to decode request URLs; UTF-8 when the settings cannot be read. 
	 */
	String charset = "UTF-8";
	
	/*========================= LOAD WEB PAGES =========================*/
	static
	{
		// The pages load in order. An exception stops the remaining loads, leaving those arrays at
		// their preset lengths.
		try{
			// LOAD MAIN WEB PAGE - MM
			FileInputStream fin = new FileInputStream("html/MainPageMM.htm");
			// The array length comes from available(), and each byte read is stored in turn.
			mainPageMM = new byte[fin.available()];
			int c = 0; int a = 0;
			while((c = fin.read()) != -1){
				mainPageMM[a] = (byte)c;
				a++;
			}
			fin.close();
			
			// LOAD MAIN WEB PAGE - TM
			fin = new FileInputStream("html/MainPageTM.htm");
			mainPageTM = new byte[fin.available()];
			a = 0;
			while((c = fin.read()) != -1){
				mainPageTM[a] = (byte)c;
				a++;
			}
			fin.close();
			
			// LOAD MAIN WEB PAGE - TT
			fin = new FileInputStream("html/MainPageTT.htm");
			mainPageTT = new byte[fin.available()];
			a = 0;
			while((c = fin.read()) != -1){
				mainPageTT[a] = (byte)c;
				a++;
			}
			fin.close();
			
			// LOAD NOMINAL DATA PAGE
			fin = new FileInputStream("html/NominalData.htm");
			nominalData = new byte[fin.available()];
			a = 0;
			while((c = fin.read()) != -1){
				nominalData[a] = (byte)c;
				a++;
			}
			fin.close();
		}
		// error exit
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

}
