// Stand-in for the JSR-184 (M3G) API, written for this project: it keeps the scene state and draws nothing.
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {
    private int userID;

    // There are no animation tracks, so animating changes nothing and stays valid forever.
    public int animate(int time) {
        return Integer.MAX_VALUE;
    }

    public Object3D duplicate() {
        Object3D copy;
        try {
            copy = (Object3D)clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e.toString());
        }
        copy.copied();
        return copy;
    }

    // Called on a fresh copy so that it owns its mutable state.
    void copied() {
    }

    public int getUserID() {
        return this.userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }
}
