// Stand-in for the Android Support Library's android.support.v4.util.ArraySet, which no registry serves:
// a Set, as this project uses it.
package android.support.v4.util;

import java.util.LinkedHashSet;

public class ArraySet<E> extends LinkedHashSet<E> {
}
