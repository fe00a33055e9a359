package com.renvevex.ims.iot.controller;

import com.renvevex.ims.fa.web.util.BaseController;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * IoT特殊测试使用
 */
@RestController
@RequestMapping("iot/iotTest")
public class IotTestController extends BaseController {

}
