/* Stand-in of the host platform: its serializable map, here a plain map. */
package water.util;

import java.util.HashMap;

public class IcedHashMapGeneric<K, V> extends HashMap<K, V> { }
