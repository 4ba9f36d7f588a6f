package com.ralleren.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TVXMLReaderTest {
    private static final String XML = "<?xml version=\"1.0\"?>\n<root><name> Hall\u0001 </name>"
            + "<screen id=\"1\"><Title lang=\"en\">Lobby</Title></screen>"
            + "<screen id=\"2\"><title>Bar</title></screen></root>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsUnitsElementsAndAttributes() throws Exception {
        TVXMLReader xml = new TVXMLReader(XML);
        assertEquals("root", xml.getRootElementName());
        assertEquals("control characters removed, blanks trimmed", "Hall", xml.getString("name", 0, null, null));
        assertEquals("Bar", xml.getString("screen", 1, "TITLE", null));
        assertEquals("en", xml.getString("screen", 0, "title", "LANG"));
        assertEquals("", xml.getString("screen", 2, "title", null));

        xml.setUnitName("screen");
        assertEquals(2, xml.countUnits());
        assertEquals("1", xml.getString(null, "id", "?"));
        assertEquals("lang", xml.getTagName("title", 0));
        assertTrue(xml.nextUnit());
        assertEquals("Bar", xml.getString("title"));
        assertEquals("none", xml.getString("missing", null, "none"));
        assertFalse(xml.nextUnit());
        assertNull("after the last unit nothing is selected", xml.getString("title"));
        assertTrue(xml.nextUnit());
        assertEquals("Lobby", xml.getString("title"));
    }

    @Test
    public void unitIndexReadsLeaveTheUnitListRight() throws Exception {
        TVXMLReader xml = new TVXMLReader(XML);
        xml.setUnitName("name");
        assertEquals(1, xml.countUnits());
        assertEquals("Bar", xml.getString("screen", 1, "title", null));
        xml.setUnitName("screen");
        assertEquals(2, xml.countUnits());
    }

    @Test
    public void readsStreamsFilesAndUrls() throws Exception {
        assertEquals("root", new TVXMLReader(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8))).getRootElementName());
        File file = folder.newFile("my config.xml");
        Files.write(file.toPath(), XML.getBytes(StandardCharsets.UTF_8));
        assertEquals("Lobby", new TVXMLReader(file.getPath(), true).getString("screen", 0, "title", null));

        HttpServer server = TestDevice.serve(folder.getRoot());
        try {
            assertEquals("Lobby", new TVXMLReader(TestDevice.url(server) + "my config.xml", false).getString("screen", 0, "title", null));
            Files.write(file.toPath(), "<root><open></root>".getBytes(StandardCharsets.UTF_8));
            try {
                new TVXMLReader(TestDevice.url(server) + "my config.xml", false);
                fail("a document that does not parse throws");
            } catch (org.xml.sax.SAXException expected) {
            }
        } finally {
            server.stop(0);
        }
    }
}
