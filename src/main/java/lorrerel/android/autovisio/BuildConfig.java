package lorrerel.android.autovisio;

public final class BuildConfig
{
	public static final boolean DEBUG = true;
}
