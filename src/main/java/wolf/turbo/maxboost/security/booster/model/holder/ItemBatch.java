package wolf.turbo.maxboost.security.booster.model.holder;

import java.util.List;

import com.c.a.a.a_2;
import com.c.a.b.f;

/**
 * Posted by VirusScanAction when it ends: its scan type, the items it scanned and its scanner.
 */
public class ItemBatch {
    public int scanType;
    public List<f> pkgInfos;
    public a_2 scanner;
    
    public ItemBatch(int scanType, List<f> pkgInfos, a_2 scanner) {
        this.scanType = scanType;
        this.pkgInfos = pkgInfos;
        this.scanner = scanner;
    }
}
