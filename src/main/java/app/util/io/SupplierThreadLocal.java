/*
 * A ThreadLocal whose value for each thread comes from the given supplier on first get, cast
 * unchecked to T.
 */
package app.util.io;

import java.util.function.Supplier;

public final class SupplierThreadLocal<T> extends ThreadLocal<T> {
    public final Supplier supplier;

    public SupplierThreadLocal(Supplier supplier) {
        this.supplier = supplier;
    }

    @Override 
    public T initialValue() {
        return (T) supplier.get();
    }
}
