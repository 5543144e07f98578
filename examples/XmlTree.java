/**
 * Loads an XML file with CXmlRoot and prints its tree as the library's walk sees it.
 * Run: java -cp target/classes examples/XmlTree.java FILE.xml
 */
public class XmlTree {
    public static void main(String[] args) throws Exception {
        CXmlRoot root = new CXmlRoot(null);
        root.load(args[0]);
        System.out.println(root.name);
        print(root.getChild(), "  ");
    }

    static void print(CXmlElement e, String indent) throws Exception {
        for (; e != null; e = e.getNext()) {
            System.out.println(indent + e);
            print(e.getChild(), indent + "  ");
        }
    }
}
