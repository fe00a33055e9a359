package com.renvevex.ims.mes.controller;

import com.renvevex.ims.fa.web.util.BaseController;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 特别物料管控
 *
 */
@RestController
@RequestMapping("mes/mesSpecialMtrlManage")
public class MesSpecialMtrlManageController extends BaseController {
	
}
