/*
 * Tests the static XmlManager helpers. They cover parsing from a string, from a file in a given
 * charset, or from a Reader; XPath queries returning node lists or a single value; serializing an
 * element without an XML declaration; and writing a DOM back in a charset. They also pin two
 * behaviours: external entities are expanded only through a supplied resolver, and malformed
 * input, missing files, bad XPath and queries with no match return null instead of throwing.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlManagerTest {

	/**
	 * Two component elements, one go action, and a title holding non-ASCII text, which makes the
	 * GBK write-and-read round trip below meaningful.
	 */
	private static final String XML = "<uiflow package=\"com.a\"><component name=\".MainActivity\">"
			+ "<go name=\"gotoNext\" target=\".NextFragment\"/></component>"
			+ "<component name=\".NextFragment\"><title>下一步</title></component></uiflow>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void parsesQueriesSerializesAndWritesBack() throws Exception {
		Document dom = XmlManager.createDomByString(XML);
		assertEquals(2, XmlManager.queryList("/uiflow/component", dom).getLength());
		assertEquals(".NextFragment", XmlManager.querySingleValue("//go[@name='gotoNext']/@target", dom));
		assertEquals("下一步", XmlManager.querySingleValue("//title", dom));
		String text = XmlManager.Serialize(dom.getDocumentElement());
		assertFalse(text.startsWith("<?xml"));
		assertTrue(text.contains("<title>下一步</title>"));

		File file = new File(folder.getRoot(), "flow.xml");
		// The file is written and re-read in GBK; the three-argument createDom with null as its
		// last argument also parses the same file.
		XmlManager.writeDom(dom, file.getPath(), "GBK");
		Document read = XmlManager.createDom(file.getPath(), "GBK");
		assertEquals("下一步", XmlManager.querySingleValue("//title", read));
		Document streamed = XmlManager.createDom(file.getPath(), "GBK", null);
		assertEquals("com.a", XmlManager.querySingleValue("/uiflow/@package", streamed));
		assertEquals(2, XmlManager.queryList("//component", XmlManager.createDom(new StringReader(XML))).getLength());
	}

	@Test
	public void externalEntitiesOnlyThroughTheResolver() {
		// The resolver's text takes the place of the entity; without a resolver, the value read
		// back for /a is null.
		String xml = "<!DOCTYPE a [<!ENTITY e SYSTEM \"http://example.invalid/e.txt\">]><a>&e;</a>";
		Document resolved = XmlManager.createDomByString(xml,
				(publicId, systemId) -> new InputSource(new StringReader("resolved")));
		assertEquals("resolved", XmlManager.querySingleValue("/a", resolved));
		Document plain = XmlManager.createDomByString(xml);
		assertNull(XmlManager.querySingleValue("/a", plain));
	}

	@Test
	public void badInputGivesNull() {
		assertNull(XmlManager.createDomByString(null));
		assertNull(XmlManager.createDomByString("   "));
		assertNull(XmlManager.createDomByString("<a><b></a>"));
		assertNull(XmlManager.createDom(new File(folder.getRoot(), "missing.xml").getPath(), "UTF-8"));
		Document dom = XmlManager.createDomByString(XML);
		// "//[" is not valid XPath, and the call returns null instead of throwing.
		assertNull(XmlManager.queryList("//[", dom));
		assertNull(XmlManager.querySingleValue("//nothing", dom));
		// an element whose first child is an element has no value of its own
		assertNull(XmlManager.querySingleValue("/uiflow", dom));
	}
}
