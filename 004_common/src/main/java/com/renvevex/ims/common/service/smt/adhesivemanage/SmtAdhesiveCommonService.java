package com.renvevex.ims.common.service.smt.adhesivemanage;

import com.renvevex.ims.fa.web.util.BaseService;

/**
 * SMT 胶水管理通用服务
 */
public class SmtAdhesiveCommonService extends BaseService {
}
