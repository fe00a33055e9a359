package com.renvevex.ims.bs.wcs.agv.lingdong.service;

import com.renvevex.ims.bs.wcs.agv.haikang.service.HikRcsCallbackService;

/**
 * 灵动AGV回调服务类
 * @Title LdRcsCallbackService
 */
public class LdRcsCallbackService extends HikRcsCallbackService
{

}
