/*
 * Uses the LPN-based SMT difference service unchanged under its own class name.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

public class WmsMoMpForSmtDiffByLpnService extends BaseWmsMoMpForSmtDiffByLpnService {
}
