/*
 * Keeps one Session per client IP address and moves it through WSP session states as invoke and
 * confirm events arrive. getSession creates a session on first contact, attaches it to the request
 * and refreshes its activity time. Sessions leave the table on DISCONNECT, when a repeated CONNECT
 * replaces them, or when a background thread finds them idle too long. handleInvoke answers
 * CONNECT and RESUME itself through the transport and passes data requests to the RequestHandler.
 * setTransport must run before CONNECT or RESUME arrive, because those paths call the transport
 * without a null check.
 */
package wap;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

final class SessionManager implements PduHandler
{
  /**
   * Keyed by address only, not port, so all clients sharing one address share one session; both
   * the janitor thread and the request path read and change it.
   */
  private Hashtable<InetAddress, Session> sessions;

  private WapServer server;

  /**
   * Null until setTransport is called; until then sendResponse sends raw datagrams through the
   * server.
   */
  private WtpResponder transport;
  
  private RequestHandler receiver;

  public SessionManager( WapServer server, boolean forceHome )
  {
    this.server = server;
    this.receiver = new RequestHandler( server, this, forceHome );
    
    this.sessions = new Hashtable<InetAddress, Session>( 10 );
    Hashtable<Integer, Transaction> incompleteTransactions = new Hashtable<Integer, Transaction>( 10 );

    // Loops until interrupted, waking every cleanupInterval ms. With a 300000 ms timeout at time
    // 1000000, expiration is 700000: a session last used at 650000 is removed, and one used at
    // 800000 stays.
    Thread janitor = new Thread()
    {
      public final void run()
      {
        try
        {
          long lastSnapshot = 0;
          InetAddress address = null;
          while (true)
          {
            sleep( WapServer.cleanupInterval );

            // DEBUG
            DebugUtil.log( SessionManager.this, "Janitor waking up and cleaning the halls" );

            long expiration = System.currentTimeMillis() - WapServer.sessionTimeout;
            Enumeration<InetAddress> keys = sessions.keys();
            while (keys.hasMoreElements())
            {
              address = keys.nextElement();
              Session session = sessions.get( address );
              if ( session != null && expiration > session.lastActivity )
              {
                // DEBUG
                DebugUtil.log( SessionManager.this, "Deleting session for " + address );

                sessions.remove( address );
                System.gc();
              }
            }
          }
        }
        catch (InterruptedException ex)
        {
          // DEBUG
          DebugUtil.log( SessionManager.this, "Janitor Interrupted" );
        }
      }
    };

    janitor.start();
  }

  public final void setTransport( WtpResponder transport )
  {
    this.transport = transport;
  }

  /*
   * Session states as named in the log output:
   * 16 NULL, 17 CONNECTING, 19 CONNECTING2, 20 CONNECTED, 22 RESUMING
   */
  public final void handleInvoke( WspRequest request )
  {
    // DEBUG
    DebugUtil.log( this, "Handling WSP Invoke from Client" );

    // The PDU type is read at offset 4, where WspRequest finds it when headerMode is 1.
    switch (request.buffer[4])
    {
      case 1:
        // DEBUG
        DebugUtil.log( this, "WSP Invoke CONNECT" );

        // hasSession must be read before getSession, because getSession creates a missing session
        // and would make every client look known.
        boolean hasSession = hasSession( request );
        Session session = getSession( request );

        // DEBUG
        DebugUtil.log( this, "WSP state (0x" + Integer.toHexString( session.state ) + ")" );

        // States 18 and 20 to 23 reset through 16 to 17, 16 becomes 17, and 17 stays; all of these
        // go on to the reply. State 19 is marked connected and, like any other state, returns
        // without replying.
        switch (session.state)
        {
          case 18:
          case 20:
          case 21:
          case 22:
          case 23:
            // DEBUG
            DebugUtil.log( this, "New state STATE_SERVER_SESSION_NULL" );
            session.state = 16;
            // falls through

          case 16:
            // DEBUG
            DebugUtil.log( this, "New state STATE_SERVER_SESSION_CONNECTING" );
            session.state = 17;
            break;

          case 17:
            break;

          case 19:
            // DEBUG
            DebugUtil.log( this, "New state STATE_SERVER_SESSION_CONNECTED" );
            session.state = 20;
            // falls through

          default:
            return;
        }

        // Kill any existing session (out of sync)
        if (hasSession)
        {
          // A client that already had a session gets a new one from getSession, so its old state
          // and capabilities are discarded before the session id is allocated.
          terminateSession( request );
          session = getSession( request );
        }

        // Construct response headers
        WspResponse response = new WspResponse( request, 4 );
        // Octet 3 gets reply type 2 and octet 4 the id from allocateSessionId. position then moves
        // to 7, and toPacket sends data up to position.
        response.position = 3;
        response.data[response.position++] = 2;
        response.data[response.position] = session.allocateSessionId();
        response.position += 3;

        // DEBUG
        DebugUtil.log( this, "New state STATE_SERVER_SESSION_CONNECTING2" );
        // State 19 is set before replying, so the WTP confirm handled by handleConfirm can move
        // the session to 20. parseCapabilities then stores the negotiated sizes and options in the
        // session.
        session.state = 19;

        // Negotiate session capabilities
        request.parseCapabilities( session );

        // DEBUG
        DebugUtil.log( this, "Sending Connect reply" );

        // Send the response
        transport.handleResult( response );

        break;

      // Drops the client's entry; the next packet from that address gets a new session from
      // getSession.
      case 5:
        // DEBUG
        DebugUtil.log( this, "WSP Invoke DISCONNECT" );
        terminateSession( request );

        // DEBUG
        DebugUtil.log( this, "WSP Terminated session." );
        System.gc();
        break;

      case 8:
        // DEBUG
        DebugUtil.log( this, "WSP Invoke SUSPEND" );
        // SUSPEND only logs: the session keeps its state and stays until it expires.
        break;

      case 9:
        // DEBUG
        DebugUtil.log( this, "WSP Invoke RESUME" );

        // Captured before getSession for the same reason as in CONNECT.
        boolean hasSession2 = hasSession( request );
        Session session2 = getSession( request );

        // DEBUG
        DebugUtil.log( this, "WSP state (0x" + Integer.toHexString( session2.state ) + ")" );

        // Only states 16, 20 and 21 get a reply; any other state leaves silently.
        switch (session2.state)
        {
          case 16:
          case 20:
          case 21:
            // Without a prior session, the new one gets status 0xE1, for which writeHeaders writes
            // no content type, and is set to 16.
            if (hasSession2 == false)
            {
              response = new WspResponse( request, 6 );
              response.writeHeaders( (byte) ( 0xE1 ) );
              response.data[response.position++] = 0; // headers length
              // DEBUG
              DebugUtil.log( this, "New state STATE_SERVER_SESSION_NULL" );
              session2.state = 16;
              transport.handleResult( response );
              return;
            }

            // A known session is answered with status 0x20 and passes from 22 to 20 around the
            // send, ending connected.
            response = new WspResponse( request, 6 );
            response.writeHeaders( (byte) ( 0x20 ) );
            response.data[response.position++] = 0; // headers length
            // DEBUG
            DebugUtil.log( this, "New state STATE_SERVER_SESSION_RESUMING" );
            session2.state = 22;
            transport.handleResult( response );
            // DEBUG
            DebugUtil.log( this, "New state STATE_SERVER_SESSION_CONNECTED" );
            session2.state = 20;
        }

        break;

      // 0x60 is also the type for which WspRequest reads a parameter string after the headers.
      case 0x40:
      case 0x60:
        // DEBUG
        DebugUtil.log( this, "WSP Invoke REQUEST" );
        forwardRequest( request );
        break;

      default:
        // DEBUG
        DebugUtil.log( this, "WSP Unknown type: " + DebugUtil.toHexByte( request.buffer[4] ) + " at offset " + 4 );
    }
  }

  /**
   * Forwards regardless of session state, unlike the CONNECT and RESUME paths.
   */
  public final void handlePdu( WspRequest request )
  {
    forwardRequest( request );
  }

  public final void sendResponse( WspResponse response )
  {
    // Without a transport, the reply goes out directly whatever the session state.
    if (transport == null)
    {
      server.send( response.toPacket() );
    }
    else
    {
	    // getSession also refreshes lastActivity, so sending counts as activity; replies for
	    // sessions not in state 20 are dropped.
	    byte state = getSession( response.request ).state;
	    if (state == 20)
	    {
	      transport.handleResult( response );
	    }
	    else
	    {
	      // DEBUG
	      DebugUtil.log( this, "WSP state (0x" + Integer.toHexString( state ) + ") != CONNECTED.  Not sending Response." );
	    }
    }
  }

  public final void handleConfirm( WspRequest request )
  {
    // A confirm from an unknown address still creates a session here; only state 19 advances.
    Session session = getSession( request );

    // DEBUG
    DebugUtil.log( this, "Handling WTP Cnf" );

    switch (session.state)
    {
      case 19:
        // DEBUG
        DebugUtil.log( this, "New state STATE_SERVER_SESSION_CONNECTED" );
        session.state = 20;
        break;

      default:
        // DEBUG
        DebugUtil.log( this, "No action for Cnf on state (0x" + Integer.toHexString( session.state ) + ")" );
    }
  }

  /**
   * sendHome fires once per session: only the first forwarded request after creation carries it,
   * because it is cleared here.
   */
  private void forwardRequest( WspRequest request )
  {
    Session session = getSession( request );

    if (session.sendHome == true)
    {
      request.sendHome = true;
      session.sendHome = false;
    }

    receiver.handle( request );
  }

  private boolean hasSession( WspRequest request )
  {
    InetAddress address = request.packet.getAddress();
    if (sessions.get( address ) != null)
    {
      return true;
    }

    return false;
  }

  private void terminateSession( WspRequest request )
  {
    // DEBUG
    DebugUtil.log( this, "Terminating session" );

    InetAddress address = request.packet.getAddress();
    sessions.remove( address );
  }

  /**
   * Every call creates the session if needed, links it to the request and stamps lastActivity, so
   * any lookup keeps a session from expiring.
   */
  private Session getSession( WspRequest request )
  {
    // DEBUG
    DebugUtil.log( this, "Getting session" );

    InetAddress address = request.packet.getAddress();

    // DEBUG
    DebugUtil.log( this, "Hash:" + address.hashCode() );

    Session session;
    if ( (session = sessions.get( address )) == null )
    {
      // DEBUG
      DebugUtil.log( this, "Creating new session" );

      session = new Session();
      sessions.put( address, session );
      // New sessions take sendHome from server.forceHome; the constructor's forceHome argument
      // goes only to the RequestHandler.
      session.sendHome = server.forceHome;
    }

    request.session = session;
    session.lastActivity = System.currentTimeMillis();
    return session;
  }
}
