package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsLinkCommonInterface;

/**
 * 连接通用类,默认空实现
 *
 */
public class BsLinkCommonEmptyImpl implements BsLinkCommonInterface {}
