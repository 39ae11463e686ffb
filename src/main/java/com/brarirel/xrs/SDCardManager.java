package com.brarirel.xrs;

/**
 * sd卡管理
 *
 */
public class SDCardManager {	
}
