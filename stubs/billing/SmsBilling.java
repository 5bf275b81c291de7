// Plain stand-in for the SMS billing service that charges the game's in-app purchases (the phone
// sends a premium SMS and the carrier confirms the charge). No registry serves it and no charge
// can be made here, so every request is answered "not paid": nothing is granted and every
// purchase lock stays in force. `paid` is package-private: the game's classes (default package)
// cannot reach it and no property or setting sets it; only test code (a class of its own in
// package billing) may set it, to check what a paid purchase grants.
package billing;

public final class SmsBilling {
    // Answer given to every charge; false ("not paid") unless a test sets it.
    static boolean paid = false;

    private SmsBilling() {
    }

    // Charges purchase `code` over billing channel `channel`; true only when it was paid.
    public static boolean charge(Object channel, int code) {
        return paid;
    }
}
