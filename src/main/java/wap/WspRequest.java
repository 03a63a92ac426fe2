/*
 * Holds one received WSP datagram and decodes it when asked. The DatagramPacket wraps the same
 * 1400-octet buffer, so a receive fills buffer directly, and headerMode 1 moves the PDU type from
 * offset 1 to 4. parseCapabilities, used on CONNECT, reads the capability block into the Session
 * and then parses the headers. getParameters, for PDU type 0x60, finds the header range once and
 * parses it; parseHeaders then passes the text after the headers to parseQuery and
 * parseParameters. readUintVar and uintVarLength decode the variable-length integers that every
 * step relies on.
 */
package wap;

import java.net.DatagramPacket;
import java.util.Hashtable;

public final class WspRequest
{
  WapServer server;

  byte[] buffer;

  byte headerMode;

  DatagramPacket packet;

  /**
   * Set by SessionManager.getSession when the session is looked up.
   */
  Session session;

  /**
   * Set by SessionManager on the first forwarded request of a session whose sendHome flag is on.
   */
  boolean sendHome;

  /**
   * Makes getParameters parse headers and query at most once.
   */
  private boolean parsed;

  private Hashtable<String, String> parameters;

  /**
   * Null until an Authorization header is parsed.
   */
  private NameValuePair credentials;

  public WspRequest( WapServer server, byte headerMode )
  {
    this.server = server;
    this.headerMode = headerMode;
    this.buffer = new byte[1400];
    this.packet = new DatagramPacket( buffer, 1400 );
    this.parameters = new Hashtable<String, String>();
  }

  /**
    * Parse Headers Field
    * @param offset offset of the first header
    */
  private void parseHeaders( int offset, int packetLen )
  {
    // A first octet of 32 or less counts as a code page shift and is skipped alone. Above 127 it
    // is a short header code with the high bit removed, so 0xA9 gives 41. Other values are long
    // headers and get code 255.
    int i = offset;
    int mode = 0;

    while (i < packetLen)
    {
      // Parse header field
      int ch = DebugUtil.toUnsigned( buffer[i] );

      // DEBUG
      DebugUtil.log( this, "Decoding header code " + DebugUtil.toHexByte( buffer[i] ) + " (" + ch + ")" );

      if (ch <= 32)
      {
        // DEBUG
        DebugUtil.log( this, "Code page " + ch );
        i++;
        continue;
      }
      else
      {
        int code = 0;

        if (ch > 127)
        {
          // Get short header code
          code = ch - 128;
        }
        else
        {
          // Long header, skip null octets
          while (buffer[i] == 0)
          {
            i++;
          }

          // There are no long headers yet
          code = 255;
        }

      	// i now points past the header code, and lenVal is that octet; it selects how the value is
      	// encoded.
      	int lenVal = DebugUtil.toUnsigned( buffer[++i] );
      	
      	if( lenVal == 0 && ch == 0 ) {
      		/* End of Headers */
      		break;
      	}

        switch (code)
        {
          // After one more octet come two null-terminated strings, taken as user name and then
          // password; i ends past the second terminator.
          case 7:  /* Authorization */
            i++;
            lenVal = i + 1;
            while (buffer[++i] != 0);
            credentials = new NameValuePair( new String( buffer, lenVal, i - lenVal ) );

            lenVal = i + 1;
            while (buffer[++i] != 0);
            credentials.value = new String( buffer, lenVal, i - lenVal );
            i++;

            // DEBUG
            DebugUtil.log( this, "Authorization User: [" + credentials.name + "] len:" + credentials.name.length() );
            DebugUtil.log( this, "Authorization Password: [****] len:" + credentials.value.length() );
            break;

          // The text runs from the current octet up to the next zero octet, which is then skipped.
          case 41:  /* User-Agent */
            StringBuffer ua = new StringBuffer( 30 );
            do
            {
              ua.append( (char) buffer[i] );
              i++;
            }
            while (buffer[i] != 0x00);

            i++;

            // DEBUG
            DebugUtil.log( this, "User-Agent: " + ua.toString() );
            break;

          default:
            // DEBUG
            DebugUtil.log( this, "Header [" + DebugUtil.toHexInt( code ) + "]: " );

            // Below 31, buffer[i] counts the data octets, so a length of 3 moves i forward by 4.
            if (lenVal < 31)
            {
              // Length of data to follow
              // DEBUG
              DebugUtil.log( this, "Length: " + DebugUtil.toHexByte( buffer[i] ) );
              // DEBUG
              DebugUtil.log( this, "Data  : " + DebugUtil.toHex( new String( buffer, i + 1, DebugUtil.toUnsigned( buffer[i] ) ) ) );
              i += DebugUtil.toUnsigned( buffer[i] ) + 1;
            }
            else if (lenVal == 31)
            {
              // 31 is followed by a uintvar length. For 0x81 0x00, len is 128 and intLen is 2, so
              // i moves by 131.
              int len = readUintVar( i + 1 );
              int intLen = uintVarLength( i + 1 );
              String data = new String( buffer, i + 1 + intLen, len );

              // DEBUG
              DebugUtil.log( this, data );

              i += 1 + intLen + len;
            }
            else if (lenVal < 128)
            {
              // Values from 32 to 127 start null-terminated text, and i stops just past its zero
              // octet.
              do
              {
                // DEBUG
                DebugUtil.log( this, "Value:  " + DebugUtil.toHexByte( buffer[i] ) );
                i++;
              }
              while (buffer[i] != 0);
              System.out.println();
              i++;
            }
            else
            {
              // DEBUG
              DebugUtil.log( this, "Value:  " + DebugUtil.toHexByte( buffer[i] ) );
              // 128 and above is a one-octet encoded value.
              i++;
            }
        }
      }
    }

    // For type 0x60, packetLen marks the end of the headers, where the parameter string begins.
    if (buffer[headerMode == 1 ? 4 : 1] == 0x60)
    {
      // Get parameters within headers field
      parseQuery( packetLen );
    }
  }

  /**
    * Parse Parameters
    * @param param Entire Parameter String "offset=0&limit=100&search=term"
    */
  protected final void parseParameters( String param )
  {
    // DEBUG
    DebugUtil.log( this, "Parsing parameters: " + param );

    // Splits pairs on '&' and name from value on '='. "offset=0&limit=100" stores offset→0 and
    // limit→100. A repeated name replaces the earlier value, and a second '=' in a pair is
    // dropped, so "a=1=2" stores a→12.
    StringBuffer name = new StringBuffer();
    StringBuffer value = new StringBuffer();
    boolean isName = true;

    for (int i = 0, length = param.length(); i < length; i++)
    {
      switch (param.charAt( i ))
      {
      case '&':
        this.parameters.put( debugDecode( name.toString() ), debugDecode( value.toString() ) );
        isName = true;

        // DEBUG
        DebugUtil.log( this, debugDecode( name.toString() ) + "=" + debugDecode( value.toString() ) );

        name.setLength( 0 );
        value.setLength( 0 );
        break;

      case '=':
        isName = false;
        break;

      default:
        if (isName)
        {
          name.append( param.charAt( i ) );
        }
        else
        {
          value.append( param.charAt( i ) );
        }
        break;
      }
    }

    // The last pair has no trailing '&' and is stored only if its name is non-empty; a pair ended
    // by '&' is stored even with an empty name.
    if (name.length() > 0)
    {
      // DEBUG
      DebugUtil.log( this, debugDecode( name.toString() ) + "=" + debugDecode( value.toString() ) );
      this.parameters.put( debugDecode( name.toString() ), debugDecode( value.toString() ) );
    }
  }

  /**
    * Parse Capabilities
    *
    * @param session current session
    */
  protected final void parseCapabilities( Session session )
  {
    // Count the octets of the variable-length field starting at offset 7
    int octetIndex = 7;
    byte ccLen = 1;

    // Counts the octets of the uintvar at offset 7: each octet with its high bit set reads as
    // negative and adds one more.
    byte nextOctet = buffer[7];
    while (nextOctet < 0)
    {
      nextOctet = buffer[++octetIndex];
      ccLen++;
    }

    // The uintvar at offset 6 gives the capability block size, and the block starts right after
    // the field at 7. With a one-octet field and a size of 10, the block spans offsets 8 to 17 and
    // headers start at 18, running to the end of the datagram.
    int uiVar = readUintVar( 6 );
    int sessionCap = 7 + ccLen;
    int headerOffset = sessionCap + uiVar;

    // DEBUG
    DebugUtil.log( this, "Setting session capabilities from offset " + sessionCap + " to " + headerOffset );

    byte len = 0;
    int ii = 0;
    // Each capability is a length octet followed by that many octets, the first being the
    // identifier with its high bit masked. Advancing by len finds the next entry even after an
    // unsupported identifier.
    while (sessionCap < headerOffset)
    {
      len = buffer[sessionCap++];

      switch (buffer[sessionCap] & 0x7F)
      {
      case 0x00:  /* Client SDU */
        session.incomingMru = readUintVar( sessionCap + 1 );
        // DEBUG
        DebugUtil.log( this, "Client SDU: " + session.incomingMru );
        break;
      case 0x01:  /* Server SDU */
        session.outgoingMru = readUintVar( sessionCap + 1 );
        // DEBUG
        DebugUtil.log( this, "Server SDU: " + session.outgoingMru );
        break;
      case 0x02:  /* Protocol Options */
        // The whole option octet is stored; its flags are only logged here.
        session.protocolOptions = buffer[sessionCap + 1];

        if( (session.protocolOptions & 0x80) != 0 ) {
        	// DEBUG
        	DebugUtil.log( this, "Protocol Option: Confirmed Push Facility" );
        }
        if( (session.protocolOptions & 0x40) != 0 ) {
        	// DEBUG
        	DebugUtil.log( this, "Protocol Option: Push Facility" );
        }
        if( (session.protocolOptions & 0x20) != 0 ) {
        	// DEBUG
        	DebugUtil.log( this, "Protocol Option: Session Resume Facility" );
        }
        if( (session.protocolOptions & 0x10) != 0 ) {
        	// DEBUG
        	DebugUtil.log( this, "Protocol Option: Acknowledgement Headers" );
        }
        
        break;
      case 0x03:  /* Method MOR */
        session.maxOutstanding = readUintVar( sessionCap + 1 );
        // DEBUG
        DebugUtil.log( this, "Method MOR: " + session.maxOutstanding );
        break;
      case 0x04:  /* Push MOR */
        session.maxConcurrent = readUintVar( sessionCap + 1 );
        // DEBUG
        DebugUtil.log( this, "Push MOR: " + session.maxConcurrent );
        break;
      default:
        // DEBUG
        DebugUtil.log( this, "Unsupported capability " + DebugUtil.toHexByte( buffer[sessionCap] ) );
        break;
      }

      sessionCap += len;
    }

    // Process headers
    parseHeaders( headerOffset, packet.getLength() );
  }

  /**
    * Get parameters associated with GET or POST
    *
    * @return Parameters in Hashtable
    */
  public final Hashtable<String, String> getParameters()
  {
    // Only type 0x60 requests are parsed, and only once; other types get the table unchanged.
    if ( (buffer[headerMode == 1 ? 4 : 1] == 0x60) &&
           (parsed == false) )
    {
      parsed = true;
      // indx shifts every offset by 3 in headerMode 1, matching the type octet at 4 instead of 1.
      int indx = 0;
      if (headerMode == 1)
      {
        indx += 3;
      }

      // The URI length uintvar sits right after the type octet.
      int uriLen = readUintVar( 2 + indx );

      // DEBUG
      DebugUtil.log( this, "URI Length: " + uriLen );

      int uriOffset = 2 + indx + uintVarLength( 2 + indx ) + uriLen;
      int reqLen = 0;
      if (buffer[1 + indx] == 0x40)
      {
        reqLen = packet.getLength();
      }
      else
      {
        // hdrLen is the uintvar after the URI length. uriOffset moves past it and one more octet,
        // and the range ends hdrLen - 1 octets later. In mode 0, a URI length of 10 at offset 2
        // and hdrLen 5 at offset 3 give uriOffset 15 and reqLen 19.
        int uriInt = 2 + indx + uintVarLength( 2 + indx );
        int hdrLen = readUintVar( uriInt );
        int uriIntLen = uintVarLength( uriInt );
        uriOffset += uriIntLen + 1;
        reqLen = uriOffset + hdrLen - 1;
      }

      parseHeaders( uriOffset, reqLen );
    }

    return parameters;
  }

  /**
    * Parse parameters from a POST request
    *
    * @param headerOffset parameter string offset
    */
  private void parseQuery( int headerOffset )
  {
    // DEBUG
    DebugUtil.log( this, "Headers Offset: " + headerOffset );

    int endOfParamOffset = headerOffset;

    // Stops at the first zero octet or at the end of the received data; the bytes are decoded with
    // the platform default charset.
    while (endOfParamOffset < packet.getLength() && buffer[endOfParamOffset] != 0x00)
    {
      endOfParamOffset++;
    }

    // DEBUG
    DebugUtil.log( this, "From: " + headerOffset + " to " + endOfParamOffset );

    parseParameters( new String( buffer, headerOffset, endOfParamOffset - headerOffset ) );
  }

  /**
   * Decodes big-endian base 128: each octet with the high bit set adds its low 7 bits and shifts
   * left by 7, and the first octet without that bit ends the value. 0x82 0x2C gives (2 << 7) | 44
   * = 300.
   */
  int readUintVar( int offset )
  {
    int var = 0;
    byte octet = buffer[offset++];

    while ( (octet & 0x80) > 0 )
    {
      var = (var | (octet & 0x7F)) << 7;
      octet = buffer[offset++];
    }

    return (var | octet);
  }

  /** Number of octets of the uintvar at offset: 7 bits each, high bit set on all but the last */
  int uintVarLength( int offset )
  {
    int octets = 1;
    // Negative bytes are exactly those with the high bit set.
    while (buffer[offset++] < 0)
    {
      octets++;
    }
    return octets;
  }

  //////////////////////////////////////////////////////
  /// DEBUG METHODS
  //////////////////////////////////////////////////////

  private static String debugDecode( String input )
  {
    // Prints and returns the text unchanged, so names and values are stored exactly as received.
    System.out.println( "decode: " + input );

    return input;
  }
}
