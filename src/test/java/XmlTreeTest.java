/*
 * Checks the CXmlElement tree API on loaded and hand-built trees. The walk methods (getChild,
 * getNext, getChildrenCount, getAncestor) step over ifdef and if blocks, while the raw child and
 * next fields still show every node. Edit methods add, move, remove, copy, cut and paste elements
 * and must keep prev, next, parent and root consistent. Attribute methods keep insertion order and
 * duplicate names, and randG starts from a fixed seed.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlTreeTest {
    @TempDir
    Path dir;

    private CXmlRoot load(String text) throws Exception {
        return XmlLoadTest.load(dir, text);
    }

    /**
     * Follows the raw next field, so conditional nodes are listed too; null gives an empty string.
     */
    private static String names(CXmlElement e) {
        String s = "";
        for (; e != null; e = e.next) {
            s += e.name + " ";
        }
        return s.trim();
    }

    @Test
    void walkPassesOverConditionalBlocks() throws Exception {
        CXmlRoot root = load("<root>\n  <ifdef>\n    <h />\n  </ifdef>\n  <vectorset>\n    <vector>\n"
                + "      <ifdef>\n        <e />\n      </ifdef>\n      <layer />\n    </vector>\n  </vectorset>\n</root>\n");
        CXmlElement vectorset = root.getChild();
        assertEquals("vectorset", vectorset.name);
        // The raw first child is the ifdef, but getChild returns vectorset and the count is 1, not
        // 2.
        assertEquals(1, root.getChildrenCount());
        // Stepping on from h, inside the ifdef, climbs out of the block and reaches vectorset.
        assertSame(vectorset, root.child.child.getNext());
        CXmlElement vector = vectorset.getChild();
        assertEquals("layer", vector.getChild().name);
        assertEquals(1, vector.getChildrenCount());
        assertNull(vector.getChild().getNext());
        CXmlElement e = vector.findChild("ifdef").child;
        assertEquals("e", e.name);
        // The ifdef between e and vector is not counted, so ancestor 1 is vector and 2 is
        // vectorset.
        assertSame(vector, e.getAncestor(1));
        assertSame(vectorset, e.getAncestor(2));
        assertTrue(e.isVectorElement());
        // isConditionMet on vector throws rather than returning a value.
        assertThrows(Exception.class, vector::isConditionMet);
        assertNull(vectorset.findChildAttribute("x"));
        assertNull(e.findChildAttribute("x"));

        // An if block is skipped the same way, giving a count of 0, yet findChildAttribute on the
        // raw child still finds x on a.
        root = load("<root>\n  <if>\n    <a x=\"1\" />\n  </if>\n</root>\n");
        assertEquals(0, root.getChildrenCount());
        assertEquals("1", root.child.findChildAttribute("x"));
    }

    @Test
    void editsTree() throws Exception {
        CXmlRoot root = new CXmlRoot("r");
        CXmlElement p = root.add("P");
        CXmlElement x = root.add("X");
        assertSame(p, root.child);
        assertSame(p, x.prev);
        CXmlElement c1 = p.addAsChild("c1");
        CXmlElement c2 = p.addAsChild("c2");
        // addAsNext inserts directly after c1, before c2, while addAsLastNext appends at the end
        // of the sibling list, giving c1 c1b c2 c3.
        c1.addAsNext("c1b");
        CXmlElement c3 = c1.addAsLastNext("c3");
        assertEquals("c1 c1b c2 c3", names(p.child));
        assertSame(p, c3.parent);
        assertSame(root, c3.root);

        // moveUp swaps a node with its previous sibling; on a first child it also updates the
        // parent's child link, as root.child becomes X below.
        p.child.next.moveUp();
        assertEquals("c1b c1 c2 c3", names(p.child));
        p.child.moveDown();
        assertEquals("c1 c1b c2 c3", names(p.child));
        x.moveUp();
        assertEquals("X P", names(root.child));
        x.moveDown();
        assertEquals("P X", names(root.child));
        c1.next.remove();
        assertEquals("c1 c2 c3", names(p.child));
        assertSame(c1, c2.prev);

        // copyAll copies p together with its following siblings, deeply, and the copied children
        // point to the copy as parent.
        CXmlElement copy = p.copyAll();
        assertEquals("P X", names(copy));
        assertEquals("c1 c2 c3", names(copy.child));
        assertSame(copy, copy.child.next.parent);
        assertNotSame(c1, copy.child);

        CXmlRoot other = new CXmlRoot("o");
        // Adding c2 to another root inserts a copy of c2 and its following sibling c3, leaving the
        // originals linked under p and root.
        other.add(c2);
        other.add(new CXmlElement("n", null, null));
        assertEquals("c2 c3 n", names(other.child));
        assertNotSame(c2, other.child);
        assertSame(other, other.child.next.root);
        assertSame(c3, c2.next);
        assertSame(p, c2.parent);
        assertSame(root, c2.root);

        // Pasting before the first child makes c0 the new p.child, with p as its parent.
        c1.pasteAsPrev(new CXmlElement("c0", null, null));
        assertEquals("P X", names(root.child));
        assertEquals("c0 c1 c2 c3", names(p.child));
        assertSame(p, p.child.parent);

        // cut detaches c2 and returns it, relinking c1 and c3; cutting P leaves X first with a
        // null prev.
        x.pasteAsChild(c2.cut());
        assertEquals("c0 c1 c3", names(p.child));
        assertEquals("c2", names(x.child));
        assertSame(p, c3.parent);
        assertSame(c1, c3.prev);
        assertSame(p, root.child.cut());
        assertEquals("X", names(root.child));
        assertNull(x.prev);
    }

    @Test
    void attributesKeepOrderAndActOnFirstMatch() {
        CXmlElement e = new CXmlElement("e", null, null);
        CXmlRoot r = new CXmlRoot("r");
        // Removing an attribute that is absent does nothing on either type.
        e.attributeRemove("x");
        r.attributeRemove("x");
        e.attributeAdd("x", "1");
        e.attributeAdd("y", "2");
        // Duplicates are kept; get and change act on the first match, change appends when the name
        // is absent, and remove drops only the first match.
        e.attributeAdd("x", "3");
        assertEquals("<e x=1 y=2 x=3>", e.toString());
        assertEquals("1", e.attributeGet("x"));
        assertNull(e.attributeGet("z"));
        e.attributeChange("x", "4");
        e.attributeChange("z", "5");
        assertEquals("<e x=4 y=2 x=3 z=5>", e.toString());
        e.attributeRemove("x");
        e.attributeRemove("z");
        assertEquals("<e y=2 x=3>", e.toString());

        // The root follows the same rules, so removing x exposes the later duplicate with value 3.
        r.attributeAdd("x", "1");
        r.attributeAdd("x", "3");
        r.attributeChange("x", "4");
        r.attributeChange("z", "5");
        assertEquals("4", r.attributeGet("x"));
        assertEquals("5", r.attributeGet("z"));
        r.attributeRemove("x");
        assertEquals("3", r.attributeGet("x"));
        r.attributeRemove("z");
        assertNull(r.attributeGet("z"));
    }

    @Test
    void randGStartsFromFixedSeed() {
        // Each new root starts from the same seed, so randG(10) gives 1 and randG(0) gives 0.
        assertEquals(1, new CXmlRoot(null).randG(10));
        assertEquals(0, new CXmlRoot(null).randG(0));
    }
}
