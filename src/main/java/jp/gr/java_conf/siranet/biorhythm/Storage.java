package jp.gr.java_conf.siranet.biorhythm;

/**
 * MyApplication makes the one instance; callers go through getInstance.
 */
public final class Storage {
	public static int ADCOMPANY_ADMOB = 0;
	public static int ADCOMPANY_UNITYADS = 2;

	public int AdCompany;

	Storage() {
		// The default ad provider is ADCOMPANY_ADMOB.
		AdCompany = ADCOMPANY_ADMOB;
	}

	public static Storage getInstance() {
		return MyApplication.getInstance().getStorage();
	}

}
