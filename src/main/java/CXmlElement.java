/**
 * Node of the element tree: siblings are doubly linked through prev and next, and a parent holds
 * only its first child.
 */
public class CXmlElement {
    public String name;
    public CXmlElement prev, next, parent; //Pointer to previous and next element, pointer to parent element
    public CXmlElement child;             //Pointer to child (first child)  
    public CXmlRoot root;                 //Root specific for this element
    private CXmlAttribute attributes;     //Pointer to list of attributes 

    public CXmlElement(String aName, CXmlRoot aRoot, CXmlElement aParent) //Only creates element and sets up paramites
    {
        name = aName;
        root = aRoot;
        parent = aParent;
        child = null;
        next = null;
        prev = null;
        attributes = null;
    }

    /**
     * Line-based loader. Each start tag must begin and end on one line, and each end tag must sit
     * on its own line. After this element and its children are read, the constructor goes on to
     * build the following siblings through next. Each sibling is one more nested constructor call.
     */
    public CXmlElement(CXmlRoot.fstream inout, CXmlRoot aRoot, CXmlElement aParent, boolean decodeXml) //Loads a new element with name, attributes and child tree
    {
        root = aRoot;
        parent = aParent;
        attributes = null;
        child = null;
        next = null;
        prev = null;

        String t = "";
        int i = 0;

        // Skips lines that are blank or whose first '<' starts "<!", leaving i at the first '<' of
        // the tag line.
        do {
            String txt = inout.getline();
            if (decodeXml) {
                txt = root.lineDecode(txt);
            }

            root.lineCheck(txt);
            t = txt;

            if (t.trim().length() != 0) //there is some character on the line
            {
                for (i = 0; i < txt.length()-1; i++) {
                    if (txt.charAt(i) == '<') {
                        if (txt.charAt(i+1) == '!') {
                            i = txt.length();
                        }
                        break;
                    }
                }
            } else {
                i = t.length();
            }
        } while ((i == t.length()));
        // Moves past '<'; the name runs up to the first space, '>' or '/'.
        i++; //Start from next character
        name = ""; //Get name of element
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
        // From here o is the start of the unparsed text and i is the offset from it, so t.charAt(i
        // + o) is the current character.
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
                // Attributes must have the form name="value" with no space around '='.
                o += i;
                //Get name of attribute
                for (i = 0; i + o < t.length(); i++) {
                    if (t.charAt(i + o) == '=') {
                        break;
                    }
                }
                aName = t.substring(o, o + i);
                // The 2 skips '=' and the opening quote; for x="5", o lands on '5'.
                o += i + 2; //Skip '"' from line
                //Get attribute value
                for (i = 0; i + o < t.length(); i++) {
                    if (t.charAt(i + o) == '"') {
                        break;
                    }
                }
                // The value runs up to the next quote, so a value cannot contain a quote.
                aValue = t.substring(o, o + i);
                // Attributes keep their source order, and duplicates are all kept.
                attributeAdd(aName, aValue); //Add new attribute to list of current attributes
                o += i + 1; //Skip '"'
                i = 0;
            }

            // '>' means the element has content and '/' means it closed itself; a self-closing
            // element goes straight to the sibling check.
            if (flag == true) {
                if (t.charAt(i + o) == '>') {
                    // The next line is only peeked at, so the position is saved in case a child
                    // must be parsed from it.
                    int pos = inout.tellg(); //Store current position in file

                    do {
                        String txt = inout.getline();
                        if (decodeXml) {
                            txt = root.lineDecode(txt);
                        }

                        root.lineCheck(txt);
                        t = txt;
                        o = 0;

                        if (t.trim().length() != 0) //there is some character on the line
                        {
                            for (i = 0; i < t.length()-1; i++) {
                                if (t.charAt(o) == '<') {
                                    if (t.charAt(o+1) == '!') {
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
                    // o is the index of '<'. If the peeked line starts "</", it is this element's
                    // own end tag and stays consumed. At the end of the data there are no children.
                    if (i != t.length() && t.charAt(o + 1) != '/') //Not the end tag of this element, so it has children
                    {
                        // Rewinds so the child constructor reads the child's start tag itself.
                        inout.seekg(pos);		//Return position back
                        child = new CXmlElement(inout, aRoot, this, decodeXml);    //Load first child
                    }
                }

                //Now get first element on next level, if it is the same level return created element
                int pos = inout.tellg(); //Store current position in file
                // Peeks at the line after this element. An end tag there belongs to the parent and
                // is consumed here, which ends this sibling chain, as the end of the data does.
                do {
                    String txt = inout.getline();
                    if (decodeXml) {
                        txt = root.lineDecode(txt);
                    }

                    root.lineCheck(txt);
                    t = txt;
                    o = 0;

                    if (t.trim().length() != 0) //there is some character on the line
                    {
                        for (i = 0; i < t.length()-1; i++) {
                            if (t.charAt(o) == '<') {
                                if (t.charAt(o+1) == '!') {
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
                if (i == t.length() || t.charAt(o + 1) == '/') //Now on the same level and this is the end tag do not get other elements
                {
                    return;
                }
                // Rewinds so the next sibling is parsed from its own start tag.
                inout.seekg(pos);
                // The sibling shares this element's parent.
                next = new CXmlElement(inout, aRoot, parent, decodeXml);   //Load element on the same level and save pointer
                next.prev = this;
                return;
            }
        }
    }

    /**
     * Only child, next and attributes are cleared; parent and prev are left as they are.
     */
    @Override
    public void finalize() //Destroy element, but only sets up pointers to null, allocated memory will be removed from garbage collector.
    {
        child = null;
        next = null;
        attributes = null;
    }

    /**
     * Swaps this element with its previous sibling. When it becomes first, the head pointer in the
     * parent, or else in the root, is moved to it.
     */
    public void moveUp() //Move element before to this element
    {
        if (prev != null) {
            prev.next = next;   //Element before will jump over this element
            if (next != null) {
                next.prev = prev; //This element is not last, so set up previos pointer
            }
            // prev still holds the old previous element here, so these assignments must stay in
            // this order.
            next = prev; //This next is current previous
            prev = prev.prev; //Element will point to element before previous element
            if (prev != null) {
                prev.next = this; //Element befor previous has this element as next
            } else {
                if (parent != null) {
                    parent.child = this;
                } else if (root != null) {
                    root.child = this;
                }
            }
            // next is the old previous element, so it is never null here.
            next.prev = this;
        }
    }

    /**
     * Swaps this element with its next sibling. When the old next becomes first, the parent's or
     * root's head pointer is updated.
     */
    public void moveDown() //Move element after to this element
    {
        if (next != null) {
            next.prev = prev;  //Element after this will point back to element before this             
            if (prev != null) {
                prev.next = next; //Element before will point to element after this             
            } else {

                if (parent != null) {
                    parent.child = next;
                } else if (root != null) {
                    root.child = next;
                }
            }
            // Updating prev first lets next.next be read from the element being jumped over.
            prev = next; //Next element will be new previous element             
            next = next.next; //Next will be jump after one element             
            prev.next = this;
            if (next != null) {
                next.prev = this; //Element after will point to this element             
            }
        }
    }

    public CXmlElement addAsChild(String aName) //Add as child
    {
        CXmlElement n = new CXmlElement(aName, root, this);
        pasteAsChild(n);
        return n;
    }

    public CXmlElement addAsNext(String aName) //Add next element after this (not child but next on same level)
    {
        CXmlElement n = new CXmlElement(aName, root, parent);
        pasteAsNext(n);
        return n;
    }

    public CXmlElement addAsLastNext(String aName) //Add next element as last element after this (but not in child)
    {
        CXmlElement n = new CXmlElement(aName, root, parent);
        pasteAsLastNext(n);
        return n;
    }

    /**
     * Copies the name and the attribute list in order. Children, siblings, parent and root are not
     * copied, so the copy has a null root.
     */
    public CXmlElement copy() {
        CXmlElement n = new CXmlElement(name, null, null);
        CXmlAttribute t;

        CXmlAttribute a = attributes;
        if (a == null) {
            return n;
        } else {
            t = new CXmlAttribute(a.name, a.value);
            n.attributes = t;
            a = a.next;
        }

        while (a != null) {
            t.next = new CXmlAttribute(a.name, a.value);
            a = a.next;
            t = t.next;
        }

        return n;
    }

    /**
     * Deep copy of this element, its subtree and every sibling after it, but not the siblings
     * before it. The copy's own parent stays null.
     */
    public CXmlElement copyAll() {
        CXmlElement n = copy();
        CXmlElement t;

        // Only the copied child chain is given n as parent; each deeper level was re-parented by
        // its own copyAll call.
        if (child != null) {
            n.child = child.copyAll();
            if (n.child != null) {
                t = n.child;
                while (t != null) {
                    t.parent = n;
                    t = t.next;
                }
            }
        }

        if (next != null) {
            n.next = next.copyAll();
            if (n.next != null) {
                n.next.prev = n;
            }
        }

        return n;
    }

    public void nameChange(String aName) {
        name = aName;
    }

    /**
     * Unlinks this element fully as remove() does, then clears its parent.
     */
    public CXmlElement cut() {
        remove();
        parent = null;
        return this;
    }

    /**
     * Appends aElement, together with any siblings chained after it, as the last children of this
     * element.
     */
    public void pasteAsChild(CXmlElement aElement) {
        aElement.root = root;
        aElement.parent = this;

        if (child == null) {
            child = aElement;
        } else {
            child.pasteAsLastNext(aElement);
        }

        // Every element of the pasted chain gets this element as parent.
        CXmlElement w = aElement;

        while (w != null) {
            w.parent = this;
            w = w.next;
        }
        // Also reaches the children of the pasted elements and every sibling after aElement.
        aElement.updateRoot(root);
    }

    /**
     * Sets the root on this element, its whole subtree and all following siblings.
     */
    public void updateRoot(CXmlRoot aRoot) {
        root = aRoot;
        if (child != null) {
            child.updateRoot(aRoot);
        }
        if (next != null) {
            next.updateRoot(aRoot);
        }
    }

    /**
     * Inserts aElement after this. When this already has a successor, aElement.next is replaced,
     * so only a single element can be inserted between two others. A whole chain is kept only when
     * this is last.
     */
    public void pasteAsNext(CXmlElement aElement) {
        // The parent is set on the whole chain before the links change, including elements that a
        // later line may unlink.
        CXmlElement w = aElement;
        while (w != null) {
            w.parent = parent;
            w = w.next;
        }
        aElement.updateRoot(root);

        if (next == null) {
            next = aElement;
            aElement.prev = this;
        } else {
            next.prev = aElement;
            aElement.next = next;
            next = aElement;
            aElement.prev = this;
        }
    }

    /**
     * Recurses to the last sibling and inserts there.
     */
    public void pasteAsLastNext(CXmlElement aElement) {
        if (next != null) {
            next.pasteAsLastNext(aElement);
        } else {
            pasteAsNext(aElement);
        }
    }

    /**
     * Unlinks this element from its siblings. Parent, root and the child subtree are kept.
     */
    public void remove() {
        if (prev != null) {
            prev.next = next;
            if (next != null) {
                next.prev = prev;
            }
        } else {
            // This element was the first one, so the head pointer moves to the next element.
            if (parent != null) {
                parent.child = next;
            } else if (root != null) {
                root.child = next;
            }
            if (next != null) {
                next.prev = null;
            }
        }

        prev = null;
        next = null;
    }

    /**
     * Inserts aElement directly before this and gives it this element's parent and root.
     */
    public void pasteAsPrev(CXmlElement aElement) {
        aElement.parent = parent;
        aElement.updateRoot(root);

        if (prev == null) {
            if (parent != null) {
                parent.child = aElement;
            } else if (root != null) {
                root.child = aElement;
            }
            aElement.prev = null;

        } else {
            aElement.prev = prev;
            prev.next = aElement;
        }
        prev = aElement;
        aElement.next = this;
    }

//Add new attribute to list of attributes
    public void attributeAdd(String aName, String aValue) {
        // Appends at the tail without checking names, so duplicates are kept.
        CXmlAttribute newAttribute = new CXmlAttribute(aName, aValue);

        if (attributes != null) {
            CXmlAttribute temp = attributes; //Use temp
            while (temp.next != null) {
                temp = temp.next;   //Go to last attribute
            }
            temp.next = newAttribute; //If some attribute exists, add new one to last attribute
        } else {
            attributes = newAttribute; //If first attribute
        }
    }

    //Get value of attribute with specific name
    public String attributeGet(String aName) {
        // When names repeat, the first match wins; null means no attribute has that name.
        for (CXmlAttribute temp = attributes; temp != null; temp = temp.next) {
            if (temp.name.compareTo(aName) == 0) {
                return temp.value; //If name is same compare them, else get next attribute
            }
        }
        return null; //No attribute with this name
    }

    //Get value of attribute with specific name
    public String attributeGetAlt(String aName) {
        return attributeGet(aName);
    }

    //Remove attribute with specific name
    public void attributeRemove(String aName) {
        // Only the first attribute with the name is removed. A name that is not found leaves the
        // list unchanged.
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
        // Only the first attribute with the name is changed; an unknown name is appended.
        for (CXmlAttribute temp = attributes; temp != null; temp = temp.next) {
            if (temp.name.compareTo(aName) == 0) {
                temp.value = aValue; //If name is same change value
                return;
            }
        }
        attributeAdd(aName, aValue);
    }

    /**
     * Walks the raw child list, so conditional tags are compared by name and not skipped.
     */
    public CXmlElement findChild(String aName) //Return first child with equal name
    {
        CXmlElement r = child;
        while (r != null) {
            if (r.name.equals(aName)) {
                break;
            }
            r = r.next;
        }
        return r;
    }

    /**
     * Returns null when no child has the attribute.
     */
    public String findChildAttribute(String aAttribute) //Try to find some child element which has the attribute
    {
        CXmlElement a = child;
        String param = null;

        while (a != null) {
            param = a.attributeGet(aAttribute);

            if (param != null) {
                break;
            }
            a = a.next;
        }
        return param;
    }

    /**
     * First child seen through conditional tags: a met condition is entered and an unmet one is
     * skipped to its next sibling.
     */
    public CXmlElement getChild() throws Exception {
        CXmlElement c = child;
        if (c != null) //If first child exist
        {
            while (c != null) {
                if (c.isConditionalTag()) {
                    // isConditionMet always returns false for a conditional tag, so conditional
                    // blocks are always skipped.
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

    /**
     * Next sibling, skipping conditional tags as getChild does.
     */
    public CXmlElement getNext() throws Exception {
        CXmlElement n = next;

        if (n != null) {
            while (n != null) {
                if (n.isConditionalTag()) {
                    if (n.isConditionMet()) {
                        n = n.getChild();
                    } else {
                        n = n.getNext();
                    }
                } else {
                    break;
                }
            }
        } else if (parent != null && parent.isConditionalTag()) {
            // At the end of a conditional block, the walk continues after the block itself.
            n = parent.getNext();
        }

        return n;
    }

    /**
     * Counts only the children that getChild and getNext reach, so elements inside unmet
     * conditional blocks are not counted.
     */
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

    public int getChildrenCount() throws Exception {
        CXmlElement r = getChild();
        int count = 0;

        while (r != null) {
            count++;
            r = r.getNext();
        }
        return count;
    }

    public CXmlElement getParent() {
        return getAncestor(1);
    }

    /**
     * Conditional tags are not counted as levels. Example: with the chain this, if, vector,
     * getAncestor(1) returns vector. Level 0 returns this, and null means the chain ran out.
     */
    public CXmlElement getAncestor(int level) {
        CXmlElement ancestor = this;

        for (int i = 0; i < level; ++i) {
            ancestor = ancestor.parent;

            if (ancestor == null) {
                break;
            } else if (ancestor.isConditionalTag()) {
                // Repeats the step so a conditional tag does not use up a level.
                --i;
            }
        }

        return ancestor;
    }

    public boolean isParentNamed(String aName) {
        return isAncestorNamed(1, aName);
    }

    public boolean isAncestorNamed(int level, String aName) {
        CXmlElement ancestor = getAncestor(level);

        if (ancestor != null && ancestor.name.equals(aName)) {
            return true;
        }

        return false;
    }

    public boolean isNamed(String aName) {
        return name.equals(aName);
    }

    /**
     * Attribute values are printed without quotes, and children are not included.
     */
    @Override
    public String toString() {
        String s = "<" + name;

        for (CXmlAttribute a = attributes; a != null; a = a.next) {
            s += " " + a.name + "=" + a.value;
        }

        s += ">";

        return s;
    }

    /**
     * Only the names if, ifdef and ifndef count as conditional.
     */
    public boolean isConditionalTag() {
        if (isNamed("if") || isNamed("ifdef") || isNamed("ifndef")) {
            return true;
        }

        return false;
    }

    /**
     * Throws for any other tag.
     */
    public boolean isConditionMet() throws Exception {
        if (!isConditionalTag()) {
            throw new Exception("Error: checking if condition is met on a no conditional tag!\nTag: " + this.toString());
        }

        return false;
    }

    /**
     * True when the parent is vector under a vectorset, or one or two layer levels lie between
     * them. Conditional tags are not counted as levels.
     */
    public boolean isVectorElement() {
        if ((isAncestorNamed(2, "vectorset") && isParentNamed("vector")) || (isAncestorNamed(3, "vectorset") && isAncestorNamed(2, "vector") && isParentNamed("layer")) || (isAncestorNamed(4, "vectorset") && isAncestorNamed(3, "vector") && isAncestorNamed(2, "layer") && isParentNamed("layer"))) {
            return true;
        }

        return false;
    }
}
