/*
 * Reads the transaction code of an AIDL method from its Stub's TRANSACTION_<method> field; a
 * missing field is thrown to the caller, which then keeps the unwrapped binder.
 */
package top.drararen.blackbox.utils;

import java.lang.reflect.Field;

public final class BinderTransactionResolver {
    private BinderTransactionResolver() {
    }

    public static int resolve(Class<?> stub, String method) throws ReflectiveOperationException {
        Field field = stub.getDeclaredField("TRANSACTION_" + method);
        field.setAccessible(true);
        return field.getInt(null);
    }
}
