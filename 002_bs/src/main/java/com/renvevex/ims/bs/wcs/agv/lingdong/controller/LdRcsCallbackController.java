package com.renvevex.ims.bs.wcs.agv.lingdong.controller;

import com.renvevex.ims.fa.web.util.BaseController;

/**
 * 针对灵动搬运机器人的回调控制器
 * @Title LdRcsCallbackController
 */
public class LdRcsCallbackController extends BaseController
{

}
