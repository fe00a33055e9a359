/*
 * Implements SupServiceIntercept without declaring any methods of its own.
 */
package com.renvevex.ims.common.service;

import com.renvevex.ims.common.util.SupServiceIntercept;

public class SupServiceInterceptService implements SupServiceIntercept {


}
