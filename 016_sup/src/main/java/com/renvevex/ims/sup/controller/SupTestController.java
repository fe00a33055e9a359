package com.renvevex.ims.sup.controller;

import com.renvevex.ims.fa.web.util.BaseController;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 供应商管理测试控制器
 *
 */
@RestController
@RequestMapping("sup/supTest")
public class SupTestController extends BaseController {
}
