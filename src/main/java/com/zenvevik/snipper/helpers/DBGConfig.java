package com.zenvevik.snipper.helpers;

/**
 * Use this class to control debug flags and other similar config stuff 
 */
public class DBGConfig {

	/**
	 * Switch this ON for logcat messages, OFF otherwise (e.g. when releasing)
	 * 
	 */
	public static boolean allowLogs = true;

}
