import java.io.FileInputStream;

/**
 * Document root: it holds the top element's name and attributes, and child is its first child.
 */
public class CXmlRoot {

    public static final int XML_TEMP_TAB_SIZE = 2048;
    public static final boolean DEBUG = false;
    private static final char tabCode1[] = {'X', 'K', 'Z', 'I', 'a', 'W', 'u', 'm', 'O', 's', 'C', 'e', 'F', 'd', 'o', 'q'};
    private static final char tabCode2[] = {'H', 'l', 'Y', 'j', 'P', 'i', 'X', 'e', 'L', 'R', 'a', 'z', 'n', 'N', 't', 'r'};

    public String fileName;
    public String name;
    public CXmlElement child;     			//Child
    private CXmlAttribute attributes;  		//Pointer to list of attributes
    /**
     * The seed starts at 0, so every instance gives the same sequence.
     */
    private int randValue;

    public CXmlRoot(String aName) {
        name = aName;
        attributes = null;
        randValue = 0;
    }

    //Add new attribute to list of attributes
    public void attributeAdd(String aName, String aValue) {
        CXmlAttribute newAttribute = new CXmlAttribute(aName, aValue);

        if (attributes != null) {
            CXmlAttribute temp = attributes; //Use temp
            while (temp.next != null) {
                temp = temp.next;	//Go to last attribute
            }
            temp.next = newAttribute; //If some attribute exists, add new one to last attribute
        } else {
            attributes = newAttribute;	//If first attribute
        }
    }

    //Get value of attribute with specific name. If not found then return null
    public String attributeGet(String aName) {
        for (CXmlAttribute temp = attributes; temp != null; temp = temp.next) {
            if (temp.name.compareTo(aName) == 0) {
                return temp.value; //If name is same compare them, else get next attribute
            }
        }
        return null;
    }

    //Remove attribute with specific name
    public void attributeRemove(String aName) {
        if (attributes == null) {
            return;
        }
        if (attributes.name.compareTo(aName) == 0) //Only one attribute in list or it is the first
        {
            //Set attributes to next and remove this one
            attributes = attributes.next;
            return;
        }
        CXmlAttribute prev = attributes; //Use temp
        for (CXmlAttribute temp = attributes.next; temp != null; temp = temp.next) {
            if (temp.name.compareTo(aName) == 0) {
                prev.next = temp.next; //If finded the right one it will be no longer in list
                return;
            }
            prev = temp;
        }
    }

    //Change value of attribute, Add if name not exists
    public void attributeChange(String aName, String aValue) {
        for (CXmlAttribute temp = attributes; temp != null; temp = temp.next) {
            if (temp.name.compareTo(aName) == 0) {
                temp.value = aValue; //If name is same change value
                return;
            }
        }
        attributeAdd(aName, aValue);
    }

    @Override
    protected void finalize() {
        attributes = null;
        child = null;
    }

    /**
     * Appends a new top-level element after the last existing one.
     */
    public CXmlElement add(String aName) {
        if (child == null) {
            child = new CXmlElement(aName, this, null);
            return child;
        } else {
            return child.addAsLastNext(aName);
        }
    }

    /**
     * Adds a deep copy, so the argument itself is not linked into this tree.
     */
    public void add(CXmlElement aElement) {
        if (child == null) {
            // copyAll also copies every sibling after aElement.
            child = aElement.copyAll();
            child.parent = null;
            child.root = this;
            child.updateRoot(this);
        } else {
            child.pasteAsLastNext(aElement.copyAll());
            child.updateRoot(this);
        }
    }

    /**
     * Returns a value in 0..aArea-1 for a positive aArea, and 0 for an area of 0.
     */
    public int randG(int aArea) {
        if (aArea == 0) {
            return 0;
        }

        // int overflow wraps around here.
        randValue *= 12345;
        randValue += 1103515245;
        // The 28-bit mask keeps the dividend non-negative. On the first call, randValue becomes
        // 1103515245, the masked value is 29773421, and randG(10) returns 1.
        return (randValue & 0xfffffff) % aArea;
    }

    /**
     * Only prints a warning and never stops parsing.
     */
    public void lineCheck(String aLine) {
        int quoteCount, openCount, closeCount;
        quoteCount = 0;
        closeCount = openCount = 0;

        for (int i = 0; i < aLine.length(); i++) {
            char c = aLine.charAt(i);
            if (c == '"') {
                quoteCount++;
            }
            // '<' and '>' inside quotes are ignored. Example: for <a b=">">, one '<' and one '>'
            // are counted, so the line passes.
            if ((quoteCount & 1) == 0) {
                if (c == '<') {
                    openCount++;
                }
                if (c == '>') {
                    closeCount++;
                }
            }
        }
        if (openCount != closeCount) {
            System.out.println("Incorrect xml structure, missing < or > character in file: " + fileName + "\n\nLine: " + aLine);
        }

        if ((quoteCount & 1) == 1) {
            System.out.println("Incorrect xml structure, missing \" character in file: " + fileName + "\n\nLine: " + aLine);
        }
    }

    /**
     * Returns null for an empty line or for the marker line itself.
     */
    public String lineDecode(String aLine) {
        int len = aLine.length();

        if (len == 0 || aLine.compareTo("XML_CODE") == 0) {
            return null;
        }

        // The first and last characters frame the pairs; each pair in between yields one output
        // character.
        char c1 = aLine.charAt(0);
        char c2 = aLine.charAt(len - 1);
        // d shifts every high nibble.
        int d = c2 - c1;
        int w;
        w = 1;
        // Number of pairs. For a 10-character line, 4 pairs are read from indices 1 to 8. With an
        // odd middle, its last character is not used.
        int max = (len - 2) >> 1;
        String ret = "";

        for (int i = 0; i < max; i++) {
            int t1 = aLine.charAt(w++);
            int t2 = aLine.charAt(w++);

            // A character is replaced by its index in the table. A character not found keeps its
            // own code, and only the low four bits of that code survive the mask.
            for (int m = 0; m < 16; m++) {
                if (tabCode1[m] == t1) {
                    t1 = m;
                    break;
                }
            }

            // Negative results wrap: index 5 with i = 0 and d = 3 gives 2, and index 1 gives (1 -
            // 3) & 0xf = 14.
            t1 -= i + d;
            t1 &= 0xf;

            for (int m = 0; m < 16; m++) {
                if (tabCode2[m] == t2) {
                    t2 = m;
                    break;
                }
            }

            // Subtracting c1 - i adds the pair index, so the low nibble shift changes by one per
            // pair.
            t2 -= c1 - i;
            t2 &= 0xf;

            // High and low nibble make one character in 0..255.
            int t = (t1 << 4) + t2;

            ret += (char) (t & 0xff);
        }

        return ret;
    }

    //Reads the whole file into memory and offers line reading with fstream-like method names
    public class fstream {

        private byte[] data;
        private int pos = 0;
        private int fileSize;
        private boolean error;

        /**
         * On a failed open, error is set and is_open() returns false.
         */
        public fstream(String aFileName) {
            error = false;
            try {
                FileInputStream fo = new FileInputStream(aFileName);

                // A single read call is made, so at most 1024000 bytes of the file are kept.
                fileSize = 1024000;
                data = new byte[fileSize];
                // read returns -1 at end of stream, and then eof() is true at once.
                fileSize = fo.read(data, 0, fileSize);
                fo.close();
            } catch (Exception e) {
                error = true;
            }
        }

        public int tellg() {
            return pos;
        }

        public void seekg(int offset) {
            pos = offset;
        }

        public boolean is_open() {
            return !error;
        }

        /**
         * Lines are split on LF only, so a CR stays at the end of the line. Each byte becomes one
         * char.
         */
        public String getline() {
            String s = "";

            while ((pos < fileSize) && (data[pos] != 10)) {
                s += (char) data[pos];
                pos++;
            }

            // Steps past the LF. At the end of the data this moves past fileSize, which eof() also
            // treats as the end.
            pos++;
            // An empty line comes back as one space, which callers see as blank after trim.
            if (s == "") {
                s = " ";
            }

            return s;
        }

        public boolean eof() {
            if (pos >= fileSize) {
                return true;
            }

            return false;
        }

        public void close() {
            data = null;
        }
    }

    /**
     * Reads the root tag's name and attributes into this object, then loads the elements inside
     * the root tag.
     */
    public void load(String aFileName) {
        fstream inout = new fstream(aFileName);
        String txt;

        // The previous tree is dropped even when the file cannot be opened.
        child = null;
        if (inout.is_open() == false) {
            return;  //Check, if open not ok, return
        }
        fileName = aFileName;

        boolean decodeXml = false;
        boolean firstLine = true;

        String t = "";

        //Advance to the first line starting with an element tag, skipping <? and <! lines
        while (true) {
            txt = inout.getline();

            // The marker is honoured only on the first line, and it turns on decoding for every
            // later line.
            if (firstLine && (txt.compareTo("XML_CODE") == 0)) {
                decodeXml = true;
            } else {
                if (decodeXml) {
                    txt = lineDecode(txt);
                }

                lineCheck(txt); //check for <  > pair

                t = txt; //Copy from txt to t substring
                // The root tag must start at column 0. Lines starting "<?" or "<!" are skipped.
                if (t.trim().length() != 0 && t.charAt(0) == '<' && t.charAt(1) != '?' && t.charAt(1) != '!') {
                    //Now get name of element
                    name = "";
                    attributes = null;
                    int i = 1; //Start from next character
                    char c;
                    for (; i < t.length(); i++) {
                        c = t.charAt(i);
                        if (c == ' ') {
                            break;
                        }
                        if (c == '>' || c == '/') {
                            break;
                        }
                        name += c;
                    }

                    // Same attribute parsing as the element loader, with the same name="value"
                    // form.
                    int o = i;
                    i = 0;

                    //Parse attributes of element
                    String aName, aValue;
                    boolean flag = false;

                    while (true) {
                        if ((t.charAt(i + o) == ' ') || (t.charAt(i + o) == '\t')) {
                            i++; //Skip character
                        } else if ((t.charAt(i + o) == '>') || (t.charAt(i + o) == '/')) {
                            flag = true;
                        } else {
                            //Get name of attribute
                            o += i;
                            for (i = 0; i + o < t.length(); i++) {
                                if (t.charAt(i + o) == '=') {
                                    break;
                                }
                            }

                            aName = t.substring(o, o + i);
                            o += i + 2; //Skip '"' from line

                            //Get attribute value
                            for (i = 0; i + o < t.length(); i++) {
                                if (t.charAt(i + o) == '"') {
                                    break;
                                }
                            }
                            aValue = t.substring(o, o + i);
                            attributeAdd(aName, aValue); //Add new attribute to list of current attributes
                            o += i + 1; //Skip '"'
                            i = 0;
                        }

                        if (flag == true) //If ended line or tag
                        {
                            //If it is first item tag
                            if (t.charAt(i + o) == '>') {
                                // Peeks at the first element line after the root tag; the position
                                // is restored whatever the line holds.
                                int pos = inout.tellg(); //Store current position in file

                                do {
                                    txt = inout.getline();

                                    if (decodeXml) {
                                        txt = lineDecode(txt);
                                    }

                                    //Check for incorrect xml format
                                    lineCheck(txt);

                                    t = txt; //Copy from txt to t substring
                                    o = 0;
                                    if (t.trim().length() != 0) //there is some character on the line
                                    {
                                        for (i = 0; i < t.length() - 1; i++) {
                                            if (t.charAt(o) == '<') {
                                                if (t.charAt(o + 1) == '!') {
                                                    i = t.length();
                                                }
                                                break;
                                            }
                                            o++;
                                        }
                                    } else {
                                        i = t.length();
                                    }
                                } while ((i == t.length()) && !inout.eof());

                                inout.seekg(pos);	//Return position back
                                // A "</" line right after the root tag, or the end of the data, means
                                // the root is empty.
                                if (i != t.length() && t.charAt(o + 1) != '/') //If first is </ than it is end of document
                                {
                                    child = new CXmlElement(inout, this, null, decodeXml); //Load first child
                                }
                            }
                            // Nothing after the first child chain is read: the file is closed once
                            // the root tag and its content are parsed.
                            inout.close();
                            return;
                        }
                    }
                }

                // Reaching the end without a root tag leaves child null.
                if (inout.eof()) {
                    return;
                }
            }
            // The marker check applies only while this is still true, so only on the first line.
            firstLine = false;
        }
    }

    /**
     * Returns null when no top-level element has the attribute.
     */
    public String findChildAttribute(String aAttribute) //Try to find some child element which has the attribute
    {
        CXmlElement temp = child;
        String param = null;
        while (temp != null) {
            param = temp.attributeGet(aAttribute);

            if (param != null) {
                break;
            }
            temp = temp.next;
        }
        return param;
    }

    public int getChildrenCount() throws Exception {
        CXmlElement r = getChild();
        int count = 0;

        while (r != null) {
            count++;
            r = r.getNext();
        }

        return count;
    }

    public int getChildrenCount(String aName) throws Exception {
        CXmlElement r = getChild();
        int count = 0;

        while (r != null) {
            if (r.name.equals(aName)) {
                count++;
            }
            r = r.getNext();
        }

        return count;
    }

    /**
     * Skips conditional tags the same way as CXmlElement.getChild.
     */
    public CXmlElement getChild() throws Exception {
        CXmlElement c = child;
        if (c != null) //If first child exist
        {
            while (c != null) {
                if (c.isConditionalTag()) {
                    if (c.isConditionMet()) {
                        c = c.getChild();
                    } else {
                        c = c.getNext();
                    }
                } else {
                    break;
                }
            }
            return c;
        } //Return first thild
        else {
            return c;
        }
    }
}
