/*
 * Spring REST controller mapped to smt/smtAdhesiveManage; it declares no endpoints and adds
 * nothing to BaseController.
 */
package com.renvevex.ims.smt.controller;

import com.renvevex.ims.fa.web.util.BaseController;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "smt/smtAdhesiveManage")
public class SmtAdhesiveManageController extends BaseController {
}
