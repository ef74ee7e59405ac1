package water.api;

import water.api.schemas3.KeyV3;

/**
 * The key schema of an Interpret run, as its makeSchema() names it.
 */
public class InterpretKeyV3 extends KeyV3 {
}
