package unnamed;

/** How a merge adds units: as virtual ones, and onto which drawing (a Drawing gets the new tables). */
public class MergeOptions {
    private final boolean asVirtual;
    private final Object diagram;

    public MergeOptions(boolean asVirtual, Object diagram) {
        this.asVirtual = asVirtual;
        this.diagram = diagram;
    }

    public boolean isAsVirtual() { return asVirtual; }

    public Object getDiagram() { return diagram; }
}
