/*
 * Return-out service whose only change to BaseMasRcvOutService is the compare-type list 2 and 3.
 */
package com.renvevex.ims.common.service.mas.rcvmanage;

import java.util.Arrays;
import java.util.List;

public class MasRcvOutByMtrlService extends  BaseMasRcvOutService{

 	/**
	 * 重写该方法，限定比较的类型为2、3
	 */
	@Override
	protected List<Integer> getCompareMgType(){
		return Arrays.asList(2, 3);
	}
}
