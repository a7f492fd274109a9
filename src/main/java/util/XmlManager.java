/*
 * Parses XML from strings, files and readers into DOM documents, runs XPath queries on DOM nodes,
 * and writes nodes back out as text or to a file. All parsing ends in getDom(Reader,
 * EntityResolver), which sets up the parser and, when no resolver is given, turns off loading of
 * external entities and DTDs. Errors never propagate: methods catch and log them
 * (createDom(Reader) prints them instead) and return null where they return a value, so callers
 * must check for null.
 */
package util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XmlManager {
	private static Logger logger = LoggerFactory.getLogger(XmlManager.class);
	/**
	 * Shared by every query; getXPath is synchronized on the class because an XPathFactory need
	 * not be thread-safe.
	 */
	private static XPathFactory xpathFact = XPathFactory.newInstance();
	
	/**
	 * A null or whitespace-only string gives null through getDom(String), with no parse attempt
	 * and nothing logged.
	 */
	public static Document createDomByString(String xmldata){
		Document dom = null;
		try {
			dom = getDom(xmldata);
		} catch (Exception ex){
			logger.error(ex.toString(),ex);			
		}
		
		return dom;
	}
	/**
	 * The string goes straight to the parser, so unlike the overload above a blank string is
	 * parsed, fails, is logged and gives null; a non-null resolver lets external entities load
	 * through it.
	 */
	public static Document createDomByString(String xmldata,EntityResolver entityresolver){
		Document dom = null;
		try {
			dom = getDom(new StringReader(xmldata),entityresolver);
		} catch (Exception ex){
			logger.error(ex.toString(),ex);			
		}

		return dom;
	}
	
	public static Document createDom(String strFileName,String encoding){
		Document dom = null;
		try {
			FileInputStream fis = new FileInputStream(strFileName);
			// The whole file is decoded in memory with the given encoding and then parsed as a
			// string, so blank file content also gives null.
			byte[] bytebuf = new byte[fis.available()];
			fis.read(bytebuf);
			fis.close();
			dom = getDom(new String(bytebuf,encoding));
		} catch (Exception ex){
			logger.error(ex.toString(),ex);			
		}
		return dom;
	}
	
	/**
	 * Streams the file through a reader in the given encoding. The stream is closed in every
	 * case, an unsupported encoding included; getDom returns null rather than throwing.
	 */
	public static Document createDom(String strFileName,String encoding,EntityResolver entityresolver){
		Document dom = null;
		try (FileInputStream fis = new FileInputStream(strFileName)) {
			dom = getDom(new InputStreamReader(fis,encoding),entityresolver);
		} catch (Exception ex){
			logger.error(ex.toString(),ex);			
		}
		return dom;
	}	
	
	 
	public static Document createDom(Reader reader){
		Document dom = null;
		try {
			dom = getDom(reader);
		} catch (Exception ex){
			System.out.println(ex);			
		}
		return dom;
	}
	
	public static final Document getDom(Reader reader,EntityResolver entityresolver) {
		Document document = null;		
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			// Coalescing merges CDATA sections into the neighbouring text nodes, and namespace
			// awareness gives nodes the namespace URIs that prefixed queries match against.
			dbf.setCoalescing(true);
			dbf.setNamespaceAware(true);				
			dbf.setIgnoringElementContentWhitespace(true);
			if(entityresolver == null){
				// without a resolver, external entities and DTDs are not loaded
				disableFeature(dbf, "http://xml.org/sax/features/external-general-entities");
				disableFeature(dbf, "http://xml.org/sax/features/external-parameter-entities");
				disableFeature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
			}
			
			DocumentBuilder db = dbf.newDocumentBuilder();
			if(entityresolver != null){
				db.setEntityResolver(entityresolver);	
			}
			
			document = db.parse(new InputSource(reader));
				
		} catch (Exception ex){
			logger.error(ex.toString(),ex);
			document = null;
			
		}
		
		return document;
	}	
	
	/**
	 * A parser that rejects the feature name keeps its own setting, so getDom still parses on
	 * implementations that lack one of these features.
	 */
	private static void disableFeature(DocumentBuilderFactory dbf, String feature) {
		try {
			dbf.setFeature(feature, false);
		} catch (Exception ex) {
			// the parser does not support this feature
		}
	}
	
	protected static final Document getDom(Reader reader)
	{
		Document document = null;

		try {
			document = getDom(reader,null);
		} catch (Exception ex) {
			logger.error(ex.toString(),ex);
		}

		return document;
	}

	protected static final Document getDom(String xmldata)
	{
		Document document = null;
        if( xmldata != null )
        {
			try {
                if( xmldata.trim().length() != 0 ){
            		document = getDom(new StringReader(xmldata));
                }
			} catch (Exception ex) {
				logger.error(ex.toString(),ex);
			}
        }
		return document;
	}
	
	/**
	 * node is the context, so a relative path like "item" searches below node while "/root/item"
	 * starts at its document root. A bad expression or a non-node-set result is logged and gives
	 * null; a valid query with no match gives an empty list.
	 */
	public static NodeList queryList(String strXPath, Node node,NamespaceContext namespace) {
		 NodeList list;
		 try{
			 XPath xpath = XmlManager.getXPath();
			 if( namespace != null) xpath.setNamespaceContext(namespace);
			 list = (NodeList)xpath.evaluate(strXPath,node,XPathConstants.NODESET);
		 } catch (Exception ex){
			 logger.error(ex.toString(),ex);
			 list = null;
		 }
		 
		 return list;
	}
	
	public static NodeList queryList(String strXPath, Node node) {
		return XmlManager.queryList(strXPath, node,null);
	}
	
	/**
	 * Gives the first match in document order, or null when nothing matches or evaluation fails.
	 */
	public static Node querySingle(String xPath, Node node,NamespaceContext namespace) {
		Node singleNode;
		try{
			XPath xpath = XmlManager.getXPath();
			if( namespace != null) xpath.setNamespaceContext(namespace);
			singleNode = (Node)xpath.evaluate(xPath,node,XPathConstants.NODE);
		} catch(Exception ex){
			logger.error(ex.toString(),ex);
			singleNode = null;
		}
		return singleNode;
	}

	public static Node querySingle(String xPath, Node node) {
		return XmlManager.querySingle(xPath, node, null);
	}
	
	/**
	 * An attribute gives its value, any other node the value of its first child: for
	 * <code>42</code>, "/code" gives "42", but an element whose first child is an element gives
	 * null. No namespace context is set, so prefixed paths fail and give null.
	 */
	public static String querySingleValue(String xPath, Node node) {
		Node singleNode = XmlManager.querySingle(xPath, node);
		
		return (singleNode != null && singleNode.getNodeType()== Node.ATTRIBUTE_NODE )? singleNode.getNodeValue() :
			   (singleNode!= null && singleNode.getFirstChild() != null) ? singleNode.getFirstChild().getNodeValue() :	
				null;		
	}
	
	private synchronized static XPath getXPath() {
		return xpathFact.newXPath();
	}	
	
	/**
	 * Output is indented and has no XML declaration; any transform error gives null.
	 */
	public static String Serialize(Node srcNode){
		String s;
		try{
			DOMSource doms = new DOMSource(srcNode);			
			StringWriter strW = new StringWriter();
			StreamResult result = new StreamResult(strW);
			
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			
			Properties properties = transformer.getOutputProperties();
			properties.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			properties.setProperty(OutputKeys.METHOD, "xml");			
			properties.setProperty(OutputKeys.INDENT,"yes");
			transformer.setOutputProperties(properties);
			
			
			transformer.transform(doms, result);
			 
			s = strW.toString();			
				
		} catch(Exception ex){
			logger.error(ex.toString(),ex);
			s = null;			
		}		
		
		return s;
	}
	/**
	 * The encoding drives both the writer that produces the bytes and the encoding declared in the
	 * file, so the two agree.
	 */
	public static void writeDom(Document dom,String fileName,String encoding){
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;	
		
		try{
			try{			
				fos = new FileOutputStream(fileName);
				osw = new OutputStreamWriter(fos,encoding);
				
				DOMSource doms = new DOMSource(dom);
				StreamResult result = new StreamResult(osw);
				
				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer transformer = tf.newTransformer();
				Properties properties = transformer.getOutputProperties();
				properties.setProperty(OutputKeys.ENCODING, encoding);
				properties.setProperty(OutputKeys.METHOD, "xml");			
				properties.setProperty(OutputKeys.INDENT,"yes");
				transformer.setOutputProperties(properties);	
				
				transformer.transform(doms, result);				
			} finally {
				if( osw != null) osw.close();
				if( fos != null) fos.close();				
			}
		} catch(Exception ex){
			logger.error(ex.toString(),ex);
		}
	}
}
