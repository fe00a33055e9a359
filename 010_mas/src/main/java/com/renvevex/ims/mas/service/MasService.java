/*
 * Empty service extending BaseService; its post-construct hook performs no work.
 */
package com.renvevex.ims.mas.service;

import com.renvevex.ims.fa.web.util.BaseService;

import javax.annotation.PostConstruct;

public class MasService extends BaseService {
	
	public MasService() {
		super();
	}

	@PostConstruct
	public void init() {
	}

}
