/*
 * Turns one decoded request into a response handed to the session manager. handle reduces the
 * request URI to its last path segment, or to the default document, and stores it in the
 * requestPath field, then asks the server for a handler. With none, createFileResponse serves the
 * file of that name from the web root; otherwise the handler fills a response that WmlParser may
 * re-encode. requestPath is instance state written by handle and read by createFileResponse, so
 * calls on one instance must not overlap.
 */
package wap;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

final class RequestHandler
{
    public final void handle(WspRequest request)
    {
        // All buffer indexes below are relative to this; in header mode 1 the request fields begin
        // three bytes later.
        int handlerStart = 0;

        if (request.headerMode == 1)
            handlerStart = 3;

        String alternateUri = null;

        // Clearing the flag makes it one-shot: the next call with this request parses the URI from
        // the buffer.
        if (request.sendHome)
        {
            request.sendHome = false;
            requestPath = "index.wmlc";
        }
        else
        {
            // The uintvar at handlerStart + 2 holds the URI length and the URI follows it. With
            // handlerStart 0 and a one-byte length the URI is at offset 3, or at 4 when a one-byte
            // headers length follows as well.
            int uriOffset = handlerStart + 2 + request.uintVarLength(handlerStart + 2);
            if (request.buffer[handlerStart + 1] == 0x60) // a Post's headers length comes before its URI
                uriOffset += request.uintVarLength(uriOffset);
            // Clamped to the bytes left, and to 0 if the offset is already past the end, so the
            // String never reads beyond buffer.
            int uriLength = Math.min(request.readUintVar(handlerStart + 2),
                Math.max(0, request.buffer.length - uriOffset));
            requestPath = new String(request.buffer, uriOffset, uriLength);
            DebugUtil.log(this,"RequestUri [" + requestPath + "] len:" + uriLength);
            
            
            int delimiterPosition;

            // Only a '?' after the first character splits. "x.wmlc?a=1" gives requestPath "x.wmlc"
            // and alternateUri "a=1", while "x.wmlc?" leaves alternateUri null, so parseParameters
            // is skipped.
            if ((delimiterPosition = requestPath.indexOf('?')) > 0)
            {
                alternateUri = requestPath.substring(delimiterPosition + 1);

                if (alternateUri != null && alternateUri.length() == 0)
                    alternateUri = null;

                requestPath = requestPath.substring(0, delimiterPosition);
            }

            int slashPosition = requestPath.lastIndexOf('/');

            // Current behavior is to retrieve default document if requested a path
            // for any context
            if (slashPosition + 1 == requestPath.length() ||
                (slashPosition == 6 && 
                    requestPath.charAt(5) == '/' && requestPath.charAt(4) == ':'))
                requestPath = "index.wmlc";
            else
                requestPath = requestPath.substring(slashPosition + 1);
        }
        
        ExchangeHandler handler = null;
        
        if ((handler = resolver.getHandler(requestPath)) == null)
        {
            responder.sendResponse(createFileResponse(request));
            return;
        }

        WspResponse response = new WspResponse(request);
        try
        {
            if (alternateUri != null)
                request.parseParameters(alternateUri);

            // Code 32 is written before the handler runs. The handler may change it, and the
            // post-processing below only runs while it is still 32.
            response.writeHeaders((byte) 32);

            handler.handleExchange(request, response);

            if (response.getCode() == 32)
            {
                // A WapResource gets its template appended with its values. Otherwise a body of
                // type -120 is relabelled -108, the type given to .wmlc files below, and WmlParser
                // rewrites the handler's text in place.
                if (handler instanceof WapResource)
                    response.appendTemplate(((WapResource) handler).getPath(),
                        ((WapResource) handler).getValues());
                else if (response.getContentType() == -120)
                {
                    response.setContentType((byte) -108);
                    (new WmlParser(response)).parse();
                }

            }

        }
        catch (Exception ex)
        {
            // Any exception from parameter parsing, the handler or the parser becomes error page
            // 96; finally sends the response either way.
            ex.printStackTrace();
            response.appendErrorPage((byte) 96);
        }
        finally
        {
            responder.sendResponse(response);
        }
    }

    /**
     * Reads the whole file in one read call, taking available() as its size. The extra 5 bytes
     * cover the most header bytes written before the body: the optional first request byte, 4, 32,
     * 1 and one content-type byte.
     */
    private WspResponse createFileResponse(WspRequest request)
    {
        try
        {
            String s = resolver.getWebRoot() + requestPath;
            DebugUtil.log(this,"Retrieving file:" + s);

            InputStream reader = new FileInputStream(s);
            int bytesAvailable = reader.available();
            DebugUtil.log(this,"Creating file response for " + bytesAvailable);

            WspResponse response = new WspResponse(request, bytesAvailable + 5);

            if (request.headerMode == 0)
                response.data[response.position++] = request.buffer[0];

            response.data[response.position++] = 4;

            response.data[response.position++] = 32;

            response.data[response.position++] = 1;
            if (requestPath.endsWith(".wmlc"))
            {
                DebugUtil.log(this,"Setting content type APPLICATION_VND_WAP_WMLC");
                response.data[response.position++] = -108;
            }
            else if (requestPath.endsWith(".wmlsc"))
            {
                DebugUtil.log(this,"Setting content type APPLICATION_VND_WAP_WMLSCRIPTC");
                response.data[response.position++] = -107;
            }
            else if (requestPath.endsWith(".wbmp"))
            {
                DebugUtil.log(this,"Setting content type IMAGE_VND_WAP_WBMP");
                response.data[response.position++] = -95;
            }
            else if (requestPath.endsWith(".png"))
            {
                DebugUtil.log(this,"Setting content type IMAGE_PNG");
                response.data[response.position++] = -96;
            }
            else
                DebugUtil.log(this,"*** Unknown content type ***");

            reader.read(response.data, response.position, bytesAvailable);
            reader.close();
            response.position += bytesAvailable;

            return response;
        }
        catch (FileNotFoundException ff)
        {
            DebugUtil.log(this,"** File not found, setting response in error");
            WspResponse response = new WspResponse(request);
            response.appendErrorPage((byte) 68);
            return response;
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            throw new WapException("Error requesting file: " + ex.getMessage());
        }
    }

    private WapServer resolver;

    private SessionManager responder;

    /**
     * Set by handle before createFileResponse reads it.
     */
    private String requestPath;

    RequestHandler(WapServer server, SessionManager sessions, boolean forceHome)
    {
        resolver = server;
        responder = sessions;
    }
}
