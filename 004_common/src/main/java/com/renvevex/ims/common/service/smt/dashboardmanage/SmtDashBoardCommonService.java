/*
 * Empty service class extending BaseService, with no members of its own.
 */
package com.renvevex.ims.common.service.smt.dashboardmanage;

import com.renvevex.ims.fa.web.util.BaseService;

public class SmtDashBoardCommonService extends BaseService {

}
