// Stand-in for WebLogic's weblogic.utils.collections.SecondChanceCacheMap: a map whose get, called on this
// type, WarResourceFinderCBP replaces in War$ResourceFinder.getSource.
package weblogic.utils.collections;

import java.util.HashMap;

public class SecondChanceCacheMap extends HashMap {
}
