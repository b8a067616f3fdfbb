/*
 * Reads an XML configuration from a URL into a username, a password and a userPref JSON object.
 * parse builds a DOM and takes the text of the first user and password elements inside the first
 * security element. It turns each prop element under the first userPref element into a name/value
 * object. Any exception during parsing discards the whole result and returns null, so callers
 * never get a partly filled instance.
 */
package com.norrelio.adapi.file;

import android.util.Log;

import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigXml {
	private static String TAG = "ConfigXml";
    private static final String XML_NAME_SECURITY = "security";
    private static final String XML_NAME_PASSWORD = "password";
    private static final String XML_NAME_USER = "user";
    private static final String XML_NAME_USER_PREF = "userPref";
	private static final String XML_NAME_PROP = "prop";
	private static final String XML_NAME_PROP_NAME = "name";
	private static final String XML_NAME_PROP_VALUE = "value";

    /**
     * These stay null when their element is missing from the document.
     */
    private String mUsername;
    private String mPassword;
    private JSONObject mUserPrefJSON = null;

    private ConfigXml() {
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public JSONObject getUserPrefJSON() {
        return mUserPrefJSON;
    }

    public static ConfigXml parse(URL url) {
        ConfigXml xml = new ConfigXml();
        try {
            // Create a XML parser
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // reject DOCTYPE declarations where the parser supports it
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder builder = factory.newDocumentBuilder();

            // Parse into DOM
            Document doc = builder.parse(url.toString());

            // get security info
            Element elem = getFirstElement(doc, XML_NAME_SECURITY);
            if (elem != null) {
                xml.mUsername = getFirstElementTextContent(elem, XML_NAME_USER);
                xml.mPassword = getFirstElementTextContent(elem, XML_NAME_PASSWORD);
            }

            // get properties
            elem = getFirstElement(doc, XML_NAME_USER_PREF);
            if (elem != null) {
                JSONArray json_array = new JSONArray();
				// getElementsByTagName matches descendants at any depth, in document order, so
				// nested prop elements are included too.
				NodeList props = elem.getElementsByTagName(XML_NAME_PROP);
				for (int i = 0; i < props.getLength(); i++) {
					String prop_name = getAttributeValue(props.item(i), XML_NAME_PROP_NAME);
					String prop_value = getAttributeValue(props.item(i), XML_NAME_PROP_VALUE);
            		// A prop without a name attribute is skipped. A missing value gives null, and
            		// JSONObject.put with null drops the key, so <prop name="a"/> becomes
            		// {"name":"a"}.
            		if (prop_name != null) {
            			json_array.put(new JSONObject().put(XML_NAME_PROP_NAME, prop_name).put(XML_NAME_PROP_VALUE, prop_value));
            		}
				}
				// The result has the shape {"userPref":[{"name":...,"value":...},...]}; an empty
				// userPref element still gives an empty array.
				xml.mUserPrefJSON = new JSONObject().put(XML_NAME_USER_PREF, json_array);
            }

        } catch (Exception e) {
            Log.e(TAG, "Parse failed", e);

            // error occurred, force invalid
            xml = null;
        }
		
        return xml;
    }

    /**
     * Returns the first descendant element with that tag name. Returns null when there is none or
     * when the parent is neither a Document nor an Element.
     */
    private static Element getFirstElement(Node parent, String name) {
        Element element = null;
        NodeList list = null;
        if (parent instanceof Document) {
            list = ((Document) parent).getElementsByTagName(name);
        } else if (parent instanceof Element) {
            list = ((Element) parent).getElementsByTagName(name);
        } else {	// unsupported
        	return null;
        }

        if (list.getLength() > 0) {
            element = (Element) list.item(0);
        }

        return element;
    }

    private static String getFirstElementTextContent(Node parent, String name) {
        Element elem = getFirstElement(parent, name);
        return (elem == null ? null : elem.getTextContent());
    }

    /**
     * Returns the attribute's text, or null when the node has no attribute map, as non-element
     * nodes do, or lacks that attribute.
     */
    private static String getAttributeValue(Node node, String name) {
        String s = null;
        NamedNodeMap attrs = node.getAttributes();
        if (attrs != null) {
        	Node attr = attrs.getNamedItem(name);
        	if (attr != null) {
        		s = attr.getTextContent();
        	}
        }
        return s;
    }
}
