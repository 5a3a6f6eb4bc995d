package unnamed;

import java.util.List;

/** Trust the anchors of the chosen stores. */
public record CustomTrustConfig(List<TrustStoreTarget> targets) implements TrustTarget {
}
