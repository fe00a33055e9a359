/*
 * Implements PcbServiceIntercept without declaring any methods of its own.
 */
package com.renvevex.ims.common.service;

import com.renvevex.ims.common.util.PcbServiceIntercept;

public class PcbServiceInterceptService implements PcbServiceIntercept {


}
