/*
 * Builds one WSP reply in a byte array and sends it back to the requester as a datagram. position
 * is the write cursor shared by every step. writeHeaders writes the PDU type, status and a default
 * content type and records where they sit, and writeHeader appends headers. appendTemplate sets
 * the header length and copies a web-root file, replacing {{name}} placeholders. toPacket sends
 * data up to position, while appendErrorPage rewinds and writes a status reply plus a file named
 * after the status.
 */
package wap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Hashtable;

public final class WspResponse
{
  WspRequest request;

  byte[] data;

  int position;

  private byte codeIndex;

  byte contentTypeIndex;

  private int bodyStart;

  WspResponse( WspRequest request )
  {
    this( request, 1400 );
  }

  WspResponse( WspRequest request, int reserve )
  {
    // In headerMode 1 the array grows by 3 and writing starts at 3, leaving octets 0 to 2 as they
    // are; bodyStart is where appendErrorPage rewinds to.
    if (request.headerMode == 1)
    {
      reserve += 3;
      this.position = 3;
      this.bodyStart = 3;
    }
    else
    {
      this.position = 0;
    }

    this.request = request;
    this.data = new byte[reserve];
  }

  public final byte getContentType()
  {
    return this.data[contentTypeIndex];
  }

  public final void setContentType( byte contentType )
  {
    data[contentTypeIndex] = contentType;
  }

  final void appendTemplate( String uri, Hashtable<String, String> values )
  {
    // Calculate header length
    if (request.headerMode == 1)
    {
      // The headers-length octet sits right after the status, at 5 with the prefix and at 3
      // without, and is recomputed from position. With only the default content type written in
      // mode 0, position is 5, which gives 1.
      this.data[5] = (byte) (position - 3 - 3);
    }
    else
    {
      this.data[3] = (byte) (position - 3 - 1);
    }

    try
    {
      // DEBUG
      DebugUtil.log( this, "Response header length: " + (position - 3 - 1) );
      // DEBUG
      DebugUtil.log( this, "Parsing file: " + request.server.getWebRoot() + uri );
      // DEBUG
      DebugUtil.log( this, "Starting from buffer offset: " + this.position );

      // resolveUnderRoot refuses paths outside the web root, which appears as the "File not found"
      // WapException below.
      FileInputStream templateFile = new FileInputStream( resolveUnderRoot( request.server.getWebRoot(), uri ) );
      int ch = 0;

      byte mode = 0;
      StringBuffer varName = new StringBuffer( 30 );
      boolean start = false;

      // A "{{" pair starts collecting a name, which ends at '}'. The next octet is read and
      // discarded, then the looked-up value is copied in. Names without a value produce nothing,
      // and a lone '{' is dropped from the output.
      while (templateFile.available() != 0)
    	{
    		ch = templateFile.read();
    		if ( start == false )
    	  {
    			/* Initial Mode */
    			if (ch == '{')
    			{
    				if (++mode == 2)
    				{
    					start = true;
    					varName.setLength( 0 );
    					mode = 0;
    				}
    			}
    			else
    			{
    				if (mode > 0)
    				{
    					mode = 0;
    				}
    				
    				this.data[this.position++] = (byte) ch;
    			}
    		}
    		else
    	 	{
    	 		/* Memorize Mode */
    			if (ch == '}')
    			{
    				templateFile.read();
    				String varValue = null;
    				if (values != null)
    				{
    					// DEBUG
    					DebugUtil.log( this, "Retrieving value for [" + varName.toString() + "]" );
    					varValue = values.get( varName.toString() );
    				}

    				if (varValue != null)
    				{
    					// DEBUG
    					DebugUtil.log( this, "Copying [" + (varName.toString()) + "] = [" + varValue + "]" );
    					System.arraycopy( varValue.getBytes(), 0, this.data, this.position, varValue.length() );
    					this.position += varValue.length();
    				}

    				start = false;
    			}

    			varName.append( (char) ch );
        }
      }
      templateFile.close();

      // DEBUG
      DebugUtil.log( this, "Finished at buffer offset: " + this.position );
    }
    catch (FileNotFoundException ex)
    {
      ex.printStackTrace();
      // Every failure is printed and rethrown as WapException, which needs no throws clause here.
      throw new WapException( "File not found exception: " + ex.getMessage() );
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
      throw new WapException( "IO Exception parsing file: " + ex.getMessage() );
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      throw new WapException( "Exception parsing file: " + ex.getMessage() );
    }
  }

  /**
   * Both paths are canonicalized, which resolves "..", so a uri such as "../secret" falls outside
   * basePath and is refused. The added separator keeps a root "/web" from matching "/webapps".
   */
  private static File resolveUnderRoot( String root, String uri ) throws IOException
  {
    String basePath = new File( root ).getAbsoluteFile().getCanonicalPath();
    if (!basePath.endsWith( File.separator ))
    {
      basePath += File.separator;
    }

    File file = new File( root + uri ).getAbsoluteFile().getCanonicalFile();
    if (!file.getPath().startsWith( basePath ))
    {
      throw new FileNotFoundException( uri );
    }

    return file;
  }

  final void appendErrorPage( byte status )
  {
    int size = 0;
    FileInputStream error = null;
    // The file name puts the high and then the low nibble of the status, each mapped through
    // DebugUtil.HEX_DIGITS, between "error" and ".wmlc".
    int statusEncoded = DebugUtil.toUnsigned( status );
    char nibble1 = DebugUtil.HEX_DIGITS[statusEncoded & 0x0F];
    char nibble2 = DebugUtil.HEX_DIGITS[(statusEncoded >> 4) & 0x0F];

    // Rewinds to bodyStart, so anything already written is replaced by the status headers.
    this.position = bodyStart;
    writeHeaders( status );
    try
    {
      error = new FileInputStream( new File( request.server.getWebRoot() + "error" +  nibble2 + nibble1 + ".wmlc" ) );
      size = error.available();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    // If the file is missing or empty, size stays 0 and only the headers remain.
    if (size > 0)
    {
      // Copy from file
      try
    	{
      	while (error.available() != 0)
        {
          // Copies one octet per call straight into data at position.
          error.read( this.data, this.position++, 1 );
        }
        error.close();
    	}
    	catch (Exception ex)
    	{
    	  ex.printStackTrace();
    	}
    }
  }

  final DatagramPacket toPacket()
  {
    // Only data up to position is sent, to the sender address and port of the request.
    DatagramPacket packet = new DatagramPacket( this.data, this.position );

    // Set packet recipient
    packet.setAddress( request.packet.getAddress() );
    packet.setPort( request.packet.getPort() );

    return packet;
  }

  final byte getCode()
  {
    return this.data[codeIndex];
  }

  final void writeHeaders( byte status )
  {
    // DEBUG
    DebugUtil.log( this, "Setting response headers at " + position );

    if (request.headerMode == 0)
    {
      // Only headerMode 0 copies the request's first octet to the front of the reply.
      this.data[position++] = request.buffer[0];
    }

    this.data[position++] = 0x04;

    /* Set status code */
    codeIndex = (byte) position;
    this.data[position++] = status;

    // status is a signed byte, so codes 0x80 and above skip this block. 0xE1 writes only type and
    // status, while 0x20 adds a headers length of 1 and content type 0x94. codeIndex and
    // contentTypeIndex are bytes, so these offsets must stay below 128.
    if (status > 0)
    {
      /* Set Headers Length */
      this.data[position++] = 0x01;

      /* Set Content Type */
      contentTypeIndex = (byte) position;
      this.data[position++] = (byte) 0x94;
    }

    // DEBUG
    DebugUtil.log( this, "Set response headers to " + (position - 1) );
  }

  /**
    * Put a header to the WspResponse headers
    *
    * @param header The header data
    */
  public final void writeHeader( byte header )
  {
    // Must follow writeHeaders with a positive status, since it adds 2 to the headers-length octet
    // just before contentTypeIndex; each header is 0x88 followed by one value octet.
    this.data[position++] = (byte) 0x88;
    this.data[position++] = header;
    this.data[contentTypeIndex-1] = (byte) (this.data[contentTypeIndex-1] + 2);
  }
}
