package branevik.licensing.core;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Each product's own policy, by product id: which features that program runs, and its name.
 */
public final class ProductRules {

    private ProductRules() {
    }

    /** The features the orchestrator runs. */
    public static final Set<Feature> ORCHESTRATOR = Collections.unmodifiableSet(EnumSet.of(
        Feature.TWO_FACTOR, Feature.EVENTS, Feature.CLOUD_STORAGE, Feature.PGP, Feature.JOBS));

    /** Whether a product's program runs a feature. Every product but the orchestrator runs them all. */
    public static boolean allows(String product, Feature f) {
        // A null feature is never allowed.
        if (f == null)
            return false;
        if ("crushmft_orchestrator".equals(product))
            return ORCHESTRATOR.contains(f);
        // Any other id, null included, runs every feature.
        return true;
    }

    /** Whether a product serves transfers: every product but the orchestrator. */
    public static boolean servesTransfers(String product) {
        // A null or unknown product counts as serving transfers.
        return !"crushmft_orchestrator".equals(product);
    }

    /** The product's display name; CrushMFT for any id not otherwise known. */
    public static String name(String product) {
        if ("crushmft_orchestrator".equals(product))
            return "CrushMFT Orchestrator";
        if ("crushbalance".equals(product))
            return "CrushBalance";
        return "CrushMFT";
    }
}
