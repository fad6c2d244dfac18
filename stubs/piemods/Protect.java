// Stand-in for the piemods native protection loader; it loads nothing and reveals nothing.
package piemods;

public class Protect {
    public static void initDcc() {
    }
}
