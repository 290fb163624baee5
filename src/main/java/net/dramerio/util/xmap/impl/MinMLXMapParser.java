/*
 * Converts between nested maps and XML text using the MinML SAX parser. Writing goes from
 * mapToString or mapToBinary through mapToStream into the recursive mapToStreamReal, which turns
 * each map entry into a child element named by its key, while printKey and printValue produce the
 * escaped leaf text. Reading goes from loadFromString or loadFromBinary through
 * loadFromInputStream into SaxReader, which returns the contents of the outermost element as a
 * map. The header flag links both directions: without it no declaration or enclosing element is
 * written, and on loading the stream is wrapped in a synthetic root element so that such a
 * fragment parses as one document.
 */
package net.dramerio.util.xmap.impl;

import com.welmevio.util.InitializableBaseMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import net.dramerio.util.InitializableBase;
import net.dramerio.util.xmap.XMLMarshallable;
import net.dramerio.util.xmap.XMapDumpException;
import net.dramerio.util.xmap.XMapParseException;
import net.dramerio.util.xmap.XMapParser;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * <p>
 * A default MinML implementation for the marshaller and unmarshaller api.
 * </p>
 * 
 * <p>
 * Supports streaming from and to a stream, not depending on character sets
 * or in memory representations.
 * </p>
 */
public class MinMLXMapParser implements XMapParser
{
    // charset to handle unicode characters
    private static final String charset = "UTF-8";

    /**
     * Output is encoded as UTF-8 through the class charset, and the caller's stream is flushed but
     * not closed. PrintWriter records write failures in its error flag instead of throwing, so an
     * IOException here can only come from creating the writer.
     */
    public void mapToStream(String type, Map m, OutputStream os, String enconding, boolean header) throws IOException, XMapDumpException
    {
        PrintWriter sw = new PrintWriter(new java.io.OutputStreamWriter(os, this.charset));
        if(header)
        {
            // The declaration names the same charset the writer encodes with, so a reader that
            // honours it decodes the bytes correctly.
            sw.println("<?xml version=\"1.0\" encoding=\"" + this.charset + "\"?>");
        }

        // Starts at level 0 and tab 0. At this level the type becomes an enclosing element only
        // when header is true.
        mapToStreamReal(type, m, sw, 0, 0, header);

        sw.flush(); // forcing flush of the streams
    }

    /**
     * Writes one map as a sequence of child elements, recursing with level plus one for nested
     * maps, marshallable objects and collection members. Level marks the top call, where a missing
     * header suppresses the enclosing element. Tab counts indentation and grows only when an
     * enclosing element was actually written.
     */
    protected void mapToStreamReal(String mtype, Map m, PrintWriter sw, int level, int tab, boolean header) throws XMapDumpException
    {
        Collection keys = m.keySet();
        Iterator iterator = keys.iterator();

        // Captured before iteration so that an empty map can be written as a self-closing element.
        boolean isempty = m.isEmpty();

        // the enclosing element is written only when a type is given and
        // either a header is requested or this is a nested level
        boolean realheader = (mtype != null && (header || level > 0));
        int levelchildren = level + 1;
        // Without an enclosing element, children stay at the parent's indentation.
        int tabchildren = tab;

        if(realheader)
        {
            printTab(sw, tab);
            sw.print("<");
            sw.print(mtype);

            boolean others = false;
            boolean hadone = false;
            // With isAttribute fixed to false, every entry sets others, so after this loop others
            // is false exactly when the map has no entries.
            for(; iterator.hasNext();)
            {
                Object key = iterator.next();
                String field = key.toString();
                Object val = m.get(key);

                if(val instanceof String)
                {
                	// attributes are disabled: every string is written as a child element
                	boolean isAttribute=false;
                    if(isAttribute)
                    {
                        sw.print(" ");
                        sw.print(field);
                        sw.print("=");
                        sw.print("\"");
                        printValue(sw, (String) val);
                        sw.print("\"");
                        hadone = true;
                    }
                    else
                    {
                        others = true;
                    }
                }
                else
                {
                    others = true;
                }
            }

            // Reached only for an empty map, where isempty is true, so the element is written
            // self-closing; for example, an empty map under key conf yields <conf/>.
            if(!others)
            {
                if(hadone || isempty)
                {
                    sw.print("/>");
                    sw.println("");
                    return;
                }
                else
                {
                    // else close the previous
                    sw.print(">");
                    sw.print("</");
                    sw.print(mtype);
                    sw.print(">");
                    sw.println("");
                    return;
                }
            }

            sw.print(">");
            sw.println("");
            // Children of a written element are indented one tab deeper than its tags.
            tabchildren++;
        }

        // checking for embedded values now...
        for(iterator = keys.iterator(); iterator.hasNext();)
        {
            Object key = iterator.next();
            String field = key.toString();
            Object val = m.get(key);

            // Strings and enums become leaf elements. A direct enum value is written with
            // toString, whereas an enum inside a collection further down is written with name().
            if(val instanceof String || val instanceof Enum)
            {
            	boolean isAttribute=false;
                // a way to distinguish a key from attribute or more keys
            	boolean isKey=true;

            	
                if(isAttribute)
                {
                    continue;
                }

                if(isKey)
                {
                    if(val instanceof String)
                    {
                        printKey(sw, tabchildren, field, (String) val);
                    }
                    else
                    {
                        printKey(sw, tabchildren, field, ((Enum) val).toString());
                    }
                    continue;
                }

                throw new XMapDumpException("Unknown type " + field);
            }

            // A nested map becomes an element named by this key, with its own entries as children.
            if(val instanceof Map)
            {
                mapToStreamReal(field, (Map) val, sw, levelchildren, tabchildren, header);
                continue;
            }

            // Marshallable objects are converted with toXMap and then written like a nested map.
            if(val instanceof XMLMarshallable)
            {
                XMLMarshallable ib = (XMLMarshallable) val;
                mapToStreamReal(field, ib.toXMap(), sw, levelchildren, tabchildren, header);
            }
            else if (val instanceof Number || val instanceof Boolean)
            {
                printKey(sw, tabchildren, field, val.toString());
            }
            else if(val instanceof InitializableBase)
            {
                InitializableBase ib = (InitializableBase) val;
                // The object's properties are wrapped in a map, so the value appears as a nested
                // element built from those properties.
                Map mm = new InitializableBaseMap(ib.getProperties());
                mapToStreamReal(field, mm, sw, levelchildren, tabchildren, header);
            }
            else if(val instanceof Collection || val instanceof Iterator)
            {
                // Each member repeats the same element name, which is how lists are represented.
                // On reading, addMultipleChild gathers same-named siblings back into a List, so a
                // one-member list reads back as a single value. An Iterator value is used up by
                // this walk.
                Iterator itchildren = (val instanceof Collection) ? ((Collection) val).iterator() : (Iterator) val;

                while(itchildren.hasNext())
                {
                    Object obj = itchildren.next();

                    if(obj instanceof Map)
                    {
                        Map mx = (Map) obj;
                        mapToStreamReal(field, mx, sw, levelchildren, tabchildren, header);
                    }
                    else
                    {
                        if(obj instanceof XMLMarshallable)
                        {
                            XMLMarshallable ib = (XMLMarshallable) obj;
                            mapToStreamReal(field, ib.toXMap(), sw, levelchildren, tabchildren, header);
                        }
                        else if(obj instanceof InitializableBase)
                        {
                            InitializableBase ib = (InitializableBase) obj;
                            Map mm = new InitializableBaseMap(ib.getProperties());
                            mapToStreamReal(field, mm, sw, levelchildren, tabchildren, header);
                        }
                        else if(obj instanceof String)
                        {
                            String s = (String) obj;
                            printKey(sw, tabchildren, field, s);
                        }
                        else
                        {
                            if(obj instanceof Enum)
                            {
                                String s = ((Enum) obj).name();
                                printKey(sw, tabchildren, field, s);
                            }
                            else if (obj instanceof Number || obj instanceof Boolean)
                            {
                                printKey(sw, tabchildren, field, obj.toString());
                            }
                            else
                            {
                                // Null members are skipped, while any other unsupported type
                                // aborts the whole dump with XMapDumpException.
                                if(obj != null)
                                {
                                    throw new XMapDumpException("Unknown type: " + obj.getClass().getName());                                    
                                }
                            }
                        }
                    }
                }
            }
            else if(val instanceof int[][])
            {
                // The row strings from Arrays.toString are joined by commas inside brackets; for
                // example, {{1,2},{3}} gives [[1, 2],[3]]. An empty outer array gives an empty
                // string and so a self-closing element.
                int[][] ii = (int[][]) val;
                StringBuffer sb = new StringBuffer();
                if(ii.length > 0)
                {
                    sb.append("[");
                    for(int i = 0; i < ii.length; i++)
                    {
                        sb.append(Arrays.toString(ii[i]));
                        if(i < ii.length - 1)
                        {
                            sb.append(',');
                        }
                    }
                    sb.append("]");
                }
                printKey(sw, tabchildren, field, sb.toString());
            }
            else if(val instanceof int[])
            {
                // For example, {1,2,3} is written as [1, 2, 3].
                printKey(sw, tabchildren, field, Arrays.toString((int[]) val));
            }
            else
            {
                // A null entry produces no element at all, so it is absent after a round trip.
                // Unrecognised types go to the overridable hook.
                if(val == null)
                {
                    continue;
                }
                processUnkwnonValue(val, field, sw, levelchildren, tabchildren, header);
            }
        }

        if(realheader)
        {
            // The closing tag uses the same indentation as the opening tag.
            printTab(sw, tab);
            sw.print("</");
            sw.print(mtype);
            sw.print(">");
            sw.println("");
        }
    }

    /**
     * Called with the child level and indentation, so an override can write the value as an
     * element of its own.
     */
    protected void processUnkwnonValue(Object val, String mtype, PrintWriter sw, int level, int tab, boolean header)
    {
        // hook for subclasses; unknown values are skipped by default
    }

    private void printTab(PrintWriter sw, int tab)
    {
        for(int i = 0; i < tab; i++)
        {
            sw.print("\t");
        }
    }

    /**
     * An empty string becomes a self-closing element, which SaxReader reads back as an empty
     * string, so empty values survive a round trip.
     */
    protected void printKey(PrintWriter sw, int tab, String field, String value)
    {
        printTab(sw, tab);

        if(value.equals(""))
        {
            sw.print("<");
            sw.print(field);
            sw.print("/>");
            sw.println("");
        }
        else
        {
            sw.print("<");
            sw.print(field);
            sw.print(">");

            printValue(sw, value);

            sw.print("</");
            sw.print(field);
            sw.print(">");
            sw.println("");
        }
    }

    private void printValue(PrintWriter sw, String value)
    {
    	// Escaping only starts when &, < or > is present. Quotes alone are written as they are:
    	// a"b stays a"b, while a&"b becomes a&amp;&quot;b.
    	if (value.indexOf("&") == -1 && value.indexOf("<") == -1 && value.indexOf(">") == -1)
    		sw.print(value);
    	else
    		printValueEscaping(sw, value);
    }

    private void printValueEscaping(PrintWriter sw, String s)
    {
    	// Escapes all five reserved characters and copies everything else unchanged; for example,
    	// a<'b becomes a&lt;&apos;b.
    	int max = s.length(); 
    	for (int i = 0; i < max; i++) {
    	    char ch = s.charAt(i); 
    	    switch (ch) {
    	    case '<': 
    		  sw.append("&lt;");
    	      break; 
    	    case '>': 
    	      sw.append("&gt;");
    	      break; 
    	    case '&': 
    	      sw.append("&amp;");
    	      break; 
    	    case '"': 
    	      sw.append("&quot;");
    	      break; 
    	    case '\'': 
    	      sw.append("&apos;");
    	      break; 
    	    default: 
    		      sw.append(ch);
    	    } 
    	  } 
		
	}

	public String mapToString(String type, Map m, boolean header) throws XMapDumpException
    {
        // Renders through mapToBinary and decodes with the same UTF-8 charset, so the string
        // matches what a stream would receive.
        byte[] arr = mapToBinary(type, m, this.charset, header);
        try
        {
            return new String(arr, this.charset);
        }
        catch(UnsupportedEncodingException exx)
        {
            throw new XMapDumpException(exx);
        }
    }

    public byte[] mapToBinary(String type, Map m, String enconding, boolean header) throws XMapDumpException
    {
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the full
        // content. I/O failures are rethrown as XMapDumpException.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            mapToStream(type, m, bos, this.charset, header);
            bos.close();
            return bos.toByteArray();
        }
        catch(IOException ex)
        {
            throw new XMapDumpException(ex);
        }
    }

    public synchronized Map loadFromString(String str, boolean header) throws XMapParseException
    {
        try
        {
            // Encodes as UTF-8, matching the encoding that the wrapping head declares when header
            // is false. Any failure, including a parse error, is rethrown with the whole input
            // text in the message.
            byte buf[] = str.getBytes(this.charset);
            InputStream is = new ByteArrayInputStream(buf);
            return loadFromInputStream(is, header);
        }
        catch(Exception ex)
        {
            throw new XMapParseException("Could not parse XML String >" + str + "<", ex);
        }
    }

    public Map loadFromBinary(byte[] str, boolean header) throws XMapParseException
    {
        try
        {
            InputStream is = new ByteArrayInputStream(str);
            return loadFromInputStream(is, header);
        }
        catch(Exception ex)
        {
            throw new XMapParseException("Could not parse XML buffer >" + str + "<", ex);
        }
    }

    /**
     * Wrapped around a headerless fragment so that several top-level elements become children of
     * one root; SaxReader then returns the root's contents, so the root name never reaches the
     * caller. Because charset is a compile-time constant, it is already set when these fields are
     * built.
     */
    static final byte[] head = getBytes("<?xml version=\"1.0\" encoding=\"" + charset + "\"?><root>");
    static final byte[] footer = getBytes("</root>");

    /**
     * utility to use internally only for header / footer on handling, assumes
     * implementation gives support to it.
     */
    private static byte[] getBytes(String str)
    {
        try
        {
            // UTF-8 support is required of every Java platform, so a failure here is turned into
            // an unchecked exception.
            return str.getBytes(charset);
        }
        catch(Exception exx)
        {
            exx.printStackTrace();
            throw new RuntimeException("SHOULDNOTHAPPEN");
        }
    }

    public Map loadFromInputStream(InputStream is, boolean header) throws XMapParseException, IOException
    {
        try
        {
            // A stream written by mapToStream with header false has neither a declaration nor a
            // root element, so it is wrapped here. The head adds no line break, so reported line
            // numbers still match the caller's lines, while columns on the first line shift by the
            // head's length.
            if(!header)
            {
                Vector lst = new Vector();
                lst.add(new ByteArrayInputStream(head));
                lst.add(is);
                lst.add(new ByteArrayInputStream(footer));
                is = new java.io.SequenceInputStream(lst.elements());
            }

            SaxReader sr = null;
            // SaxReader closes the stream it receives, and that also closes the caller's stream
            // through the buffer or sequence wrapper.
            if(is instanceof java.io.BufferedInputStream)
            {
                sr = new SaxReader(is);
            }
            else
            {
                sr = new SaxReader(new java.io.BufferedInputStream(is));
            }

            // Returns the content of the outermost element, an empty map if that element was
            // empty, or null when nothing was loaded.
            return sr.getMap();
        }
        catch(SAXException sex)
        {
            String msg = "Exception parsing stream header[" + header + "]";
            // Position details are added only when the exception is a SAXParseException.
            if(sex instanceof SAXParseException)
            {
                SAXParseException spe = (SAXParseException) sex;
                msg += " at line: " + spe.getLineNumber() + " Column: " + spe.getColumnNumber() + " EX: " + spe.getMessage();
            }
            throw new XMapParseException(msg, sex);
        }
    }

	public static void main(String[] args)
	{
		// Parses a sample headerless fragment with loadFromString and prints the resulting map, or
		// the stack trace if parsing fails.
		try
		{
			MinMLXMapParser parser = new MinMLXMapParser();
			// The parser decodes &amp;quot; once, so the values hold the literal text &quot;,
			// which XMapUtil.unescape would turn into quotes. The repeated b elements exercise the
			// list handling.
			String xml="<request>\r\n" + 
					"\t\t<a><b>&amp;quot;b1&amp;quot;</b><b>&amp;quot;b2&amp;quot;</b></a>" +  
					"\t\t<class>READMODE_EPC_EAS_ALARM_200</class>\r\n" + 
					"\t<asynchAdvanced>{&amp;quot;debug&amp;quot;:true,&amp;quot;calTimeSecs&amp;quot;:70,&amp;quot;alarmWindowSecs&amp;quot;:5,&amp;quot;newTagAntennas&amp;quot;:4,&amp;quot;staticTagAntennas&amp;quot;:6,&amp;quot;minHistoryTimeSecs&amp;quot;:60,&amp;quot;minHistoryThgp&amp;quot;:0.1,&amp;quot;usePort&amp;quot;:true,&amp;quot;staticEnablesUsePort&amp;quot;:true,&amp;quot;group.useAlarmGroup&amp;quot;:true,&amp;quot;group.alarmGroupAntennas&amp;quot;:3}</asynchAdvanced><offIntervals></offIntervals><adFilterConf></adFilterConf><trackerADConf></trackerADConf></request>";
			Map m = parser.loadFromString(xml, false);
			System.out.println("Map: "+m);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

	}


}
