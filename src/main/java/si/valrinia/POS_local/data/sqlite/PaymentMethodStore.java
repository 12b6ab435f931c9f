/*
 * Declares the operations on custom payment methods: listing, adding with a name, code and enabled
 * flag, editing, enabling and deleting by long id.
 */
package si.valrinia.POS_local.data.sqlite;

import android.content.Context;

import java.util.List;

import si.valrinia.POS_local.GGlobals;
import si.valrinia.POS_local.payment_methods.PaymentMethod;

/**
 * The custom payment methods the user adds beside cash, card and dobavnica.
 */
public interface PaymentMethodStore {

    class Factory {
        public static PaymentMethodStore getStore(Context context) {
            // Returns a new PaymentMethodStoreSql per call, using GGlobals.APPLICATION_CONTEXT
            // when context is null.
            return new PaymentMethodStoreSql(context != null ? context : GGlobals.APPLICATION_CONTEXT);
        }
    }

    List<PaymentMethod> getAll();
    long add(String name, String valriniaCode, boolean enabled);
    void update(PaymentMethod method);
    void setEnabled(long id, boolean enabled);
    void delete(long id);
    int unexportedOrdersPaidWith(String methodName);
}
