/*
 * Stand-in for the maker's XML element class: a Xerces element.
 */
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementImpl;

public class XMLElement extends ElementImpl
{
    public XMLElement(CoreDocumentImpl ownerDocument, String name)
    {
        super(ownerDocument, name);
    }
}
