package by.eltafen.android.vktalk;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
