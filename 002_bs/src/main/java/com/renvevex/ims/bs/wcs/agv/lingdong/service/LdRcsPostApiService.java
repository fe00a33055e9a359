package com.renvevex.ims.bs.wcs.agv.lingdong.service;

/**
 * 针对灵动AGV搬运机器人API服务执行类
 * @Title LdRcsPostApiService
 */
public class LdRcsPostApiService
{

}
