/* Stand-in of the host platform: the REST schema of a key. */
package water.api.schemas3;

import water.Iced;

public class KeyV3 extends Iced<KeyV3> {
    public String name;
}
