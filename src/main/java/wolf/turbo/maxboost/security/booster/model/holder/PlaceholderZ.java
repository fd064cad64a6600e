package wolf.turbo.maxboost.security.booster.model.holder;

/**
 * An empty class with no fields, methods or constructors beyond the default.
 */
public class PlaceholderZ {
}
