package ch.dorvovex.mycloud.desktop.client.ui.screen.main;

public final class MainConstants {

	private MainConstants() {
	}

	public static final String TAB_ACTIVITIES_ID = "activitiesTab";
	public static final String TAB_MEDIAUPLOAD_ID = "mediaUploadTab";
	public static final String TAB_NOTES_ID = "notesTab";
	public static final double QUOTA_BAR_WIDTH = 210.0;
	/**
	 * The quota share, as a fraction from 0 to 1, above which storage counts as almost full.
	 */
	public static final double QUOTA_PERCENTAGE_IS_ALMOST_FULL = 0.8;
	/**
	 * These fields are not final, so they can be changed at runtime.
	 */
	public static double MAIN_TABPANEL_PREFHEIGHT = 351.0;
	public static int MAIN_STAGE_HEIGHT = 495;
	public static final String QUOTA_DOT = "\u25CF"; //full black circle
	public static int STATUS_BAR_STORAGE_ALMOST_FULL_POPUP_HIDDEN_DAYS = 90;

	public static final String KEY_STORAGE_ALMOST_FULL_INFO = "storage_almost_full_info_short";
	public static final String KEY_STORAGE_FULL_INFO = "storage_is_full_info";
}
