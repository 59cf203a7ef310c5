/**
 * Plain holder with a next link, payload, index, size and volatile flags and value.
 */
public class Node {

    public volatile int flags;
    public int size;
    Node next;
    Object payload;
    int index;
    public volatile Object value;

    public Node() {
        this.flags = 0;
    }
}
