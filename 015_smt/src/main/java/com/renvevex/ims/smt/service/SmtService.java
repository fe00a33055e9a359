/*
 * Service class built on BaseService; its post-construction init callback has an empty body.
 */
package com.renvevex.ims.smt.service;

import com.renvevex.ims.fa.web.util.BaseService;

import javax.annotation.PostConstruct;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class SmtService extends BaseService {

    @PostConstruct
    public void init() {

    }

}
