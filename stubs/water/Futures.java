/* Stand-in of the host platform: pending store operations; in one process every one completes at once. */
package water;

public class Futures {
    public void blockForPending() { }
}
