/*
 * Reads XML from a stream, a string, a local file or an HTTP GET, removes characters outside the
 * kept XML 1.0 ranges, and parses the result into a DOM document. The reader then works as a
 * cursor over repeated "units". setUnitName picks the element name, and selectUnit, nextUnit and
 * countUnits position index in a nodeList fetched under rootElement. The three-argument getString
 * and the name getters read from the unit at index. setRootElement narrows the subtree that is
 * searched, while selectRoot points the cursor at the document's own children. A constructor must
 * finish parse before any getter runs, because document is null until then.
 */
package com.ralleren.tvlauncher;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TVXMLReader {
	public static final String TAG="TVXmlReader";

	private URL url;
	private Document document=null;
	private NodeList nodeList=null;
	private Element rootElement=null;
	/**
	 * Position of the selected unit in nodeList, or -1 when nothing is selected.
	 */
	private int index=-1;
	private String rootElementName=null;
	private String unitName=null;
	/**
	 * Unit name that nodeList was fetched for. "" forces the next selectUnit to refetch.
	 */
	private String currentUnit="";
	private String name;

	public TVXMLReader(InputStream is) throws Exception {
		name="Stream";
		parse(is);
	}
	
	public TVXMLReader(String s) throws Exception {
		name="String";
    	parse(new ByteArrayInputStream(s.getBytes("UTF8")));
	}

	public TVXMLReader(String name_or_url,boolean local) throws Exception {
		name=name_or_url;
		TVLog.i("TVXmlReader/init",name_or_url+(local?" (Local)":" (Distant)"));
		InputStream is = null;
		HttpURLConnection urlConnection=null;
		if(local) {
			File file = new File(name_or_url);
			is = new FileInputStream(file);
		}
		else {
			// A connection failure is only logged and leaves is null, so parse then throws an
			// IOException. A failure while opening the input stream disconnects and rethrows at
			// once.
			try {
				url=TVUtils.makeCorrectURL(name_or_url);
		        urlConnection = TVUtils.getHttpConnection(url);
		        // Both timeouts are 5000 ms.
		        urlConnection.setConnectTimeout(5000 );
		        urlConnection.setReadTimeout(5000);
		        urlConnection.setRequestMethod("GET");
		        urlConnection.setUseCaches(false);
		        urlConnection.connect();
			}
			catch(Exception e) {
				TVLog.e(TAG,e.toString());
				urlConnection=null;
			}
			if(urlConnection!=null) {
				try {
					is=urlConnection.getInputStream();
				} catch(IOException e) {
					urlConnection.disconnect();
					throw e;
				}
			}
		}
		// The parse error is held back until the connection is disconnected, so a failed parse
		// still releases it before rethrowing.
		Exception xmlError=null;
		try{
	    	parse(is);
		}
		catch(Exception e){
			xmlError=e;
		}
		if(urlConnection!=null) {
			urlConnection.disconnect();
		}
		if(xmlError!=null) {
			throw xmlError;
		}
    }

	// matches every character outside the ranges kept in the sanitized XML
	private static final String NOT_SAFE_IN_XML_1_0
			= "[^\\x09\\x0A\\x0D"               // keep 0x9 (tab), 0xA (LF), and 0xD (CR)
				+ "\\x20-\\xFF"
				+ "\\x85"
				+ "\\xA0-\\uD7FF"
				+ "\\uE000-\\uFFFD"
				+ "\\x{10000}-\\x{10FFFF}"
				+ "]";

	public void parse(InputStream is) throws Exception {
		// A null stream becomes a message-less IOException; this is how a failed remote connection
		// reaches the caller.
		if(is==null) throw new IOException();
		TVLog.i("TVXmlReader/parse", "Starting to read and sanitize XML "+name);
		char inputBuffer[]=new char[16384];
		int len;
		String xmlString="";
		// With no charset given, InputStreamReader decodes using the platform default charset.
		BufferedReader r= new BufferedReader(new InputStreamReader(is));
		try {
			// Each 16384-char chunk is sanitized separately and appended; the read loop stops on
			// -1, and a read error is thrown on once the streams are closed.
			while ((len = r.read(inputBuffer,0,inputBuffer.length)) >= 0) {
	            xmlString = xmlString + sanitizeStringForXML(new String(inputBuffer,0,len));
	        }
        } finally {
			try {
				// Both closes sit in the finally block, so the stream is released even when a read
				// throws; any close failure is ignored.
				is.close();
				r.close();
			} catch (Exception e) {
				//Ignore
			}
        }

		TVLog.i("TVXmlReader/parse", "Building document");
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// refuse external entities where the parser allows it
		try {
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			//Feature not supported by this parser
		}
    	DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		// The parser reads the sanitized text through a character reader, so an encoding declared
		// in the prolog does not change how the text is decoded.
		document=docBuilder.parse(new InputSource(new StringReader(xmlString)));
		// By default the document element is the scope for unit lookups, until setRootElement
		// replaces it.
		rootElement=document.getDocumentElement();
		rootElementName=document.getDocumentElement().getNodeName();
		TVLog.i("TVXmlReader/parse", "Done parsing XML, root element: "+rootElementName);
	}

	public static String sanitizeStringForXML(String input) {
		return input.replaceAll(NOT_SAFE_IN_XML_1_0,"");
	}
	
	public String getEncoding() {
		return document.getXmlEncoding();
	}

	public String getRootElementName() {
		return rootElementName;
	}

	/**
	 * Takes the first element with this tag anywhere in the document, in document order. It clears
	 * currentUnit so the next selectUnit refetches under the new root. When no element matches, it
	 * returns false and keeps the old root.
	 */
	public boolean setRootElement(String name) {
		NodeList list=document.getElementsByTagName(name);
		if(list!=null && list.getLength()>0){
			org.w3c.dom.Node firstNode=list.item(0);
			if (firstNode!=null && firstNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
				rootElement = (Element) firstNode;
				rootElementName = rootElement.getTagName();
				currentUnit="";
				return true;
			}
		}
		return false;
	}

	//Selection par nom d'unité qui se répète
	public void setUnitName(String name) {
		unitName=name;
	}

	public int countUnits() {
		// Moves the cursor to the first unit as a side effect. An empty list makes selectUnit null
		// out nodeList, so this returns -1 rather than 0, as it does when no unit name is set.
		selectUnit(0);
		if(nodeList!=null) {
			return nodeList.getLength();
		}
		else {
			return -1;
		}
	}

	/**
	 * Any failure clears nodeList and sets index to -1. A later nextUnit therefore calls
	 * selectUnit(0) and starts again from the first unit.
	 */
	public boolean selectUnit(int unit) {
		if(unitName!=null) {
			TVLog.i(TAG,"selectUnit "+unitName+" index "+unit);
			// The list is refetched only when the unit name changed, the previous selection
			// failed, or selectRoot or setRootElement moved away from it, so repeated nextUnit
			// calls reuse it.
			if(!currentUnit.equals(unitName) || nodeList==null) {//efficacité par récupération de données différées
				nodeList=rootElement.getElementsByTagName(unitName);
			}
			if(nodeList!=null) {
				currentUnit=unitName;
				if(nodeList.getLength()>0) {
					if(unit<nodeList.getLength()){
						TVLog.i(TAG,"selectUnit success");
						index=unit;
						return true;
					}
					else {
						TVLog.w(TAG,"selectUnit error: "+"index out of bounds");
					}
					
				}
				else {
					TVLog.w(TAG,"selectUnit error: "+"list empty");
				}
			}
			else {
				TVLog.w(TAG,"selectUnit error: "+"list null");
			}
		}
		nodeList=null;
		index=-1;
		return false;
	}

	public boolean nextUnit() {
		// Example with 3 units: after selectUnit(2), index is 2, so nextUnit calls selectUnit(3).
		// That fails and resets index to -1, which ends a loop.
		return selectUnit(index+1);
	}
	
	public boolean selectRoot() {
		// The cursor moves to the document's direct children: the document element plus any
		// top-level comment, processing instruction or doctype node. index is set to 0.
		nodeList=document.getChildNodes();
		currentUnit="";
		if(nodeList!=null) {
			if(nodeList.getLength()>0) {
				index=0;
				return true;
			}
			else {
				TVLog.w(TAG,"selectRoot error: "+"list empty");
			}
		}
		TVLog.w(TAG,"selectRoot error: "+"list null");
		nodeList=null;
		index=-1;
		return false;
	}

	/**
	 * Searches every descendant in document order, not just direct children, and returns the first
	 * element whose name matches ignoring case, or null. An exception on one node only skips that
	 * node.
	 */
	public Node getNodeIgnoreCase(Element element,String name) {
		NodeList nodeList=element.getElementsByTagName("*");
		for(int j=0;j<nodeList.getLength();j++){
	        try {
	        	Node node=nodeList.item(j);
	        	if(node.getNodeType() == Node.ELEMENT_NODE){
					String nodeName=node.getNodeName();
					if(nodeName!=null && nodeName.equalsIgnoreCase(name)) {
						return node;
					}
	        	}
	        } catch (Exception e) { }
		}
		return null;
	}

	/**
	 * Returns "" rather than null when no attribute matches, so callers cannot tell a missing
	 * attribute from an empty one.
	 */
	public String getAttributeIgnoreCase(Node node,String name) {
		NamedNodeMap n=node.getAttributes();
		for(int j=0;j<n.getLength();j++){
	        try {
	        	String nodeName=n.item(j).getNodeName();
	        	if(nodeName!=null && nodeName.equalsIgnoreCase(name)){
	        		return n.item(j).getTextContent();
	        	}
	        } catch (Exception e) { }
		}
		return "";
	}
	
	private String cleanString(String source) {
		try {
			int length = source.length();
			if (length > 0) {
				int pos1 = 0;       // position of first character to keep
				int pos2 = length - 1;  // position of last character to keep

				// Trims characters up to and including space from both ends. Example: " ab\n"
				// gives pos1 1 and pos2 3, which returns "ab".
				while (source.charAt(pos1) <= ' ') {
					pos1++;
					if (pos1 >= length) {
						break;  // in case string is all white space
					}
				}

				while (source.charAt(pos2) <= ' ') {
					pos2--;
					if (pos2 < 0) {
						break;
					}
				}
				pos2++;

				// An all-whitespace string leaves pos2 at or below pos1, so the source is returned
				// unchanged.
				if((pos1>=0) && (pos2>pos1) && (pos2<=length)){
					return source.substring(pos1, pos2);
				}
			}
		} catch (Exception e) {
			TVLog.e(TAG,"Error in cleanString: "+e.toString());
		}
		return source;
	}
	
	/**
	 * An unknown unit name or an index past the end leaves val as "". Child names are matched
	 * ignoring case among all descendants of the unit.
	 */
	public String getString(String unitName,int unitIndex,String name,String attributeName) {
		String val="";
		// Works independently of the selected cursor, and leaves currentUnit (the name of the
		// cursor's list) alone.
		NodeList nodeList=rootElement.getElementsByTagName(unitName);
		if(nodeList!=null) {
			if(nodeList.getLength()>0) {
				if(unitIndex<nodeList.getLength()){
					org.w3c.dom.Node node=nodeList.item(unitIndex);
					// With no name, attributeName is read on the unit itself; with neither, the unit's
					// whole text content is returned.
					if((name==null)&&(attributeName==null)) {
						val=node.getTextContent();
					}
					else if((name==null)&&(attributeName!=null)) { //Récupération d'attribut sans nom
						val=getAttributeIgnoreCase(node,attributeName);
					}
					else if(node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE){
						Element element = (Element) node;
						Node n=getNodeIgnoreCase(element,name);
						if(n!=null){
							if(attributeName==null) {
								val=n.getTextContent();
							}
							else if(attributeName!=null) { //Récupération d'attribut
								val=getAttributeIgnoreCase(n,attributeName);
							}
						}
						// The value is empty either when no child matched or when the matched
						// child or attribute is itself empty.
						if(val.isEmpty()) {
							TVLog.w(TAG,"getString on "+unitName+" error: "+"res is empty");
						}
					}
					else {
						TVLog.w(TAG,"getString on "+unitName+" error: "+"not an ELEMENT_NODE");
					}
				}
			}
		}
		return cleanString(val);
	}

	/**
	 * Reads from the unit selected by selectUnit, nextUnit or selectRoot, and returns def when
	 * there is no valid selection or no child matches name. A missing attribute still gives "",
	 * not def, because getAttributeIgnoreCase returns "".
	 */
	public String getString(String name,String attributeName,String def) {
		TVLog.i(TAG,"getString "+name);
		String val=def;
		if(nodeList!=null && index>=0 && index<nodeList.getLength()){
			org.w3c.dom.Node node=nodeList.item(index);
			if((name==null)&&(attributeName==null)) {
				val=node.getTextContent();
			}
    		else if((name==null)&&(attributeName!=null)) { //Récupération d'attribut
				val=getAttributeIgnoreCase(node,attributeName);
			}
			else if(node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE){
				Element element = (Element) node;
				Node n=getNodeIgnoreCase(element,name);
	    		if(n!=null){
	    			if(attributeName==null) {
						val=n.getTextContent();
					}
					else if(attributeName!=null) { //Récupération d'attribut
						val=getAttributeIgnoreCase(n,attributeName);
					}
	    		}
    		}
			else {
				TVLog.w(TAG,"getString on "+name+" error: "+"not an ELEMENT_NODE");
			}
    	}
		// getTextContent gives null for some node types, such as a doctype node that selectRoot
		// can select; def is used then.
		if(val!=null) {
			val=cleanString(val);
		}
		else {
			val=def;
		}
		return val;
	}
	
	
	public String getString(String name) {
		// Gives the unit's child text, or null when there is no selection or no match.
		return getString(name,null,null);
	}	

	/**
	 * Returns the name of the current unit's attribute at attributeIndex, or null when out of
	 * range.
	 */
	public String getUnitTagName(int attributeIndex) {
		if(nodeList==null || index<0 || index>=nodeList.getLength()) return null;
		org.w3c.dom.Node node=nodeList.item(index);
		if(node!=null) {
			NamedNodeMap n=node.getAttributes();
			// A NamedNodeMap keeps no particular order, so an index does not necessarily follow
			// the order in the source.
			if(attributeIndex<n.getLength()){				
				return n.item(attributeIndex).getNodeName();
			}
		}
		return null;
	}

	/**
	 * Returns the name of the attribute at attributeIndex of the first descendant matching
	 * locName, ignoring case.
	 */
	public String getTagName(String locName,int attributeIndex) {
		if(nodeList==null || index<0 || index>=nodeList.getLength()) return null;
		org.w3c.dom.Node node=nodeList.item(index);
		if(node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE){
			Element element = (Element) node;
			// The matched node may sit at any depth below the current unit.
			node=getNodeIgnoreCase(element,locName);
    		if(node==null) return null;
    		NamedNodeMap n=node.getAttributes();
    		if(attributeIndex>=n.getLength()) return null;		    		
    		return n.item(attributeIndex).getNodeName();
		}
		return null;
	}
	
	/**
	 * Returns the name of the pos-th descendant element of the current unit in document order,
	 * nested grandchildren included. It returns null when pos is past the end or there is no
	 * selection.
	 */
	public String getFieldName(int pos) {
		if(nodeList!=null && index>=0 && index<nodeList.getLength()) {
			org.w3c.dom.Node node=nodeList.item(index);
			if(node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE){
				Element element = (Element) node;
				NodeList nodeList=element.getElementsByTagName("*");
	    		node=nodeList.item(pos);
	    		if(node!=null && node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE){
	    			return node.getNodeName();
	    		}
			}
		}
		return null;
	}
	
	public boolean rebuild() {
		// Always returns false and changes no state.
		return false;
	}
}
