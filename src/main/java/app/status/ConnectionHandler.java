package app.status;

import Venus.UPSnmp;

import app.settings.DeviceNode;

import app.ui.UserAccount;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The <code>ConnectionHandler</code> class handles 
 * HTTP requests from clients.
 */
public final class ConnectionHandler implements Runnable{
	
	/*
	 * Current connection socket.
	 */
	private Socket socket;
	/*
	 * Input connection stream.
	 */
	private InputStream input;
	
	/*
	 * Request buffer.
	 */
	private byte[] buffer = new byte[256];
	private byte[] request;
	
	/*
	 * Default first page of the application.
	 */
	private byte[] defaultPage = "index.htm".getBytes();
	
	/*
	 * Addresses of the clients whose last login succeeded.
	 */
	private HashSet<InetAddress> loggedIn = new HashSet<InetAddress>();
	
	public final void init(Socket socket, WebServer server){
		this.socket = socket;
		this.server = server;
	}
    
    /*
	 * Parent server.
	 */ 
	private WebServer server;

	/**
	 * The one instance is reused for every connection, so fields such as loggedIn keep their state
	 * from one request to the next.
	 */
	public final synchronized void run(){
		try{
			// get request string
			int charAt;
			// Only bytes already waiting are read, at most 256 after the five skipped ones.
			// Anything beyond that is read and discarded below.
			int length = 0;
			input = socket.getInputStream();
			// skip 'GET /'
			input.read(); input.read(); input.read(); input.read(); input.read();
			// read header
			while ((input.available() > 0) && (length < this.buffer.length)){
				buffer[length] = (byte)input.read();
				length++;
			}
			request = new byte[length];
			System.arraycopy(buffer, 0, request, 0, length);
			while (input.available() > 0) input.read();
			// The status line goes out before routing, so 403 and 404 pages are also sent with
			// 200.
			socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
			
			// if we have / or empty request then send default page
			if ((request[0] == ' ')||(request[0] == '/')) request = defaultPage;
			
			// The request is cut at the first space, e.g. "index.htm HTTP/1.0" becomes
			// "index.htm".
			String strRequest = new String(request);
			if ((charAt = strRequest.indexOf(' ')) != -1)
				strRequest  = strRequest.substring(0, charAt);
			System.out.println(strRequest);
			
			// translate request
			strRequest = URLDecoder.decode(strRequest, server.charset);
				
			// try login
			if (strRequest.startsWith("login")){
				StringTokenizer st = new StringTokenizer(strRequest, "?=&");
                // Tokens are expected as login, key, user, key, pass, e.g. "login?user=a&pass=b".
                // Without a user token this throws, and the catch below ends the request.
                st.nextToken(); st.nextToken(); String user = st.nextToken(); st.nextToken(); String pass = "";
                if(st.hasMoreTokens()) pass = st.nextToken();
                
                boolean userFound = false;
                for (UserAccount ua : UPSnmp.loginUsers){
                    if (ua.name.equals(user) && new String(ua.password).equals(pass) && ua.enabled) {
                    	userFound = true;
                    }
                }
                // if login succeed - redirect to login page
                if (userFound){
                    // Login is tracked per client address. A failed attempt from the same address
                    // removes it again.
                    loggedIn.add(socket.getInetAddress());
                    strRequest = "login.htm";
                }
                // or send default page
                else{
                	loggedIn.remove(socket.getInetAddress());
                	strRequest = new String(defaultPage);
                }
			} 
				
			// server tree url
			if(strRequest.equals("tree_nodes.js")){
				socket.getOutputStream().write(server.getTreeNodes());
			}
			// view tree url
            else if (strRequest.indexOf(':') != -1){
            	// The first eight characters are dropped. The rest is expected as path?key=action.
            	StringTokenizer query = new StringTokenizer(strRequest.substring(8), "?=");
				DeviceNode parent = null, node = null;
				StringTokenizer st = new StringTokenizer(query.nextToken(), "/");
				node = server.getRootNode();
				String child = null;
				// The walk stops at the first segment with no matching child. parent is the last
				// node searched, and child is the last segment.
				while(st.hasMoreTokens() && node != null){
					child = st.nextToken();
					parent = node;
					node = node.findChild(child);
				}
				// list children of the parent node
				Vector nodes = parent.getLeafChildren();
				Iterator it = nodes.iterator();
				DeviceNode renderDeviceNode = null;
				DeviceNode child_i = null;
				// find requested node
				while(it.hasNext()){
					child_i = (DeviceNode)it.next();
					if (child.equals(child_i.getUserObject().toString()))
						renderDeviceNode = child_i;
				}
				
				if(renderDeviceNode == null)
					sendFile("404.htm");
				else{
					// Only nodes of type 10 take actions. All others get the forbidden page.
					if(renderDeviceNode.nodeType == 10)
				    {
				        query.nextToken();
				        String action = query.nextToken(); 
					
				        // send device info
				        if (action.equals("view")){
					        if (renderDeviceNode.phases == 0) sendFile("monitor.htm");
					        else socket.getOutputStream().write(server.renderView(renderDeviceNode));
				        }
				        // send status page
				        else if (action.equals("viewStatus")){
				        	if (renderDeviceNode.phases == 0) sendFile("monitor.htm");
					        else socket.getOutputStream().write(server.renderStatus(renderDeviceNode));
				        }
				        // send event log page
				        else if (action.equals("viewLog")){
				        	// Names are resolved under html/, so this reads the log one folder
				        	// above it.
				        	sendFile("../event.log");
				        }
				        // refresh only for a client that has logged in
				        else if ((action.equals("requestRefresh") || action.startsWith("forceRefresh"))
				        		&& !loggedIn.contains(socket.getInetAddress())){
				        	sendFile("403.htm");
				        }
				        // regular refresh SNMP values
				        else if (action.equals("requestRefresh")){
				        	// false requests a regular refresh, true a forced one.
				        	UPSnmp.setValue(renderDeviceNode, false);
				        	sendFile("requestSubmitted.htm");
				        }
				        // start force refresh of network entities
				        else if (action.startsWith("forceRefresh")){
				        	UPSnmp.setValue(renderDeviceNode, true);
				        	sendFile("requestSubmitted.htm");
				        }
				    }else{
				        // send forbidden page
			        	sendFile("403.htm");
				    }
				}
			}else if (strRequest.indexOf("..") != -1){
				// refuse paths leaving the html folder
				sendFile("403.htm");
			}else{
				// Names containing ".." were refused above, so this stays under html/.
				sendFile(strRequest);
			}
			socket.close();
		}catch(Exception ex){
			System.out.println("ConnectionThread");
			System.out.println("Some error occurred");
			ex.printStackTrace();
		}
	}	
	
	/**
	 * Reads the <code>fileName</code> and sends it to client.
	 * 
	 * @param fileName file name relative to the html folder
	 * @throws IOException 
	 */
	private void sendFile(String fileName) throws IOException{
		FileInputStream fin = null;
		try{
			fin = new FileInputStream("html/" + fileName);
		}catch(Exception ex){
			// If the 404 page cannot be opened either, the exception propagates to run.
			fin = new FileInputStream("html/404.htm");
		}
		// The file is sent in chunks sized by available() until that reports 0.
		while(fin.available() > 0){
			byte[]buf = new byte[fin.available()];
			fin.read(buf);
			socket.getOutputStream().write(buf);
		}
		fin.close();
	}
}
