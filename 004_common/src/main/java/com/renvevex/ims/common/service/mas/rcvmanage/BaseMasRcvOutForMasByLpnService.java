/*
 * Adds no members; all behaviour comes from BaseMasMoMpForMasByLpnService.
 */
package com.renvevex.ims.common.service.mas.rcvmanage;

import com.renvevex.ims.common.service.mas.mompmanage.BaseMasMoMpForMasByLpnService;

public class BaseMasRcvOutForMasByLpnService extends BaseMasMoMpForMasByLpnService {

	
}
