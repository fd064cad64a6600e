/*
 * Name pair for one language: a display name and a short name, set once in the constructor and
 * only read through getters.
 */
package wolf.turbo.maxboost.security.booster.model.pojo;

public class LanguageInfo {
    private String languageName;
    private String shortName;

    public LanguageInfo(String languageName, String shortName) {
        this.languageName = languageName;
        this.shortName = shortName;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getShortName() {
        return shortName;
    }
}
