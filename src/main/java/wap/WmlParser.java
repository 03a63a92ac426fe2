/*
 * Converts the WML text that a handler wrote into a response into binary WBXML, in the same
 * response buffer. parse copies the text body out, rewinds the response to the body start and
 * writes a four-byte prolog. It then feeds the text one byte at a time through a small state
 * machine that collects tag names, attributes and text; readVariable encodes $-variables into
 * whatever is being collected, and writeTag emits each finished tag. A start tag is held in
 * tagBuffer and text in textBuffer until the next tag shows whether the element has content.
 */
package wap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

final class WmlParser
{
    /**
     * Its data array is both read as WML text and overwritten with WBXML by parse.
     */
    private WspResponse output;

    public WmlParser()
    {
    }

    public WmlParser(WspResponse res)
    {
        output = res;
        tagLength = 0;
        textLength = 0;
    }

    /**
     * Makes a single pass over the body; inside comments, entities, variables and after '/' or '='
     * it reads extra bytes straight from input. For "<p>Hi</p>" it writes the prolog, then 0x60
     * (p's 32 plus 0x40 because content follows), 3, 'H', 'i', 0 and the end token 1.
     */
    public final void parse() throws Exception
    {
        int i, readBytes;
        char c1;

        // The handler's WML text follows the response headers; it is replaced by its WBXML form
        int body = output.contentTypeIndex + output.data[output.contentTypeIndex - 1];
        // The byte just before contentTypeIndex is read as the header length counted from
        // contentTypeIndex: with contentTypeIndex 10 and data[9] = 1 the body starts at 11.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(output.data, body, output.position - body);
        // The body was copied out first because the WBXML is written over the very bytes it is
        // read from.
        output.position = body;
        input = new ByteArrayInputStream(os.toByteArray());
        DebugUtil.log(this,"Parsing WML [" + input.available() + " bytes]");

        // Prolog
        output.data[output.position++] = 0x01;
        output.data[output.position++] = 0x04;
        output.data[output.position++] = 0x6a; // UTF-8
        output.data[output.position++] = 0x00;
        state = S_BEGIN;
        endTag = false;

        // The loop stops when input is empty; the inner read-ahead loops check available() or -1
        // themselves.
        while (input.available() > 0)
        {
            readBytes = input.read();
            // Control bytes below 0x1f, such as newlines and tabs, are dropped in every state, so
            // line breaks never reach names, values or text.
            if (readBytes < 0x1f)
                continue;

            switch (state)
            {
                case S_BEGIN:               // Beginning of parsing
                    // Anything before the first '<' is skipped.
                    if (readBytes == '<')
                        state = S_TAG;
                    break;

                case S_TAG:                 // Processing start tag
                    // i counts how much of "-->" has been matched. A '-' that fails to match keeps
                    // the count, so "--->" still ends the comment, and reading also stops when
                    // input runs out. A comment produces no output.
                    if (readBytes == '!')   // It is a comment
                    {
                        i = 0;
                        do
                        {
                            c1 = (char) input.read();
                            if ("-->".charAt(i) == c1)
                                i++;
                            else if (c1 != '-') // "--" stays matched before a further '-'
                                i = 0;
                        } while (i != 3 && input.available() > 0);
                        state = S_SEPARATOR;
                        break;
                    }
                    // Spaces between the name, the attributes and a closing '/' or '>' are
                    // skipped.
                    if (readBytes == ' ')
                        break;

                    // A '/' before any name marks an end tag, as in "</p>". After a name or
                    // attributes it marks a self-closing tag, as in "<br/>" or "<img src="x"/>".
                    // The next byte is read at once so that a following '>' is handled just below.
                    if (readBytes == '/')
                    {
                        endTag = true;
                        if (tagName.length() > 0)
                            selfClosing = true;

                        readBytes = input.read();
                    }

                    if (readBytes == '>')
                    {
                        writeTag();
                        state = S_SEPARATOR;
                        break;
                    }

                    // The first character of a name switches to S_READ_TAG. Once a name exists,
                    // any other non-space character starts an attribute name and falls through
                    // into S_READ_ATTR_NAME, which appends it.
                    if (tagName.length() == 0)
                    {
                        state = S_READ_TAG;
                        tagName.append((char) readBytes);
                        break;
                    }
                    else
                        state = S_READ_ATTR_NAME;

                case S_READ_ATTR_NAME:  // Processing tag attribute names
                    if (readBytes == '=')
                    {
                        // The byte after '=' is consumed unchecked as the opening quote; the value
                        // then ends at the next '"' seen in S_READ_ATTR_VALUE.
                        input.read(); // Read quotation mark
                        state = S_READ_ATTR_VALUE;
                        break;
                    }
                    attrName.append((char)readBytes);
                    break;

                case S_READ_TAG:        // Processing tag name
                    // Same end and self-closing handling as in S_TAG, for a '/' directly after the
                    // name, as in "<br/>".
                    if (readBytes == '/')
                    {
                        endTag = true;
                        if (tagName.length() > 0)
                            selfClosing = true;
                        readBytes = input.read();
                    }

                    if (readBytes == '>')
                    {
                        writeTag();
                        state = S_SEPARATOR;
                        break;
                    }

                    // A space ends the name and returns to S_TAG, but the space itself is still
                    // appended. So "<go href=" leaves tagName as "go ", and writeTag trims it
                    // before the lookup.
                    if (readBytes == ' ')
                        state = S_TAG;

                    tagName.append((char) readBytes);
                    break;

                case S_READ_ATTR_VALUE:     // Processing tag attribute values
                    // The variable is encoded straight into attrValue. The byte readVariable
                    // returns is the one after the variable and is handled as the next value byte,
                    // so a quote right after "$(v)" closes the value.
                    if (readBytes == '$')
                        readBytes = readVariable();

                    // A closing '"' stores the name and value pair and clears both buffers; the
                    // pair is only encoded later, when writeTag runs.
                    if (readBytes == '"')
                    {
                        attributes.addElement(new Attribute(
                            attrName.toString(), attrValue.toString()));
                        attrName.setLength(0);
                        attrValue.setLength(0);
                        state = S_TAG;
                        break;
                    }
                    // Character references "&#x41;" and "&#65;" both yield 'A', which is appended
                    // below. For a named reference, all but the last character of its replacement
                    // are appended here and the last becomes readBytes. So "&amp;" appends '&',
                    // and an unknown one such as "&nbsp;" is kept literally, with its ';' as the
                    // final byte.
                    if (readBytes == '&')
                    {
                        if ((readBytes = input.read()) == '#')
                        {
                            StringBuffer buffer = new StringBuffer(5);
                            while ((readBytes = input.read()) != ';' && readBytes >= 0)
                            {
                                buffer.append((char) readBytes);
                            }
                            if (buffer.charAt(0) == 'x')
                            {
                                readBytes = (char) Integer.parseInt(
                                    buffer.toString().substring(1), 16);
                            }
                            else
                                readBytes = (char) Integer.parseInt(buffer.toString());
                        }
                        else
                        {
                            StringBuffer buffer = new StringBuffer(5);

                            buffer.append((char) readBytes);
                            while ((readBytes = input.read()) != ';' && readBytes >= 0)
                                buffer.append((char) readBytes);

                            String entity = entities.getOrDefault(buffer.toString(), "&" + buffer + ";");
                            attrValue.append(entity, 0, entity.length() - 1);
                            readBytes = entity.charAt(entity.length() - 1);
                        }
                    }
                    attrValue.append((char) readBytes);
                    break;

                case S_SEPARATOR:       // After a tag, may be text or tag
                    // A variable in text goes straight into textBuffer. If the byte after it is a
                    // control byte, or -1 at the end of input, that byte is dropped rather than
                    // stored as text.
                    if (readBytes == '$' && (readBytes = readVariable()) < 0x20)
                        continue;

                    // A '<' after text means the held start tag, if any, has content: its token
                    // gets 0x40 and is written now, and the text is marked pending so writeTag
                    // emits it before the next tag. Without text, a held tag stays in tagBuffer,
                    // so an immediate end tag can close it as an empty element.
                    if (readBytes == '<')
                    {
                        if (textLength != 0) // If there is text pending at a start tag
                        {
                            if (tagLength != 0 && tagLength > 0)
                            {
                                tagBuffer[0] |= 0x40;
                                System.arraycopy(tagBuffer, 0, output.data,
                                    output.position, tagLength);
                                output.position += tagLength;
                                tagLength = 0;
                            }
                            tagOpen = false;
                            textPending = true;
                        }

                        state = S_TAG;

                        break;
                    }
                    // Same character-reference decoding as in attribute values, except that a
                    // named replacement's leading characters go into textBuffer as bytes.
                    if (readBytes == '&')
                    {
                        if ((readBytes = input.read()) == '#')
                        {
                            StringBuffer buffer = new StringBuffer(5);
                            while ((readBytes = input.read()) != ';' && readBytes >= 0)
                            {
                                buffer.append((char) readBytes);
                            }
                            if (buffer.charAt(0) == 'x')
                            {
                                readBytes = (char) Integer.parseInt(
                                    buffer.toString().substring(1), 16);
                            }
                            else
                                readBytes = (char) Integer.parseInt(buffer.toString());
                        }
                        else
                        {
                            StringBuffer buffer = new StringBuffer(5);

                            buffer.append((char) readBytes);
                            while ((readBytes = input.read()) != ';' && readBytes >= 0)
                                buffer.append((char) readBytes);

                            String entity = entities.getOrDefault(buffer.toString(), "&" + buffer + ";");
                            for (int k = 0; k < entity.length() - 1; k++)
                                textBuffer[textLength++] = (byte) entity.charAt(k);
                            readBytes = entity.charAt(entity.length() - 1);
                        }
                    }

                    // Every other text byte, spaces included, is kept; one pending text run must
                    // fit in textBuffer's 1400 bytes.
                    textBuffer[textLength++] = (byte) readBytes;
                    break;
            }
        }
    }

    /**
     * Parses a variable after a '$', appends its encoded form to attrValue or textBuffer depending
     * on the state, and returns the first byte after it. "$$" returns '$' as a literal. A bare
     * "$name" takes ASCII letters, digits and '_' and returns the first other byte, such as the
     * space in "$user here".
     */
    private int readVariable() throws Exception
    {
        int n1;

        if ((n1 = input.read()) == '$')
            return n1;

        int index = 0;
        StringBuffer buffer = new StringBuffer(15);
        StringBuffer conversion = new StringBuffer(7);

        // 40 is '('. The name runs to ':' or ')', an optional conversion runs to ')', and the byte
        // after ')' is read as the return value.
        if (n1 == 40)
        {
            n1 = input.read();
            while (n1 != ')' && n1 != ':' && n1 >= 0)
            {
                buffer.append((char) n1);
                n1 = input.read();
            }
            if (n1 == ':')
            {
                n1 = input.read();
                while (n1 != ')' && n1 >= 0)
                {
                    conversion.append((char) n1);
                    n1 = input.read();
                }
            }
            n1 = input.read();
        }
        else
        {
            // The ranges are ASCII 'a'-'z', '0'-'9' and 'A'-'Z'.
            while ((n1 > 96 && n1 < 123) || (n1 == '_') || (n1 > 47 && n1 < 58)
                || (n1 > 64 && n1 < 91))
            {
                buffer.append((char) n1);
                n1 = input.read();
            }
        }

        // Inside a value, the attribute's name picks the index: src, href and the two other listed
        // names give 64, and all others give 66, so "$(user)" in an href gets 64. In text,
        // attrName was cleared when the last attribute closed, so the default 66 applies.
        if (conversion.length() == 0) // No conversion suffix, chosen by attribute name
        {
            switch (attrName.toString().hashCode())
            {
                case -1190993844:
                case -922407108:
                case 114148: // src
                case 3211051: // href
                    index =  64;
                    break;
                default:
                    index =  66;
                    break;
            }
        }
        else
        {
            // An explicit conversion is matched by its hash: two recognised values give 64 or 65,
            // and anything else gives 66.
            switch (conversion.toString().hashCode())
            {
                case -1294172031:
                    index =  64;
                    break;
                case 111429692:
                    index =  65;
                    break;
                default:
                    index =  66;
                    break;
            }
        }

        // The 0 ends the inline string the surrounding value or text is written in. Then come the
        // index byte and the name, a 0 ending the name, and a 3 opening a new inline string for
        // whatever follows.
        if (state == S_READ_ATTR_VALUE)
        {
            attrValue.append((char) 0);
            attrValue.append((char) index);
            attrValue.append(buffer.toString());
            attrValue.append((char) 0);
            attrValue.append((char) 3);
        }
        else if (state == S_SEPARATOR)
        {
            textBuffer[textLength++] = (byte) 0;
            textBuffer[textLength++] = (byte) index;
            System.arraycopy(buffer.toString().getBytes(), 0,
                textBuffer, textLength, buffer.length());
            textLength += buffer.length();
            textBuffer[textLength++] = (byte) 0;
            textBuffer[textLength++] = (byte) 3;
        }

        return n1;
    }

    /**
     * Emits the tag just read, then resets the per-tag fields. For a start or self-closing tag it
     * first flushes any held start tag, with 0x40 because this tag is its content, and any pending
     * text. It then builds the new tag's token and attributes in tagBuffer without writing them.
     * For an end tag it either writes the held tag as an empty element or writes pending text and
     * the end token 1.
     */
    private void writeTag()
    {
        if (!endTag || (endTag && selfClosing))
        {
            DebugUtil.log(this,"StartElement");

            if (tagLength != 0)
            {
                DebugUtil.log(this,"Writing bytes " + tagLength);

                tagBuffer[0] |= 0x40;
                System.arraycopy(tagBuffer, 0, output.data, output.position, tagLength);
                output.position += tagLength;
            }

            // tagOpen is set before the name is looked up, so it is true even for an unknown name
            // with nothing buffered.
            tagLength = 0;
            tagOpen = true;

            // Writing pending text (if any)
            if (textPending)
            {
                // Text is framed as 3, its bytes, then 0, and textLength resets so the next run
                // starts empty.
                DebugUtil.log(this,"Writing text " + textLength);
                textPending = false;
                output.data[output.position++] = 3; // Inline string
                System.arraycopy(textBuffer, 0, output.data, output.position, textLength);
                output.position += textLength;
                output.data[output.position++] = 0;
                textLength = 0;
            }

            Byte tagCode;
            // trim removes a space appended when the name ended at a space. An unknown name gets
            // no token and its attributes are not encoded, though they are still cleared at the
            // end.
            if ((tagCode = tagCodes.get(tagName.toString().trim())) == null)
            {
                String s = tagName.toString();
                DebugUtil.log(this,"Unknown tag: [" + s + "] " + s.length());
            }
            else
            {
                // The token starts as the tag code; 0x80 is added below when attributes follow,
                // and 0x40 is added later if content follows.
                tagBuffer[0] = tagCode.byteValue();
                tagLength++;
                if (attributes.size() > 0)
                {
                    tagBuffer[0] |= 0x80; // Indicate there are attributes
                    int size = attributes.size();

                    // Each attribute becomes one token byte chosen by the hash of its name, and
                    // for some names also by the hash of its value. When that token already stands
                    // for the value, nothing more is written; otherwise nullStringTerminated adds
                    // the value as an inline string.
                    for (int i = 0; i < size; i++)
                    {
                        Attribute attr = attributes.elementAt(i);

                        String name = attr.name;
                        String value = attr.value;

                        int hash1 = name.hashCode();
                        int hash2 = value.hashCode();
                        boolean nullStringTerminated = false;

                        // Every tag code, 28 included, uses the same attribute mapping.
                        switch (tagCode.intValue())
                        {
                            case 28: // A
                                // falls through
                            default:
                                // Attribute name hash mapped to its attribute start token
                                switch (hash1)
                                {
                                    // Two-way value switches like this one give one token for the
                                    // value "true" and another for any other value; the value text
                                    // itself is not written.
                                    case -1623821335:
                                        switch (hash2)
                                        {
                                            case 3569038: // true
                                                tagBuffer[tagLength++] = (byte) 17;
                                                break;
                                            default:
                                                tagBuffer[tagLength++] = (byte) 16;
                                                break;
                                        }
                                        break;
                                    case -1326197564:
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 15;
                                        break;
                                    case -1306735418:
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 39;
                                        break;
                                    case -1268779017:
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 18;
                                        break;
                                    case -1221029593:
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 19;
                                        break;
                                    case -1207897698:
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 20;
                                        break;
                                    case -1207109523:
                                        switch (hash2)
                                        {
                                            case 3569038: // true
                                                tagBuffer[tagLength++] = (byte) 51;
                                                break;
                                            default:
                                                tagBuffer[tagLength++] = (byte) 52;
                                                break;
                                        }
                                        break;
                                    case -1190993844:
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 38;
                                        break;
                                    case -1176933720:
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 21;
                                        break;
                                    case -1077554975:
                                        switch (hash2)
                                        {
                                            case 102230: // get
                                                tagBuffer[tagLength++] = (byte) 27;
                                                break;
                                            default:
                                                tagBuffer[tagLength++] = (byte) 28;
                                                break;
                                        }
                                        break;
                                    case -1012103552:
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 36;
                                        break;
                                    case -922407108:
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 37;
                                        break;
                                    case -907987547:
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 46;
                                        break;
                                    case -897917347:
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 53;
                                        break;
                                    case -843054939:
                                        switch (hash2)
                                        {
                                            case 3569038: // true
                                                tagBuffer[tagLength++] = (byte) 48;
                                                break;
                                            default:
                                                tagBuffer[tagLength++] = (byte) 47;
                                                break;
                                        }
                                        break;
                                    case -807089584:
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 78;
                                        break;
                                    case -165085519:
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 74;
                                        break;
                                    case -118392817:
                                        switch (hash2)
                                        {
                                            case 3569038: // true
                                                tagBuffer[tagLength++] = (byte) 35;
                                                break;
                                            default:
                                                tagBuffer[tagLength++] = (byte) 34;
                                                break;
                                        }
                                        break;
                                    case -79017120:
                                        switch (hash2)
                                        {
                                            case 3569038: // true
                                                tagBuffer[tagLength++] = (byte) 41;
                                                break;
                                            default:
                                                tagBuffer[tagLength++] = (byte) 40;
                                                break;
                                        }
                                        break;
                                    case 3355: // id
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 85;
                                        break;
                                    case 96681: // alt
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 12;
                                        break;
                                    case 114148: // src
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 50;
                                        break;
                                    case 3211051: // href
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 74;
                                        break;
                                    case 3357091: // mode
                                        switch (hash2)
                                        {
                                            case 3657802: // wrap
                                                tagBuffer[tagLength++] = (byte) 30;
                                                break;
                                            default:
                                                tagBuffer[tagLength++] = (byte) 29;
                                                break;
                                        }
                                        break;
                                    case 3373707: // name
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 33;
                                        break;
                                    case 3433509: // path
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 42;
                                        break;
                                    case 3530753: // size
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 49;
                                        break;
                                    case 3575610: // type
                                        // Twelve recognised values each have their own token; any
                                        // other value gets token 55 plus the value inline.
                                        switch (hash2)
                                        {
                                            case -1423461112:
                                                tagBuffer[tagLength++] = (byte) 56;
                                                break;
                                            case -1335458389:
                                                tagBuffer[tagLength++] = (byte) 57;
                                                break;
                                            case -1306735418:
                                                tagBuffer[tagLength++] = (byte) 63;
                                                break;
                                            case -1249474914:
                                                tagBuffer[tagLength++] = (byte) 69;
                                                break;
                                            case -1190993844:
                                                tagBuffer[tagLength++] = (byte) 62;
                                                break;
                                            case -1012103552:
                                                tagBuffer[tagLength++] = (byte) 60;
                                                break;
                                            case -922407108:
                                                tagBuffer[tagLength++] = (byte) 61;
                                                break;
                                            case 3198785:
                                                tagBuffer[tagLength++] = (byte) 58;
                                                break;
                                            case 3449395:
                                                tagBuffer[tagLength++] = (byte) 70;
                                                break;
                                            case 3556653:
                                                tagBuffer[tagLength++] = (byte) 72;
                                                break;
                                            case 108404047:
                                                tagBuffer[tagLength++] = (byte) 71;
                                                break;
                                            case 1216985755:
                                                tagBuffer[tagLength++] = (byte) 59;
                                                break;
                                            default:
                                                nullStringTerminated = true;
                                                tagBuffer[tagLength++] = (byte) 55;
                                                break;
                                        }
                                        break;
                                    case 92903173: // align
                                        // Six recognised values each have a token, three of them
                                        // labelled; any other value gets token 82 plus the value
                                        // inline.
                                        switch (hash2)
                                        {
                                            case -1383228885:
                                                tagBuffer[tagLength++] = (byte) 6;
                                                break;
                                            case -1364013995:
                                                tagBuffer[tagLength++] = (byte) 7;
                                                break;
                                            case -1074341483:
                                                tagBuffer[tagLength++] = (byte) 9;
                                                break;
                                            case 115029: // top
                                                tagBuffer[tagLength++] = (byte) 11;
                                                break;
                                            case 3317767: // left
                                                tagBuffer[tagLength++] = (byte) 8;
                                                break;
                                            case 108511772: // right
                                                tagBuffer[tagLength++] = (byte) 10;
                                                break;
                                            default:
                                                nullStringTerminated = true;
                                                tagBuffer[tagLength++] = (byte) 82;
                                                break;
                                        }
                                        break;
                                    case 94742904:
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 84;
                                        break;
                                    case 97619221:
                                        switch (hash2)
                                        {
                                            case 3569038: // true
                                                tagBuffer[tagLength++] = (byte) 87;
                                                break;
                                            default:
                                                tagBuffer[tagLength++] = (byte) 86;
                                                break;
                                        }
                                        break;
                                    case 100343412: // iname
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 22;
                                        break;
                                    case 102727412: // label
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 24;
                                        break;
                                    case 110371416:
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 54;
                                        break;
                                    case 111972721: // value
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 77;
                                        break;
                                    case 113126854:
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 79;
                                        break;
                                    case 124732746:
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 26;
                                        break;
                                    case 653829648:
                                        switch (hash2)
                                        {
                                            case 3569038: // true
                                                tagBuffer[tagLength++] = (byte) 32;
                                                break;
                                            default:
                                                tagBuffer[tagLength++] = (byte) 31;
                                                break;
                                        }
                                        break;
                                    case 949721053:
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 83;
                                        break;
                                    case 951530617:
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 13;
                                        break;
                                    case 1900815001:
                                        nullStringTerminated = true;
                                        tagBuffer[tagLength++] = (byte) 25;
                                        break;
                                    // An unrecognised name is only printed. No token is written,
                                    // and since nullStringTerminated stays false its value is
                                    // dropped.
                                    default:
                                        System.out.println("Unknown element: " 
                                            + name + " (" + hash1 + ")");
                                        break;
                                }

                                break;
                        }
                        // The value follows as 3, its bytes, then 0: href="x" gives 74, 3, 'x', 0.
                        if (nullStringTerminated)
                        {
                            tagBuffer[tagLength++] = (byte) 3;
                            System.arraycopy(value.getBytes(), 0, tagBuffer,
                                tagLength, value.length());
                            tagLength += value.length();
                            tagBuffer[tagLength++] = (byte) 0;
                        }
                    }
                    // A single 1 closes the attribute list, so <go href="x"> is buffered as
                    // 43|0x80, 74, 3, 'x', 0, 1.
                    tagBuffer[tagLength++] = (byte) 1; // Attribute end
                }
            }

        }

        // For "<br/>", or "<card></card>" with nothing between, the held start is written as is:
        // no 0x40 and no end token. Otherwise the element already had content, so pending text is
        // written and then the end token.
        if (endTag)
        {
            if (tagOpen && tagLength > 0)
            {
                System.arraycopy(tagBuffer, 0, output.data, output.position, tagLength);
                output.position += tagLength;
                tagLength = 0;
                tagOpen = false;
            }
            else
            {
                if (textPending) // Text at end tag
                {
                    textPending = false;
                    output.data[output.position++] = 3; // Inline string
                    System.arraycopy(textBuffer, 0, output.data, output.position, textLength);
                    output.position += textLength;
                    output.data[output.position++] = 0;
                    textLength = 0;
                }

                output.data[output.position++] = 1; // Element end
                DebugUtil.log(this,"EndElement");
                tagOpen = false;

            }
        }

        // Per-tag fields are reset so the next tag starts with an empty name and no attributes.
        // tagBuffer, textBuffer and their lengths carry over.
        tagName.setLength(0);
        endTag = false;
        selfClosing = false;
        attributes.removeAllElements();
    }

    /**
     * Parser states; only their identity matters, not their numeric order.
     */
    private final static byte S_BEGIN = 0,
            S_TAG = 2,
            S_READ_ATTR_NAME = 3,
            S_READ_TAG = 1,
            S_READ_ATTR_VALUE = 4,
            S_SEPARATOR = 5;

    /**
     * Text waiting to be framed as an inline string; one run, encoded variables included, must fit
     * in 1400 bytes.
     */
    private final byte[] textBuffer = new byte[1400];
    private int textLength;
    /**
     * Number of bytes of the start tag held in tagBuffer; 0 when none is held.
     */
    private int tagLength;
    /**
     * One encoded start tag with all its attributes, held until it is known whether the element
     * has content.
     */
    private final byte[] tagBuffer = new byte[1400];
    private byte state;
    /**
     * Set when the text in textBuffer must be written before the next tag's output.
     */
    private boolean textPending;
    private boolean endTag;
    private boolean selfClosing;
    /**
     * True from a start tag until either content or its own end tag has written it.
     */
    private boolean tagOpen;
    private InputStream input;
    /**
     * Attributes of the tag being read; writeTag encodes and then clears them.
     */
    private final Vector<Attribute> attributes = new Vector<Attribute>(10);
    /**
     * Tag name being read, possibly with a trailing space.
     */
    private final StringBuffer tagName = new StringBuffer(20);
    private final StringBuffer attrName = new StringBuffer(20);
    private final StringBuffer attrValue = new StringBuffer(100);

    /**
     * One name and value pair as read; the value may contain variable markers encoded by
     * readVariable.
     */
    final class Attribute
    {
        String name;
        String value;

        Attribute(String n, String v)
        {
            name = n;
            value = v;
        }
    }
    /**
     * Maps an element name to its tag code, the first byte of the element's token before the 0x40
     * and 0x80 flags.
     */
    private final static Hashtable<String, Byte> tagCodes =
        new Hashtable<String, Byte>();
        
    /**
     * Only these five named references are resolved; any other name is kept as written.
     */
    private final static Hashtable<String, String> entities =
        new Hashtable<String,String>();
        
    static
    {
        tagCodes.put("a", new Byte((byte) 28)); // A
        tagCodes.put("anchor", new Byte((byte) 34)); // ANCHOR
        tagCodes.put("access", new Byte((byte) 35)); // ACCESS
        tagCodes.put("b", new Byte((byte) 36)); // B
        tagCodes.put("big", new Byte((byte) 37)); // BIG
        tagCodes.put("br", new Byte((byte) 38)); // BR
        tagCodes.put("card", new Byte((byte) 39)); // CARD
        tagCodes.put("do", new Byte((byte) 40)); // DO
        tagCodes.put("em", new Byte((byte) 41)); // EM
        tagCodes.put("fieldset", new Byte((byte) 42)); // FIELDSET
        tagCodes.put("go", new Byte((byte) 43)); // GO
        tagCodes.put("head", new Byte((byte) 44)); // HEAD
        tagCodes.put("i", new Byte((byte) 45)); // I
        tagCodes.put("img", new Byte((byte) 46)); // IMG
        tagCodes.put("input", new Byte((byte) 47)); // INPUT
        tagCodes.put("meta", new Byte((byte) 48)); // META
        tagCodes.put("noop", new Byte((byte) 49)); // NOOP
        tagCodes.put("p", new Byte((byte) 32)); // P
        tagCodes.put("postfield", new Byte((byte) 33)); // POSTFIELD
        tagCodes.put("prev", new Byte((byte) 50)); // PREV
        tagCodes.put("onevent", new Byte((byte) 51)); // ONEVENT
        tagCodes.put("optgroup", new Byte((byte) 52)); // OPTGROUP
        tagCodes.put("option", new Byte((byte) 53)); // OPTION
        tagCodes.put("refresh", new Byte((byte) 54)); // REFRESH
        tagCodes.put("select", new Byte((byte) 55)); // SELECT
        tagCodes.put("setvar", new Byte((byte) 62)); // SETVAR
        tagCodes.put("small", new Byte((byte) 56)); // SMALL
        tagCodes.put("strong", new Byte((byte) 57)); // STRONG
        tagCodes.put("table", new Byte((byte) 31)); // TABLE
        tagCodes.put("td", new Byte((byte) 29)); // TD
        tagCodes.put("template", new Byte((byte) 59)); // TEMPLATE
        tagCodes.put("timer", new Byte((byte) 60)); // TIMER
        tagCodes.put("tr", new Byte((byte) 30)); // TR
        tagCodes.put("u", new Byte((byte) 61)); // U
        tagCodes.put("wml", new Byte((byte) 63)); // WML

        entities.put("amp", "&");
        entities.put("quot", "\"");
        entities.put("lt", "<");
        entities.put("gt", ">");
        entities.put("apos", "\'");
    }
}
