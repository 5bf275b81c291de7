package billing;

import java.lang.reflect.Field;

/**
 * Test-only switch of the billing stand-in: sets SmsBilling.paid of the running game, whose
 * classes its own class loader (the emulator's MIDlet class loader) holds.
 */
public final class Billing {
    private Billing() {
    }

    public static void setPaid(ClassLoader gameClasses, boolean paid) throws Exception {
        Field field = Class.forName("billing.SmsBilling", true, gameClasses).getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }
}
