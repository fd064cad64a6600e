/*
 * Serializable process entry of pid, name and memory, checked by default.
 */
package wolf.turbo.maxboost.security.booster.model.pojo;

import java.io.Serializable;

public class ProcessItem implements Serializable {
    public int pid;
    public String name;
    public long memory;
    public boolean checked = true;
}
