package wolf.turbo.maxboost.security.booster.model.holder;

import java.util.ArrayList;
import java.util.List;

import com.c.a.a.a_2;
import com.c.a.b.f;

public class ItemBatch {
    public int index;
    public List<f> sharedItems = new ArrayList<f>(); 
    public a_2 source;
    
    public ItemBatch(int index, List<f> items, a_2 source) {
        this.index = index;
        this.sharedItems = items;
        this.source = source;
    }
}
