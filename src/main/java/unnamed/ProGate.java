/*
 * Singleton gate for the PRO license edition. isLicensed asks the application context whether PRO
 * is held, and isSelectable filters providers.
 */
package unnamed;

public final class ProGate {

    public static final ProGate INSTANCE;
    private static final LicenseEdition plan;

    private ProGate() {
    }

    public final LicenseEdition getPlan() {
        return plan;
    }

    public final boolean isSelectable(AiProvider provider) {
        // Example: null gives false, a ModelClient gives false, and any other provider gives true.
        return provider != null && !(provider instanceof ModelClient);
    }

    public final boolean isLicensed() {
        return AppContext.INSTANCE.hasEdition(plan);
    }

    static {
        ProGate instance = new ProGate();
        INSTANCE = instance;
        plan = LicenseEdition.PRO;
    }
}
