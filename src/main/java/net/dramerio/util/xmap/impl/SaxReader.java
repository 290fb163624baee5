package net.dramerio.util.xmap.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.dramerio.util.xmap.XMapParseException;
import net.dramerio.util.xmap.XMapUtil;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;

import uk.co.wilson.xml.MinML;

/**
 * <p/>
 * 
 * Internal XMap class - used by default implementations of the
 * XMapParser interface
 * </p>
 */
@SuppressWarnings("unchecked")
class SaxReader implements DocumentHandler
{

    // Root element for the parsed document, as a map of entities
    private Map root; // Map

    // Parses the whole stream on construction; can throw SAXExceptions
    SaxReader(InputStream is) throws SAXException, IOException
    {
        // root is a holder at the bottom of the stack. The document element ends up as its only
        // entry.
        root = new LinkedHashMap();
        // add pre-increments the index, so slot 0 of arr is never used.
        add(root);

        Parser prs = new MinML();
        prs.setDocumentHandler(this);
        try
        {
            prs.parse(new InputSource(is));
        }
        finally
        {
            // The stream is closed whether or not the parse succeeds.
            is.close();
        }
    }

    // Access method for root element
    Map getMap() throws XMapParseException
    {
        Map retval;
        Iterator it = root.keySet().iterator();

        String key = (String) it.next();
        Object value = root.get(key);

        // An empty document element yields an empty map. A document element holding only text is
        // rejected below.
        if(value instanceof String && "".equals(value))
        {
            retval = new LinkedHashMap();
        }
        else if(value instanceof Map)
        {
            retval = (Map) value;
        }
        else if(value != null)
        {
            throw new XMapParseException("Invalid root object after parsing: " + value.getClass().getName());
        }
        else
        {
            // nothing was loaded from this document
            retval = null;
        }

        return retval;
    }

    // Stack of open elements: each entry is a Map, a StringBuilder or null
    private Object[] arr = new Object[100];
    private int countarr = 0;

    private void add(Object obj)
    {
        // The array doubles in size before the next push would reach its end.
        if(countarr + 1 >= arr.length)
        {
            arr = Arrays.copyOf(arr, arr.length * 2);
        }
        arr[++countarr] = obj; // Push
    }

    private Object getLast()
    {
        return arr[countarr]; // Peek
    }

    private void setLast(Object obj)
    {
        arr[countarr] = obj; // Replace top
    }

    private Object removeLast()
    {
        return arr[countarr--]; // Pop
    }

    // DocumentHandler interface methods
    public void setDocumentLocator(Locator locator)
    {
    }

    public void startDocument() throws SAXException
    {
    }

    public void endDocument() throws SAXException
    {
    }

    /**
     * A null top means the open element has no content yet, and its first child turns it into a
     * map. Repeated names become lists through addMultipleChild.
     */
    private void addMultipleChildLast(String name, Object value) throws SAXException
    {
        Object last = getLast();
        if(last != null && !(last instanceof Map))
        {
            // Mixed content is not supported: an element cannot follow text inside the same
            // parent.
            throw new SAXException("Element <" + name + "> found inside text content");
        }
        Map m = (Map) last;
        if(m == null)
        {
            m = new LinkedHashMap();
            setLast(m);
        }
        XMapUtil.addMultipleChild(m, name, value);
    }

    public void startElement(String name, AttributeList attributes) throws SAXException
    {
        // null is a placeholder for an element that has no content yet. Attributes become child
        // entries, just like elements.
        add(null);

        for(int i = 0; i < attributes.getLength(); i++)
        {
            addMultipleChildLast(attributes.getName(i), attributes.getValue(i));
        }
    }

    public void characters(char[] ch, int offset, int length) throws SAXException
    {
        Object last = getLast();
        if(last != null && !(last instanceof StringBuilder))
        {
            // The reverse case is also rejected: text cannot follow child elements.
            throw new SAXException("Text found alongside child elements");
        }
        StringBuilder sb = (StringBuilder) last;
        if(sb == null)
        {
            sb = new StringBuilder();
            setLast(sb);
        }
        sb.append(ch, offset, length);
    }

    public void endElement(String name) throws SAXException
    {
        // remove helper and wrap
        Object last = removeLast();

        // An empty element such as <a/> becomes "". Text becomes a String, and an element with
        // children stays a Map.
        if(last == null)
        {
            last = "";
        }
        else if(last instanceof StringBuilder)
        {
            last = ((StringBuilder) last).toString();
        }

        addMultipleChildLast(name, last);
    }

    // The following methods are part of the DocumentHandler interface,
    // but we aren't interested in them.
    public void ignorableWhitespace(char[] ch, int offset, int length) throws SAXException
    {
    }

    public void processingInstruction(String target, String data) throws SAXException
    {
    }
}
