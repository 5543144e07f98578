/**
 * Node of a singly linked attribute list; next is null at the tail.
 */
public class CXmlAttribute {
    public String name, value;   //Name of attribute and value of it
    public CXmlAttribute next;   //Next attribute in list

    public CXmlAttribute(String aName, String aValue) {
        this.name = aName;
        this.value = aValue;
        this.next = null;
    }
}
