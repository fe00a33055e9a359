package com.renvevex.ims.bs.wcs.agv.lingdong.controller;

import com.renvevex.ims.fa.web.util.BaseController;

/**
 * 灵动RCS模拟器 controller
 * @Title LdRcsMockController
 */
public class LdRcsMockController extends BaseController
{

}
