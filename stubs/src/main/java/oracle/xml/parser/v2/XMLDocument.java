/*
 * Stand-in for the maker's XML document class, over Xerces: every element it creates is an
 * XMLElement.
 */
package oracle.xml.parser.v2;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;

public class XMLDocument extends DocumentImpl
{
    @Override
    public Element createElement(String tagName)
    {
        return new XMLElement(this, tagName);
    }
}
