/*
 * Pairs an on/off flag with an integer level in one object.
 */
package wolf.turbo.maxboost.security.booster.model.holder;

public class FlagLevel {
	public boolean enabled;
	public int level;

	public FlagLevel(boolean enabled, int level) {
		this.enabled = enabled;
		this.level = level;
	}
}
