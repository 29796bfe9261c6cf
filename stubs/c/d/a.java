// Stand-in for the collection library's ArrayMap under the name this app's build gives it;
// it hands on to androidx.collection.ArrayMap.
package c.d;

public class a<K, V> extends androidx.collection.ArrayMap<K, V> {
}
