/*
 * Stand-in for the maker's XML parser, which cannot be had here: the parsing is handed on to
 * Xerces, which builds the document as an XMLDocument of XMLElements.
 */
package oracle.xml.parser.v2;

import org.xml.sax.SAXException;

public class DOMParser extends org.apache.xerces.parsers.DOMParser
{
    public DOMParser()
    {
        try {
            setFeature("http://xml.org/sax/features/namespaces", false);
            setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
            setProperty("http://apache.org/xml/properties/dom/document-class-name", XMLDocument.class.getName());
        } catch (SAXException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public XMLDocument getDocument()
    {
        return (XMLDocument)super.getDocument();
    }
}
