package com.pritenia.emdex2016x1;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
}
