package app.status;

import Venus.UPSnmp;

import app.config.IniFile;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * This is an abstract class for building a HTTP server.
 */
public abstract class HttpServer {
	
	/**
	 * Port on which server will run.
	 */
	public static int port = 80;
	
	/** 
	 * Listens for client requests through <code>ServerSocket</code>.
	 * On connection calls the <code>handleClient</code> method.
	 */
	public void listen(){
		try{			
			IniFile settings = new IniFile("jupsmon.ini");
			// A blank WEBPort keeps port 80. A non-numeric value throws and the server never
			// starts.
			if (!settings.getValue("Network", "WEBPort").equals(""))
                port = Integer.parseInt(settings.getValue("Network", "WEBPort"));
			
			serverSocket = new ServerSocket(port);
			// Clients are served one at a time on this thread.
			while(true){
				System.gc();
				clientSocket = serverSocket.accept();
				handleClient(clientSocket);
			}
		}catch(SocketException se){
			// This includes a failed bind, such as a port already in use.
			UPSnmp.showStatus("PowerNETGuard", "Failed to initialize HTTP service!");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	private ServerSocket serverSocket;
	private Socket clientSocket;
	
	protected abstract void handleClient(Socket clientSocket);
}
