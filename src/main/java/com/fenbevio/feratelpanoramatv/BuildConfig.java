package com.fenbevio.feratelpanoramatv;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
