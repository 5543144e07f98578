/*
 * Checks that CXmlRoot.load turns a file into a tree: the outermost element's name and attributes
 * land on the root itself, and nested elements become CXmlElement nodes linked through child,
 * next, prev and parent. The static helper writes the text to t.xml in a temporary folder and
 * loads it into a fresh CXmlRoot, and XmlTreeTest reuses it. Cases cover reloading, a missing
 * file, tags left open at end of data, self-closing tags, input starting with XML_CODE, and a
 * quote warning.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlLoadTest {
    @TempDir
    Path dir;

    /**
     * Static so XmlTreeTest can share it; every call overwrites the same t.xml, so a later load in
     * one test replaces the file an earlier one read.
     */
    static CXmlRoot load(Path dir, String text) throws Exception {
        Path p = dir.resolve("t.xml");
        Files.writeString(p, text);
        CXmlRoot root = new CXmlRoot(null);
        root.load(p.toString());
        return root;
    }

    private CXmlRoot load(String text) throws Exception {
        return load(dir, text);
    }

    @Test
    void loadsPlainFile() throws Exception {
        CXmlRoot root = load("<?xml version=\"1.0\"?>\n<!-- comment -->\n<root a=\"1\" b=\"2\">\n  <p id=\"x\">\n"
                + "    <c n=\"1\" />\n    <c n=\"2\" />\n  </p>\n  <q />\n</root>\n");
        assertEquals("root", root.name);
        assertEquals("1", root.attributeGet("a"));
        assertEquals("2", root.attributeGet("b"));
        CXmlElement p = root.child;
        assertEquals("<p id=x>", p.toString());
        // Elements directly under the root keep a null parent; the same holds for the sibling
        // checked below.
        assertNull(p.parent);
        CXmlElement c1 = p.child, c2 = c1.next, q = p.next;
        assertEquals("<c n=1>", c1.toString());
        assertEquals("<c n=2>", c2.toString());
        assertSame(p, c1.parent);
        assertSame(p, c2.parent);
        assertSame(c1, c2.prev);
        assertNull(c2.next);
        assertEquals("<q>", q.toString());
        assertSame(p, q.prev);
        assertNull(q.child);
        assertNull(q.next);

        // Loading again into the same root replaces its attributes rather than merging them, so b
        // from the first file is gone.
        Files.writeString(dir.resolve("t.xml"), "<root a=\"3\">\n</root>\n");
        root.load(dir.resolve("t.xml").toString());
        assertEquals("3", root.attributeGet("a"));
        assertNull(root.attributeGet("b"));

        // A path that does not exist raises nothing here and leaves the root without children.
        root.load(dir.resolve("missing.xml").toString());
        assertNull(root.child);
    }

    @Test
    void endOfDataEndsOpenTags() throws Exception {
        // With data ending before closing tags, the root still loads, a comment adds no child, and
        // an open a keeps its child b with no sibling after it.
        assertNull(load("<root>\n").child);
        assertNull(load("<root>\n  <!-- c -->\n").child);
        CXmlElement a = load("<root>\n  <a>\n    <b />\n").child;
        assertEquals("<b>", a.child.toString());
        assertNull(a.next);
    }

    @Test
    void loadsSelfClosingTagsWithoutSpace() throws Exception {
        CXmlRoot root = load("<root>\n  <p>\n    <a/>\n    <b x=\"1\"/>\n  </p>\n  <s />\n</root>\n");
        CXmlElement p = root.child;
        assertEquals("<p>", p.toString());
        assertEquals("<a>", p.child.toString());
        assertEquals("<b x=1>", p.child.next.toString());
        assertSame(p, p.child.next.parent);
        assertNull(p.child.next.next);
        assertEquals("<s>", p.next.toString());
        assertNull(p.next.parent);

        // The outermost element may itself be self-closing; its name is taken and no children are
        // made.
        root = load("<solo/>\n");
        assertEquals("solo", root.name);
        assertNull(root.child);
    }

    @Test
    void encodedFileLoadsLikeItsPlainText() throws Exception {
        // The encoded text must give the same tree as the plain text below, and the loop applies
        // identical checks to both.
        CXmlRoot enc = load("XML_CODE\nbOtdjdrotXYFNZYqLqnKHKaIig\nbmYOlCnoLXYXYKRozIjaNZiZRaeaeWPuYOHg\n"
                + "bmYOlCnoLXYXYKRozIjaNZiZRaLaeWPuYOHg\nbOtOHoYotqNKloag\n");
        CXmlRoot plain = load("<root v=\"7\">\n  <item id=\"1\" />\n  <item id=\"2\" />\n</root>\n");
        for (CXmlRoot root : new CXmlRoot[] {enc, plain}) {
            assertEquals("root", root.name);
            assertEquals("7", root.attributeGet("v"));
            assertEquals("<item id=1>", root.child.toString());
            assertEquals("<item id=2>", root.child.next.toString());
            assertNull(root.child.next.next);
        }
    }

    @Test
    void oddQuoteLineWarnsAndLoadingGoesOn() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is swapped to capture the warning and put back in finally, so a failing load
        // cannot leave output redirected.
        System.setOut(new PrintStream(out));
        CXmlRoot root;
        try {
            // The lone quote inside the comment triggers the warning, yet parsing goes on and a is
            // still found.
            root = load("<root>\n  <!-- it\"s -->\n  <a />\n</root>\n");
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString().contains("missing \" character"));
        assertEquals("<a>", root.child.toString());
    }
}
