/*
 * Holds a list of strings and a flag; the one-argument constructor sets the flag to true, while
 * the other takes it explicitly. The list is stored as given.
 */
package wolf.turbo.maxboost.security.booster.model.holder;

import java.util.ArrayList;

public class StringListHolder {
    public StringListHolder(ArrayList<String> list) {
        this.list = list;
        flag = true;
    }

    public StringListHolder(ArrayList<String> list, boolean flag) {
        this.list = list;
        this.flag = flag;
    }

    public ArrayList<String> list;
    public boolean flag;
}
