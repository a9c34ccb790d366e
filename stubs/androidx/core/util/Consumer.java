// Stand-in for androidx.core's util.Consumer (AAR, not on the class path).
package androidx.core.util;

public interface Consumer<T> {
    void accept(T t);
}
