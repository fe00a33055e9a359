package com.renvevex.ims.common.service.smt.basedatamanage;

import com.renvevex.ims.fa.web.util.BaseService;

/**
 * Smt factory data management common service
 *
 */
public class SmtBaseDataCommonService extends BaseService {
}
