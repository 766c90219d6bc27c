// Stand-in for the JSR-184 (M3G) API, written for this project: it keeps the scene state and draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    Vector children = new Vector();

    public Group() {
    }

    // A copy of a group holds copies of its children.
    void copied() {
        super.copied();
        Vector source = this.children;
        this.children = new Vector();
        for (int i = 0; i < source.size(); i++) {
            this.addChild((Node)((Node)source.elementAt(i)).duplicate());
        }
    }

    // A node has one parent at most.
    public void addChild(Node child) {
        if (child.parent != null) {
            throw new IllegalArgumentException("child already has a parent");
        }
        child.parent = this;
        this.children.addElement(child);
    }

    public void removeChild(Node child) {
        if (this.children.removeElement(child)) {
            child.parent = null;
        }
    }

    public Node getChild(int index) {
        return (Node)this.children.elementAt(index);
    }

    public int getChildCount() {
        return this.children.size();
    }
}
