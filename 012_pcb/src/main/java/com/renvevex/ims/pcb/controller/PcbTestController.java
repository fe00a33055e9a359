package com.renvevex.ims.pcb.controller;

import com.renvevex.ims.fa.web.util.BaseController;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 此类是PcbTestController的对外接口
 */
@RestController
@RequestMapping("pcb/pcbTest")
public class PcbTestController extends BaseController {

}
