package com.brivetro.screencamerafree;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
