/*
 * Low-warning variant whose only change from its base class is comparing material type 1 alone.
 */
package com.renvevex.ims.common.service.mas.mompmanage;

import java.util.Collections;
import java.util.List;

/**
 * @Description 小批量液花-低位预警-按条码
 */
public class MasMoMpForMasLowWarnByLpnService extends BaseMasMoMpForMasLowWarnService {

    @Override
    protected List<Integer> getCompareMgType() {
        return Collections.singletonList(1);
    }
}
