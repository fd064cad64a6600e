package wolf.turbo.maxboost.security.booster.activity;

/**
 * Adds nothing to BaseActivity; all behavior is inherited.
 */
public class IllegalAccessActivity extends BaseActivity {
}
