/*
 * Pairs a title with one of four categories so that items can be grouped by Category.
 */
package wolf.turbo.maxboost.security.booster.model.holder;

public class CategorizedItem {
    public enum Category {
        IMPORTANT, SYS, OTHERS, NOTDECISION;
    }

    public String title;
    public Category category;

    public CategorizedItem(String title, Category type) {
        this.title = title;
        this.category = type;
    }
}
