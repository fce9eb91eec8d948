/*
 * Holds the in-memory state for one connected camera: the selected model, the rows of its settings
 * and Wi-Fi settings screens, and the media files listed from it. The MainActivity owner supplies
 * string resources, the Ambarella setting descriptors and the mode value checked after media
 * loading. Once cameraIndexSelected and camera are set, setSettings, or setAmbarellaSettings
 * followed by setAmbarellaSettingValues, fills the row lists, and getSettings returns the list
 * that isWifiSettings selects. Media lists are built with addMediaToMedias or
 * setMediasFromAmbaMediaFiles and can be backed up to and restored from mediasCached.
 * initializeAsCameraNotConnected resets everything tied to a connection.
 */
package com.cyteno.intercomcamera.data;

import android.graphics.Bitmap;

import com.cyteno.intercomcamera.FragmentMedia;
import com.cyteno.intercomcamera.MainActivity;
import com.cyteno.intercomcamera.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * All state lives in public fields that other classes read and write directly; the methods here
 * rebuild, reset or query them.
 */
public class SenaCameraData {
	/**
	 * Supplies string resources, the ambarellaCameraSettings descriptor list and the mode value;
	 * both setting builders and setMediasFromAmbaMediaFiles dereference it, so it must be non-null
	 * before they run.
	 */
	MainActivity owner = null;

    /**
     * Values returned by getCameraType, which sorts the model indexes below into these two groups.
     */
    public final static int CAMERA_TYPE_AIT = 0;
    public final static int CAMERA_TYPE_AMBARELLA = 1;
    
    /**
     * Model indexes stored in cameraIndexSelected; getCameraType maps 0 to 4 and 8 to
     * CAMERA_TYPE_AIT, and 5 to 7 to CAMERA_TYPE_AMBARELLA.
     */
    public final static int CAMERA_INDEX_MOMENTUM_INC_PRO = 0;
    public final static int CAMERA_INDEX_MOMENTUM_PRO = 1;
    public final static int CAMERA_INDEX_10C_PRO = 2;
    public final static int CAMERA_INDEX_X1_PRO = 3;
    public final static int CAMERA_INDEX_PRISM_TUBE_WIFI = 4;
    public final static int CAMERA_INDEX_10C_EVO = 5;
    public final static int CAMERA_INDEX_R1_PRO = 6;
    public final static int CAMERA_INDEX_KCA_HX7C = 7;
    public final static int CAMERA_INDEX_PRORIDE2_CAM = 8;

    
	public final static int AMBARELLA_STOP_RESET_VF_FACTORY_RESET = 0;
	public final static int AMBARELLA_STOP_RESET_VF_SETTING = 1;
	
	/**
	 * Means nothing is selected, for both settingIndexSelected and cameraIndexSelected.
	 */
	public final static int INDEX_NOT_AVAILABLE = -1;
	
	/**
	 * Chooses which list getSettings returns: false gives settings, true gives wifiSettings.
	 */
	public boolean isWifiSettings = false;
	/**
	 * Reset to INDEX_NOT_AVAILABLE by the constructor and by initializeAsCameraNotConnected; no
	 * other method here writes it.
	 */
	public int settingIndexSelected = INDEX_NOT_AVAILABLE;
	
	/**
	 * The version checks and the firmware version rows read camera.version, so this must be set
	 * before they run for any listed model.
	 */
	public SenaCameraCamera camera = null;
	/**
	 * Rows of the main settings screen, including a title row and rows with an empty name between
	 * groups; a row's position here is what getSettingIndexWithID returns and what Ambarella
	 * descriptors store as their setting index.
	 */
	public ArrayList<SenaCameraSetting> settings = new ArrayList<SenaCameraSetting>();
	/**
	 * Rows shown when isWifiSettings is true: an SSID row and an encryption key row, each between
	 * rows with an empty name.
	 */
	public ArrayList<SenaCameraSetting> wifiSettings = new ArrayList<SenaCameraSetting>();
	
	/**
	 * Media currently listed; addMediaToMedias keeps it newest first, and
	 * setMediasFromAmbaMediaFiles sorts it by ambarellaFileName in descending order.
	 */
	public ArrayList<SenaCameraMedia> medias = new ArrayList<SenaCameraMedia>();
	/**
	 * Backup of medias built from cloneThis results; initializeAsCameraNotConnected clears medias
	 * without a backup, so this list outlives a disconnect and setMediasFromAmbaMediaFiles can
	 * still match entries by name.
	 */
	public ArrayList<SenaCameraMedia> mediasCached = new ArrayList<SenaCameraMedia>();
	/**
	 * Names gathered for an Ambarella camera; setMediasFromAmbaMediaFiles turns ambaMediaFiles
	 * into media entries, and initializeMedias and initializeAsCameraNotConnected empty both
	 * lists.
	 */
	public ArrayList<String> ambaMediaFolders = new ArrayList<String>();
	public ArrayList<String> ambaMediaFiles = new ArrayList<String>();
	
	/**
	 * Set back to false by initializeMedias; no other method here writes it.
	 */
	public boolean stopDrawingAmbaBitmap = false;
	
	public SenaCameraMedia mediaForBitmap = null;

	/**
	 * initializeAsCameraNotConnected does not touch either live preview field, so the last preview
	 * remains after a disconnect.
	 */
	public final static String FILE_NAME_BITMAP_LIVE_PREVIEW = "BitmapLivePreview.jpg";
	public final static String KEY_FILE_NAME_BITMAP_LIVE_PREVIEW = "KeyFileNameBitmapLivePreview";
	public Bitmap bitmapLivePreview = null;
	public String fileNameBitmapLivePreview = null;
	
	/**
	 * -1 when unset; the constructor and initializeAsCameraNotConnected restore that value.
	 */
	public int currentIndexVideoModeView = -1;
	
	/**
	 * One of the CAMERA_INDEX_* values or INDEX_NOT_AVAILABLE; it drives getCameraType, the model
	 * branches of the is*Supported checks and which rows setSettings builds.
	 */
	public int cameraIndexSelected = INDEX_NOT_AVAILABLE;

    /**
     * Returns CAMERA_TYPE_AIT or CAMERA_TYPE_AMBARELLA for a known model index, and -1 for
     * anything else, including INDEX_NOT_AVAILABLE. A new model constant must be added to one of
     * the two lists, otherwise it gets -1.
     */
    public int getCameraType() {
        if (cameraIndexSelected == CAMERA_INDEX_10C_PRO ||
                cameraIndexSelected == CAMERA_INDEX_MOMENTUM_PRO ||
                cameraIndexSelected == CAMERA_INDEX_MOMENTUM_INC_PRO ||
                cameraIndexSelected == CAMERA_INDEX_PRORIDE2_CAM ||
                cameraIndexSelected == CAMERA_INDEX_X1_PRO ||
                cameraIndexSelected == CAMERA_INDEX_PRISM_TUBE_WIFI) {
            return CAMERA_TYPE_AIT;
        }
        else if (cameraIndexSelected == CAMERA_INDEX_10C_EVO ||
                cameraIndexSelected == CAMERA_INDEX_KCA_HX7C ||
                cameraIndexSelected == CAMERA_INDEX_R1_PRO) {
            return CAMERA_TYPE_AMBARELLA;
        }
        else {
            return -1;
        }
    }

      /**
       * Values chosen by setLanguage; in this class they serve only to pick per-language view
       * widths in the setting builders.
       */
      public final static int LANGUAGE_ENGLISH = 0;
      public final static int LANGUAGE_GERMAN = 1;
      public final static int LANGUAGE_SPANISH = 2;
      public final static int LANGUAGE_FINNISH = 3;
      public final static int LANGUAGE_FRENCH = 4;
      public final static int LANGUAGE_ITALIAN = 5;
      public final static int LANGUAGE_JAPANESE = 6;
      public final static int LANGUAGE_KOREAN = 7;
      public final static int LANGUAGE_DUTCH = 8;
      public final static int LANGUAGE_RUSSIAN = 9;
      public final static int LANGUAGE_CHINESE = 10;
	/**
	 * Refreshed from the device locale by setLanguage, which the constructor calls and each
	 * setting builder calls before it builds.
	 */
	public int language = LANGUAGE_ENGLISH;
	
	/**
	 * Repeats the field initializers so a new instance starts disconnected, then reads the device
	 * language. owner is stored without a check, and the builders need it to be non-null.
	 */
	public SenaCameraData(MainActivity owner) {
		this.owner = owner;
		
		isWifiSettings = false;
		settingIndexSelected = INDEX_NOT_AVAILABLE;
		
		camera = null;
		settings = new ArrayList<SenaCameraSetting>();
		wifiSettings = new ArrayList<SenaCameraSetting>();
		
		medias = new ArrayList<SenaCameraMedia>();
		mediasCached = new ArrayList<SenaCameraMedia>();
		ambaMediaFolders = new ArrayList<String>();
		ambaMediaFiles = new ArrayList<String>();
		
		mediaForBitmap = null;
		
		bitmapLivePreview = null;
		fileNameBitmapLivePreview = null;
		
		currentIndexVideoModeView = -1;
		
		cameraIndexSelected = INDEX_NOT_AVAILABLE;
		
		setLanguage();
	}

	/**
	 * Prepares for a fresh media listing. With backup true, the current medias are saved to
	 * mediasCached before medias is cleared. The Ambarella name lists are then emptied and bitmap
	 * drawing is turned back on.
	 */
	public void initializeMedias(boolean backup) {
		stopDrawingAmbaBitmap = false;
		
		clearMedias(backup);
		ambaMediaFolders.clear();
		ambaMediaFiles.clear();
	}
	
	public void clearMedias(boolean backup) {
		// The backup must come before the clear. In the reverse order the copy would see an empty
		// list, and copyMediasToMediasCached would leave the old cache in place.
		if (backup) copyMediasToMediasCached();
		medias.clear();
	}
	
	/**
	 * Rebuilds medias from mediasCached by adding the cloneThis result of each entry, in order. An
	 * empty or null cache leaves medias unchanged instead of clearing it.
	 */
	public void copyMediasCachedToMedias() {
		if (mediasCached != null && mediasCached.size() > 0) {
			// medias is cleared only after the cache is known to hold entries.
			medias.clear();
			for (int i=0;i<mediasCached.size();i++) {
				medias.add(mediasCached.get(i).cloneThis());
			}
		}
	}
	
	/**
	 * Replaces the cache with the cloneThis result of each current media, in order. When medias is
	 * empty the previous cache is kept, so clearing twice in a row does not wipe the backup.
	 */
	public void copyMediasToMediasCached() {
		if (medias != null && medias.size() > 0) {
			mediasCached.clear();
			for (int i=0;i<medias.size();i++) {
				mediasCached.add(medias.get(i).cloneThis());
			}
		}
	}
	
	/**
	 * Resets connection state: the selections, camera, both setting lists, medias (cleared without
	 * a backup, so mediasCached is kept), the Ambarella name lists and the video mode view.
	 * Language, the live preview fields and stopDrawingAmbaBitmap stay as they are.
	 * setAmbarellaSettings builds only into an empty settings list, so a reconnect depends on this
	 * clear.
	 */
	public void initializeAsCameraNotConnected() {
		isWifiSettings = false;
		settingIndexSelected = INDEX_NOT_AVAILABLE;
		
		camera = null;
		settings.clear();
		wifiSettings.clear();
		
		clearMedias(false);
		ambaMediaFolders.clear();
		ambaMediaFiles.clear();
		
		mediaForBitmap = null;
		
		currentIndexVideoModeView = -1;
		
		cameraIndexSelected = INDEX_NOT_AVAILABLE;
	}
	
	/**
	 * Maps Locale.getDefault().getLanguage(), a lowercase two-letter code, to a LANGUAGE_* value
	 * by exact match. Any code not listed, for example pt, gives LANGUAGE_ENGLISH.
	 */
	public void setLanguage() {
		String languageDevice = Locale.getDefault().getLanguage();
		if (languageDevice.equals("de")) {
			language = LANGUAGE_GERMAN;
		}
		else if (languageDevice.equals("es")) {
			language = LANGUAGE_SPANISH;
		}
		else if (languageDevice.equals("fi")) {
			language = LANGUAGE_FINNISH;
		}
		else if (languageDevice.equals("fr")) {
			language = LANGUAGE_FRENCH;
		}
		else if (languageDevice.equals("it")) {
			language = LANGUAGE_ITALIAN;
		}
		else if (languageDevice.equals("ja")) {
			language = LANGUAGE_JAPANESE;
		}
		else if (languageDevice.equals("ko")) {
			language = LANGUAGE_KOREAN;
		}
		else if (languageDevice.equals("nl")) {
			language = LANGUAGE_DUTCH;
		}
		else if (languageDevice.equals("ru")) {
			language = LANGUAGE_RUSSIAN;
		}
		else if (languageDevice.equals("zh")) {
			language = LANGUAGE_CHINESE;
		}
		else {
			language = LANGUAGE_ENGLISH;
		}
	}
	
	/**
	 * Always returns false, so setSettings skips the white balance rows. The contrast, saturation
	 * and sharpness checks below behave the same way and their blocks are skipped too.
	 */
	public boolean isWhiteBalanceSupported() {
		return false;
	}
	
	public boolean isContrastLevelSupported() {
		return false;
	}
	
	public boolean isSaturationLevelSupported() {
		return false;
	}
	
	public boolean isSharpnessLevelSupported() {
		return false;
	}
	
	/**
	 * Each listed model needs a positive camera.version.compare result against its minimum, except
	 * PRORIDE2_CAM, which also accepts zero. Example: a 10C PRO whose compare against 1.4 returns
	 * 0 gets false, while a PRORIDE2_CAM whose compare against 0.1 returns 0 gets true. Models not
	 * listed, such as X1 PRO and the Ambarella indexes, get false. camera must be non-null for a
	 * listed model.
	 */
	public boolean isVideoQualitySupported() {
		if (cameraIndexSelected == CAMERA_INDEX_10C_PRO) {
			SenaCameraCameraVersion versionCheck = new SenaCameraCameraVersion("1.4");
			if (camera.version.compare(versionCheck, false) > 0) return true;
		}
		else if (cameraIndexSelected == CAMERA_INDEX_MOMENTUM_PRO) {
			SenaCameraCameraVersion versionCheck = new SenaCameraCameraVersion("1.3");
			if (camera.version.compare(versionCheck, false) > 0) return true;
		}
		else if (cameraIndexSelected == CAMERA_INDEX_MOMENTUM_INC_PRO) {
			SenaCameraCameraVersion versionCheck = new SenaCameraCameraVersion("1.3");
			if (camera.version.compare(versionCheck, false) > 0) return true;
		}
		else if (cameraIndexSelected == CAMERA_INDEX_PRISM_TUBE_WIFI) {
			SenaCameraCameraVersion versionCheck = new SenaCameraCameraVersion("1.1");
			if (camera.version.compare(versionCheck, false) > 0) return true;
		}
        else if (cameraIndexSelected == CAMERA_INDEX_PRORIDE2_CAM) {
            SenaCameraCameraVersion versionCheck = new SenaCameraCameraVersion("0.1");
            if (camera.version.compare(versionCheck, false) >= 0) return true;
        }
		return false;
	}
	
	/**
	 * Returns true only for the 10C PRO, with no version check.
	 */
	public boolean isVideoMicrophoneGainSupported() {
		if (cameraIndexSelected == CAMERA_INDEX_10C_PRO) {
			return true;
		}
		return false;
	}
	
	/**
	 * Follows the pattern of isVideoQualitySupported, except that every branch, PRORIDE2_CAM
	 * included, needs a strictly positive compare result. The two Momentum models pass true as
	 * compare's second argument, and the others pass false.
	 */
	public boolean isDateFormatSupported() {
		if (cameraIndexSelected == CAMERA_INDEX_10C_PRO) {
			SenaCameraCameraVersion versionCheck = new SenaCameraCameraVersion("1.4");
			if (camera.version.compare(versionCheck, false) > 0) return true;
		}
		else if (cameraIndexSelected == CAMERA_INDEX_MOMENTUM_PRO) {
			SenaCameraCameraVersion versionCheck = new SenaCameraCameraVersion("1.4");
			if (camera.version.compare(versionCheck, true) > 0) return true;
		}
		else if (cameraIndexSelected == CAMERA_INDEX_MOMENTUM_INC_PRO) {
			SenaCameraCameraVersion versionCheck = new SenaCameraCameraVersion("1.4");
			if (camera.version.compare(versionCheck, true) > 0) return true;
		}
		else if (cameraIndexSelected == CAMERA_INDEX_PRISM_TUBE_WIFI) {
			SenaCameraCameraVersion versionCheck = new SenaCameraCameraVersion("1.1");
			if (camera.version.compare(versionCheck, false) > 0) return true;
		}
        else if (cameraIndexSelected == CAMERA_INDEX_PRORIDE2_CAM) {
            SenaCameraCameraVersion versionCheck = new SenaCameraCameraVersion("0.1");
            if (camera.version.compare(versionCheck, false) > 0) return true;
        }
		return false;
	}
	
	/**
	 * Returns the live list itself, so changes a caller makes land directly in this object.
	 */
	public ArrayList<SenaCameraSetting> getSettings() {
		if (isWifiSettings == false) return settings;
		else return wifiSettings;
	}

	/**
	 * Copies the values held by owner.ambarellaCameraSettings into the rows built by
	 * setAmbarellaSettings, finding each row by the descriptor's stored setting index. Current and
	 * original values are set to the same thing, so every row starts out unchanged. The int value
	 * is looked up from the row's reference values through getReferenceValueIntWithStringValue.
	 */
	public void setAmbarellaSettingValues() {
		int indexAmbarellaSetting = -1;
		
		for (int i=0;i<owner.ambarellaCameraSettings.size();i++) {
			SenaAmbarellaCameraSetting senaAmbarellaCameraSetting = owner.ambarellaCameraSettings.get(i);
			
			indexAmbarellaSetting = senaAmbarellaCameraSetting.getSettingIndex();
			// Skips any descriptor whose index is negative or past the end, for example one whose
			// index was never assigned or whose list was cleared after the indexes were recorded.
			if (indexAmbarellaSetting > -1 && indexAmbarellaSetting < settings.size()) {
				SenaCameraSetting senaCameraSetting = settings.get(indexAmbarellaSetting);
				senaCameraSetting.stringCurrentValue = senaAmbarellaCameraSetting.value;
				senaCameraSetting.stringOrigValue = senaCameraSetting.stringCurrentValue;
				
				senaCameraSetting.intCurrentValue = senaCameraSetting.getReferenceValueIntWithStringValue(senaAmbarellaCameraSetting.value);
				senaCameraSetting.intOrigValue = senaCameraSetting.intCurrentValue;
			}
		}
		
	}
	
	/**
	 * Builds the Ambarella settings screen once: a title row, one row per descriptor in
	 * owner.ambarellaCameraSettings, then the Wi-Fi, format and firmware rows with empty-name rows
	 * between them, and finally the Wi-Fi list. Nothing happens if settings already holds rows, so
	 * later calls do nothing until initializeAsCameraNotConnected clears it. The guard checks only
	 * settings, so wifiSettings must also be empty at that point or its rows are appended a second
	 * time.
	 */
	public void setAmbarellaSettings() {
		
		if (settings.size() < 1) {
		
			setLanguage();
			
			settings.add(new SenaCameraSetting());
			// The title row takes position 0, so the first descriptor gets index 1.
			settings.get(0).name = owner.getResources().getString(R.string.title_camera_settings); 
		
			int index = -1;
			
			for (int i=0;i<owner.ambarellaCameraSettings.size();i++) {
				// index is read before the add, so it equals the row's final position. It is
				// passed to setSettingIndex so that setAmbarellaSettingValues can find the row
				// later; with three descriptors the indexes are 1, 2 and 3.
				index = settings.size();
				
				SenaAmbarellaCameraSetting senaAmbarellaCameraSetting = owner.ambarellaCameraSettings.get(i);
				senaAmbarellaCameraSetting.setSettingIndex(index);
				
				SenaCameraSetting setting = new SenaCameraSetting();
				setting.id = senaAmbarellaCameraSetting.getSettingId(owner);
				setting.name = senaAmbarellaCameraSetting.getName();
				// Every descriptor row uses value type 1, like the option rows in setSettings.
				setting.valueType = 1;
				
				// Switch descriptors get view type 1 with fixed off and on values; all other
				// descriptors get view type 3 with one value per option.
				if (senaAmbarellaCameraSetting.isOnOffSwitch(owner) == true) 
					setting.viewType = 1;
				else 
					setting.viewType = 3;
				
				// view width per setting id, adjusted by device language
				switch (setting.id) {
				// A language not listed in a case leaves viewWidthMain at the value a new
				// SenaCameraSetting starts with, and ids outside these cases are never adjusted.
				case 12:
				case 15:
					if (language == LANGUAGE_FRENCH) setting.viewWidthMain = 70;
					else if (language == LANGUAGE_ITALIAN) setting.viewWidthMain = 70;
					else if (language == LANGUAGE_JAPANESE) setting.viewWidthMain = 70;
					else if (language == LANGUAGE_RUSSIAN) setting.viewWidthMain = 70;
					break;
				case 13:
					if (language == LANGUAGE_ENGLISH) setting.viewWidthMain = 65;
					else if (language == LANGUAGE_GERMAN) setting.viewWidthMain = 65;
					else if (language == LANGUAGE_SPANISH) setting.viewWidthMain = 70;
					else if (language == LANGUAGE_FINNISH) setting.viewWidthMain = 68;
					else if (language == LANGUAGE_FRENCH) setting.viewWidthMain = 70;
					else if (language == LANGUAGE_ITALIAN) setting.viewWidthMain = 70;
					else if (language == LANGUAGE_JAPANESE) setting.viewWidthMain = 70;
					else if (language == LANGUAGE_DUTCH) setting.viewWidthMain = 65;
					else if (language == LANGUAGE_RUSSIAN) setting.viewWidthMain = 70;
					break;
				case 5:
					if (language == LANGUAGE_SPANISH) setting.viewWidthMain = 60;
					else if (language == LANGUAGE_FINNISH) setting.viewWidthMain = 60;
					else if (language == LANGUAGE_RUSSIAN) setting.viewWidthMain = 60;
					break;
				case 4:
					if (language == LANGUAGE_ENGLISH) setting.viewWidthMain = 35;
					else if (language == LANGUAGE_GERMAN) setting.viewWidthMain = 32;
					else if (language == LANGUAGE_SPANISH) setting.viewWidthMain = 30;
					else if (language == LANGUAGE_FINNISH) setting.viewWidthMain = 40;
					else if (language == LANGUAGE_FRENCH) setting.viewWidthMain = 30;
					else if (language == LANGUAGE_ITALIAN) setting.viewWidthMain = 40;
					else if (language == LANGUAGE_DUTCH) setting.viewWidthMain = 40;
					break;
				default:
					break;
				}
				
				// Off is 0 and on is 1, and both stringValue and name take the localized off or on
				// text.
				if (senaAmbarellaCameraSetting.isOnOffSwitch(owner) == true) {
					SenaCameraSettingReferenceValue referenceValue = new SenaCameraSettingReferenceValue();
					referenceValue.intValue = 0; 
					referenceValue.stringValue = owner.getResources().getString(R.string.ambarella_setting_option_off);
					referenceValue.name = owner.getResources().getString(R.string.ambarella_setting_option_off);
					setting.referenceValues.add(referenceValue);
					
					referenceValue = new SenaCameraSettingReferenceValue();
					referenceValue.intValue = 1;
					referenceValue.stringValue = owner.getResources().getString(R.string.ambarella_setting_option_on);
					referenceValue.name = owner.getResources().getString(R.string.ambarella_setting_option_on);
					setting.referenceValues.add(referenceValue);
				}
				else {
					// Option j becomes intValue j, with the raw option as stringValue and the j-th
					// display name as name, so getOptionsName must be at least as long as
					// getOptions.
					for (int j=0;j<senaAmbarellaCameraSetting.getOptions().size();j++) {
						SenaCameraSettingReferenceValue referenceValue = new SenaCameraSettingReferenceValue();
						referenceValue.intValue = j; 
						referenceValue.stringValue = senaAmbarellaCameraSetting.getOptions().get(j);
						referenceValue.name = senaAmbarellaCameraSetting.getOptionsName().get(j);
						setting.referenceValues.add(referenceValue);
					}
				}
				
				settings.add(setting);
			}
			
			// Rows that set nothing but an empty name separate the groups; the same pattern
			// repeats below.
			settings.add(new SenaCameraSetting());
			settings.get(settings.size() - 1).name = ""; 

			//* ------------------------------ Wi-Fi settings ----------------------------- */
			index = settings.size();
			// Unlike the option rows, this row and the two that follow set type to 2 and carry no
			// reference values.
			settings.add(new SenaCameraSetting());
			settings.get(index).id = 9;
			settings.get(index).type = 2;
			settings.get(index).name = owner.getResources().getString(R.string.wifi_settings); 
			settings.get(index).viewType = 150;
			
			settings.add(new SenaCameraSetting());
			settings.get(settings.size() - 1).name = ""; 
			
			//* ------------------------------ Format SD card ----------------------------- */
			index = settings.size();
			settings.add(new SenaCameraSetting());
			settings.get(index).id = 10;
			settings.get(index).type = 2;
			settings.get(index).name = owner.getResources().getString(R.string.format_sd_card); 
			settings.get(index).viewType = 151;
			
			settings.get(index).viewWidthMain = 90;
			
			settings.add(new SenaCameraSetting());
			settings.get(settings.size() - 1).name = ""; 
			
			//* ------------------------------ Camera firmware version ----------------------------- */
			index = settings.size();
			settings.add(new SenaCameraSetting());
			settings.get(index).id = 11;
			settings.get(index).type = 2;
			settings.get(index).name = owner.getResources().getString(R.string.camera_firmware_version); 
			settings.get(index).viewType = 151;
			
			// Reads camera.version, so camera must be set before this builder runs.
			settings.get(index).stringDefaultValue = camera.version.getVersionString(false);
			
			settings.get(index).viewWidthMain = 70;
			
			settings.add(new SenaCameraSetting());
			settings.get(settings.size() - 1).name = ""; 

			//* ------------------------------ Wi-Fi settings ----------------------------- */
			//** wifi title */
			wifiSettings.add(new SenaCameraSetting());
			wifiSettings.get(wifiSettings.size() - 1).name = ""; 
			//** SSID */
			index = wifiSettings.size();
			wifiSettings.add(new SenaCameraSetting());
			wifiSettings.get(index).id = 1;
			wifiSettings.get(index).name = owner.getResources().getString(R.string.ssid);
			wifiSettings.get(index).description = owner.getResources().getString(R.string.ssid_description);
			wifiSettings.get(index).viewType = 6;
			
			// Every language other than Spanish, French and Italian gets 38.
			if (language == LANGUAGE_SPANISH) wifiSettings.get(index).viewWidthMain = 55; 
			else if (language == LANGUAGE_FRENCH) wifiSettings.get(index).viewWidthMain = 40;
			else if (language == LANGUAGE_ITALIAN) wifiSettings.get(index).viewWidthMain = 55;
			else wifiSettings.get(index).viewWidthMain = 38;
			
			wifiSettings.get(index).stringDefaultValue = "SENA X1 PRO";
			wifiSettings.get(index).valueMin = 4;
			wifiSettings.get(index).valueMax = 20;
			// Accepts 4 to 20 characters. The first and last must each be a letter, digit or
			// hyphen, and the 2 to 18 characters between them may also be spaces, which matches
			// valueMin and valueMax. Example: "AB-1" passes, while " AB1" fails because of the
			// leading space.
			wifiSettings.get(index).regularExpression = "^[A-Za-z0-9\\-][A-Za-z0-9 \\-]{2,18}[A-Za-z0-9\\-]$";
			wifiSettings.get(index).regularExpressionMessage = owner.getResources().getString(R.string.ssid_description);
			wifiSettings.get(index).regularExpressionType = 1;
			
			//** wifi title */
			wifiSettings.add(new SenaCameraSetting());
			wifiSettings.get(wifiSettings.size() - 1).name = ""; 
			//** encryption key */
			index = wifiSettings.size();
			wifiSettings.add(new SenaCameraSetting());
			wifiSettings.get(index).id = 2;
			wifiSettings.get(index).name = owner.getResources().getString(R.string.encryption_key);
			wifiSettings.get(index).description = owner.getResources().getString(R.string.encryption_key_description);
			wifiSettings.get(index).viewType = 6;
			wifiSettings.get(index).viewWidthMain = 38; 
			wifiSettings.get(index).stringDefaultValue = "sena0000";
			wifiSettings.get(index).valueMin = 8;
			wifiSettings.get(index).valueMax = 19;
			// Letters and digits only, 8 to 19 of them, which matches valueMin and valueMax; the
			// default sena0000 fits.
			wifiSettings.get(index).regularExpression = "[A-Za-z0-9]{8,19}";
			wifiSettings.get(index).regularExpressionMessage = owner.getResources().getString(R.string.encryption_key_description);
			wifiSettings.get(index).regularExpressionType = 1;
			//** wifi title */
			wifiSettings.add(new SenaCameraSetting());
			wifiSettings.get(wifiSettings.size() - 1).name = ""; 
			
		}
	}
	
	/**
	 * Builds the settings rows for the selected model, choosing rows and options from
	 * cameraIndexSelected and the is*Supported checks, then builds the Wi-Fi list. Unlike
	 * setAmbarellaSettings it does not check for existing rows and appends to both lists, so it
	 * must run only after they have been cleared. It returns at once when no model is selected. It
	 * needs camera set for the firmware row and for any version check that runs.
	 */
	public void setSettings() {
		if (cameraIndexSelected == INDEX_NOT_AVAILABLE) return;
		
		setLanguage();
		
		int index = -1;

		index = settings.size();
		settings.add(new SenaCameraSetting());
		// When settings starts empty, this title row takes position 0.
		settings.get(index).name = owner.getResources().getString(R.string.title_camera_settings); 
		
		//* ------------------------------ Video Mode ----------------------------- */
		index = settings.size();
		settings.add(new SenaCameraSetting());
		settings.get(index).id = 4;
		settings.get(index).name = owner.getResources().getString(R.string.video_mode); 
		settings.get(index).valueType = 1;
		settings.get(index).viewType = 3;
		
		if (language == LANGUAGE_ENGLISH) settings.get(index).viewWidthMain = 35;
		else if (language == LANGUAGE_GERMAN) settings.get(index).viewWidthMain = 32;
		else if (language == LANGUAGE_SPANISH) settings.get(index).viewWidthMain = 30;
		else if (language == LANGUAGE_FINNISH) settings.get(index).viewWidthMain = 40;
		else if (language == LANGUAGE_FRENCH) settings.get(index).viewWidthMain = 30;
		else if (language == LANGUAGE_ITALIAN) settings.get(index).viewWidthMain = 40;
		else if (language == LANGUAGE_DUTCH) settings.get(index).viewWidthMain = 40;
		
		// Video mode values depend on the model. The 10C PRO gets VIDEO 0, TIMELAPSE 1 and
		// LOOP_RECORDING 2; every other model gets only VIDEO 0 and LOOP_RECORDING 1. The same
		// intValue therefore means different modes on different models.
		SenaCameraSettingReferenceValue referenceValue = new SenaCameraSettingReferenceValue();
		referenceValue.intValue = 0; 
		referenceValue.stringValue = "VIDEO";
		referenceValue.name = owner.getResources().getString(R.string.normal_recording_mode);
		settings.get(index).referenceValues.add(referenceValue);
		
		if (cameraIndexSelected == SenaCameraData.CAMERA_INDEX_10C_PRO) {
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 1; 
			referenceValue.stringValue = "TIMELAPSE";
			referenceValue.name = owner.getResources().getString(R.string.timelapse_mode);
			settings.get(index).referenceValues.add(referenceValue);
			
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 2; 
			referenceValue.stringValue = "LOOP_RECORDING";
			referenceValue.name = owner.getResources().getString(R.string.loop_recording_mode);
			settings.get(index).referenceValues.add(referenceValue);
		}
		else {
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 1; 
			referenceValue.stringValue = "LOOP_RECORDING";
			referenceValue.name = owner.getResources().getString(R.string.loop_recording_mode);
			settings.get(index).referenceValues.add(referenceValue);
		}
		
		//* ------------------------------ Video resolution ----------------------------- */
		index = settings.size();
		settings.add(new SenaCameraSetting());
		settings.get(index).id = 5;
		settings.get(index).name = owner.getResources().getString(R.string.video_resolution); 
		settings.get(index).valueType = 1;
		settings.get(index).viewType = 3;
		
		if (language == LANGUAGE_SPANISH) settings.get(index).viewWidthMain = 60;
		else if (language == LANGUAGE_FINNISH) settings.get(index).viewWidthMain = 60;
		else if (language == LANGUAGE_RUSSIAN) settings.get(index).viewWidthMain = 60;
		
		settings.get(index).intDefaultValue = 0;
		settings.get(index).stringDefaultValue = "1080P60";
            
		referenceValue = new SenaCameraSettingReferenceValue();
		referenceValue.intValue = 0; 
        referenceValue.stringValue = "1080P30";
		referenceValue.name = "1080p@30fps";
		settings.get(index).referenceValues.add(referenceValue);
		
		referenceValue = new SenaCameraSettingReferenceValue();
		referenceValue.intValue = 1; 
        referenceValue.stringValue = "1080P60";
		referenceValue.name = "1080p@60fps";
		settings.get(index).referenceValues.add(referenceValue);
		
		referenceValue = new SenaCameraSettingReferenceValue();
		referenceValue.intValue = 2; 
        referenceValue.stringValue = "1440P30";
		referenceValue.name = "1440p@30fps";
		settings.get(index).referenceValues.add(referenceValue);
		
		//* ------------------------------ Video quality ----------------------------- */
		if (isVideoQualitySupported() == true) {
			index = settings.size();
			settings.add(new SenaCameraSetting());
			settings.get(index).id = 16;
			settings.get(index).name = owner.getResources().getString(R.string.video_quality); 
			settings.get(index).valueType = 1;
			settings.get(index).viewType = 3;

			settings.get(index).intDefaultValue = 0;
			settings.get(index).stringDefaultValue = "FINE";

			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 0; 
			referenceValue.stringValue = "FINE";
			referenceValue.name = owner.getResources().getString(R.string.video_quality_fine);
			settings.get(index).referenceValues.add(referenceValue);

			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 1; 
			referenceValue.stringValue = "NORMAL";
			referenceValue.name = owner.getResources().getString(R.string.video_quality_normal);
			settings.get(index).referenceValues.add(referenceValue);
		}
		
		//* ------------------------------ Time lapse interval ----------------------------- */
		if (cameraIndexSelected == SenaCameraData.CAMERA_INDEX_10C_PRO) {
			index = settings.size();
			settings.add(new SenaCameraSetting());
			settings.get(index).id = 12;
			settings.get(index).name = owner.getResources().getString(R.string.timelapse_interval); 
			settings.get(index).valueType = 1;
			settings.get(index).viewType = 3;
			
			if (language == LANGUAGE_FRENCH) settings.get(index).viewWidthMain = 70;
			else if (language == LANGUAGE_ITALIAN) settings.get(index).viewWidthMain = 70;
			else if (language == LANGUAGE_JAPANESE) settings.get(index).viewWidthMain = 70;
			else if (language == LANGUAGE_RUSSIAN) settings.get(index).viewWidthMain = 70;
			
			settings.get(index).intDefaultValue = 0;
			settings.get(index).stringDefaultValue = "1SEC";
            
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 0; 
	        referenceValue.stringValue = "1SEC";
			referenceValue.name = owner.getResources().getString(R.string.timelapse_interval_1sec);
			settings.get(index).referenceValues.add(referenceValue);
			
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 1; 
	        referenceValue.stringValue = "10SEC";
			referenceValue.name = owner.getResources().getString(R.string.timelapse_interval_10sec);
			settings.get(index).referenceValues.add(referenceValue);
		}
		
		//* ------------------------------ White Balance ----------------------------- */
		if (isWhiteBalanceSupported() == true) {
			index = settings.size();
			settings.add(new SenaCameraSetting());
			settings.get(index).id = 18;
			settings.get(index).name = owner.getResources().getString(R.string.white_balance); 
			settings.get(index).valueType = 1;
			settings.get(index).viewType = 3;
		
			settings.get(index).intDefaultValue = 0;
			settings.get(index).stringDefaultValue = "AUTO";
		
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 0; 
			referenceValue.stringValue = "AUTO";
			referenceValue.name = owner.getResources().getString(R.string.white_balance_auto);
			settings.get(index).referenceValues.add(referenceValue);
		
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 1; 
			referenceValue.stringValue = "SUNNY";
			referenceValue.name = owner.getResources().getString(R.string.white_balance_sunny);
			settings.get(index).referenceValues.add(referenceValue);
		
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 2; 
			referenceValue.stringValue = "CLOUDY";
			referenceValue.name = owner.getResources().getString(R.string.white_balance_cloudy);
			settings.get(index).referenceValues.add(referenceValue);
		}
		
		//* ------------------------------ Contrast Level ----------------------------- */
		if (isContrastLevelSupported() == true) {
			index = settings.size();
			settings.add(new SenaCameraSetting());
			settings.get(index).id = 19;
			settings.get(index).name = owner.getResources().getString(R.string.contrast_level);
			settings.get(index).valueType = 1;
			settings.get(index).viewType = 3;
		
			// The default int 2 is the position of the "0" entry in the five-step list from -2 to
			// +2; saturation below uses the same layout.
			settings.get(index).intDefaultValue = 2;
			settings.get(index).stringDefaultValue = "0";
		
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 0; 
			referenceValue.stringValue = "-2";
			referenceValue.name = "-2";
			settings.get(index).referenceValues.add(referenceValue);
		
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 1; 
			referenceValue.stringValue = "-1";
			referenceValue.name = "-1";
			settings.get(index).referenceValues.add(referenceValue);
		
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 2; 
			referenceValue.stringValue = "0";
			referenceValue.name = "0";
			settings.get(index).referenceValues.add(referenceValue);
		
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 3; 
			referenceValue.stringValue = "+1";
			referenceValue.name = "+1";
			settings.get(index).referenceValues.add(referenceValue);
		
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 4; 
			referenceValue.stringValue = "+2";
			referenceValue.name = "+2";
			settings.get(index).referenceValues.add(referenceValue);
		}

		//* ------------------------------ Saturation Level ----------------------------- */
		if (isSaturationLevelSupported() == true) {
			index = settings.size();
			settings.add(new SenaCameraSetting());
			settings.get(index).id = 20;
			settings.get(index).name = owner.getResources().getString(R.string.saturation_level);
			settings.get(index).valueType = 1;
			settings.get(index).viewType = 3;
		
			settings.get(index).intDefaultValue = 2;
			settings.get(index).stringDefaultValue = "0";
		
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 0; 
			referenceValue.stringValue = "-2";
			referenceValue.name = "-2";
			settings.get(index).referenceValues.add(referenceValue);
		
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 1; 
			referenceValue.stringValue = "-1";
			referenceValue.name = "-1";
			settings.get(index).referenceValues.add(referenceValue);
		
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 2; 
			referenceValue.stringValue = "0";
			referenceValue.name = "0";
			settings.get(index).referenceValues.add(referenceValue);
		
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 3; 
			referenceValue.stringValue = "+1";
			referenceValue.name = "+1";
			settings.get(index).referenceValues.add(referenceValue);
		
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 4; 
			referenceValue.stringValue = "+2";
			referenceValue.name = "+2";
			settings.get(index).referenceValues.add(referenceValue);
		}

		//* ------------------------------ Sharpness Level ----------------------------- */
		if (isSharpnessLevelSupported() == true) {
			index = settings.size();
			settings.add(new SenaCameraSetting());
			settings.get(index).id = 21;
			settings.get(index).name = owner.getResources().getString(R.string.sharpness_level);
			settings.get(index).valueType = 1;
			settings.get(index).viewType = 3;
		
			settings.get(index).intDefaultValue = 2;
			settings.get(index).stringDefaultValue = "HIGH";
		
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 0; 
			referenceValue.stringValue = "LOW";
			referenceValue.name = owner.getResources().getString(R.string.low);
			settings.get(index).referenceValues.add(referenceValue);
		
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 1; 
			referenceValue.stringValue = "MEDIUM";
			referenceValue.name = owner.getResources().getString(R.string.medium);
			settings.get(index).referenceValues.add(referenceValue);
		
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 2; 
			referenceValue.stringValue = "HIGH";
			referenceValue.name = owner.getResources().getString(R.string.high);
			settings.get(index).referenceValues.add(referenceValue);
		}

		//* ------------------------------ Video microphone gain ----------------------------- */
		if (isVideoMicrophoneGainSupported() == true) {
			index = settings.size();
			settings.add(new SenaCameraSetting());
			settings.get(index).id = 13;
			settings.get(index).name = owner.getResources().getString(R.string.video_microphone_gain); 
			settings.get(index).valueType = 1;
			settings.get(index).viewType = 3;
		
	        
			if (language == LANGUAGE_ENGLISH) settings.get(index).viewWidthMain = 65;
			else if (language == LANGUAGE_GERMAN) settings.get(index).viewWidthMain = 65;
			else if (language == LANGUAGE_SPANISH) settings.get(index).viewWidthMain = 70;
			else if (language == LANGUAGE_FINNISH) settings.get(index).viewWidthMain = 68;
			else if (language == LANGUAGE_FRENCH) settings.get(index).viewWidthMain = 70;
			else if (language == LANGUAGE_ITALIAN) settings.get(index).viewWidthMain = 70;
			else if (language == LANGUAGE_JAPANESE) settings.get(index).viewWidthMain = 70;
			else if (language == LANGUAGE_DUTCH) settings.get(index).viewWidthMain = 65;
			else if (language == LANGUAGE_RUSSIAN) settings.get(index).viewWidthMain = 70;
			
			settings.get(index).intDefaultValue = 1;
			settings.get(index).stringDefaultValue = "MEDIUM";
			
			if (cameraIndexSelected == CAMERA_INDEX_PRISM_TUBE_WIFI) {
				settings.get(index).intDefaultValue = 2;
				settings.get(index).stringDefaultValue = "HIGH";
			}
			
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 0; 
			referenceValue.stringValue = "LOW";
			referenceValue.name = owner.getResources().getString(R.string.low);
			settings.get(index).referenceValues.add(referenceValue);
			
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 1; 
	        referenceValue.stringValue = "MEDIUM";
			referenceValue.name = owner.getResources().getString(R.string.medium);
			settings.get(index).referenceValues.add(referenceValue);
			
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 2; 
	        referenceValue.stringValue = "HIGH";
			referenceValue.name = owner.getResources().getString(R.string.high);
			settings.get(index).referenceValues.add(referenceValue);
		}
		
		//* ------------------------------ Date/Caption ----------------------------- */
		index = settings.size();
		settings.add(new SenaCameraSetting());
		settings.get(index).id = 6;
		settings.get(index).name = owner.getResources().getString(R.string.date_caption); 
		settings.get(index).valueType = 1;
		settings.get(index).viewType = 1;
		
		// These on/off values set no display name, unlike most option lists in this method.
		referenceValue = new SenaCameraSettingReferenceValue();
		referenceValue.intValue = 0; 
		referenceValue.stringValue = "OFF";
		settings.get(index).referenceValues.add(referenceValue);
		
		referenceValue = new SenaCameraSettingReferenceValue();
		referenceValue.intValue = 1; 
		referenceValue.stringValue = "ON";
		settings.get(index).referenceValues.add(referenceValue);
		
		//* ------------------------------ Date format ----------------------------- */
		if (isDateFormatSupported() == true) {
			
			index = settings.size();
			settings.add(new SenaCameraSetting());
			settings.get(index).id = 17;
			settings.get(index).name = owner.getResources().getString(R.string.date_format); 
			settings.get(index).valueType = 1;
			settings.get(index).viewType = 3;
			
			settings.get(index).intDefaultValue = 0;
			settings.get(index).stringDefaultValue = "MDY";
	        
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 0; 
			referenceValue.stringValue = "MDY";
			referenceValue.name = "mm/dd/yyyy";
			settings.get(index).referenceValues.add(referenceValue);
			
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 1; 
			referenceValue.stringValue = "DMY";
			referenceValue.name = "dd/mm/yyyy";
			settings.get(index).referenceValues.add(referenceValue);
			
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 2; 
			referenceValue.stringValue = "YMD";
			referenceValue.name = "yyyy/mm/dd";
			settings.get(index).referenceValues.add(referenceValue);
		}
		
		//* ------------------------------ Speaker sound recording ----------------------------- */
		if (cameraIndexSelected == CAMERA_INDEX_X1_PRO 
				|| cameraIndexSelected == CAMERA_INDEX_MOMENTUM_PRO 
				|| cameraIndexSelected == CAMERA_INDEX_MOMENTUM_INC_PRO 
				|| cameraIndexSelected == CAMERA_INDEX_10C_PRO) {
			index = settings.size();
			settings.add(new SenaCameraSetting());
			settings.get(index).id = 7;
			settings.get(index).name = owner.getResources().getString(R.string.speaker_sound_recording); 
			settings.get(index).valueType = 1;
			settings.get(index).viewType = 1;
			
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 0; 
			referenceValue.stringValue = "OFF";
			settings.get(index).referenceValues.add(referenceValue);
	        
			referenceValue = new SenaCameraSettingReferenceValue();
			referenceValue.intValue = 1; 
			referenceValue.stringValue = "ON";
			settings.get(index).referenceValues.add(referenceValue);
		}
		
		//* ------------------------------ Auto Cam Sleep ----------------------------- */
		index = settings.size();
		settings.add(new SenaCameraSetting());
		settings.get(index).id = 8;
		settings.get(index).name = owner.getResources().getString(R.string.auto_cam_sleep); 
		settings.get(index).valueType = 1;
		settings.get(index).viewType = 1;
		
		referenceValue = new SenaCameraSettingReferenceValue();
		referenceValue.intValue = 0; 
		referenceValue.stringValue = "OFF";
		settings.get(index).referenceValues.add(referenceValue);
        
		referenceValue = new SenaCameraSettingReferenceValue();
		referenceValue.intValue = 1; 
		referenceValue.stringValue = "ON";
		settings.get(index).referenceValues.add(referenceValue);
		
		//* ------------------------------ Wi-Fi settings ----------------------------- */
		settings.add(new SenaCameraSetting());
		settings.get(settings.size() - 1).name = ""; 

		index = settings.size();
		settings.add(new SenaCameraSetting());
		settings.get(index).id = 9;
		settings.get(index).type = 2;
		settings.get(index).name = owner.getResources().getString(R.string.wifi_settings); 
		settings.get(index).viewType = 150;
		
		settings.add(new SenaCameraSetting());
		settings.get(settings.size() - 1).name = ""; 
		
		//* ------------------------------ Format SD card ----------------------------- */
		index = settings.size();
		settings.add(new SenaCameraSetting());
		settings.get(index).id = 10;
		settings.get(index).type = 2;
		settings.get(index).name = owner.getResources().getString(R.string.format_sd_card); 
		settings.get(index).viewType = 151;
		
		settings.get(index).viewWidthMain = 90;
		
		settings.add(new SenaCameraSetting());
		settings.get(settings.size() - 1).name = ""; 
		
		//* ------------------------------ Camera firmware version ----------------------------- */
		index = settings.size();
		settings.add(new SenaCameraSetting());
		settings.get(index).id = 11;
		settings.get(index).type = 2;
		settings.get(index).name = owner.getResources().getString(R.string.camera_firmware_version); 
		settings.get(index).viewType = 151;
		
		// camera must be non-null here, and by this point all earlier rows have already been
		// appended.
		settings.get(index).stringDefaultValue = camera.version.getVersionString(false);
		
		// These widths differ from setAmbarellaSettings, which uses 70 for every language on this
		// row.
		if (language == LANGUAGE_FRENCH) settings.get(index).viewWidthMain = 80;
		else if (language == LANGUAGE_JAPANESE) settings.get(index).viewWidthMain = 80;
		else settings.get(index).viewWidthMain = 75;
		
		settings.add(new SenaCameraSetting());
		settings.get(settings.size() - 1).name = ""; 

		//* ------------------------------ Wi-Fi settings ----------------------------- */
		//** wifi title */
		wifiSettings.add(new SenaCameraSetting());
		wifiSettings.get(wifiSettings.size() - 1).name = ""; 
		//** SSID */
		index = wifiSettings.size();
		wifiSettings.add(new SenaCameraSetting());
		wifiSettings.get(index).id = 1;
		wifiSettings.get(index).name = owner.getResources().getString(R.string.ssid);
		wifiSettings.get(index).description = owner.getResources().getString(R.string.ssid_description);
		wifiSettings.get(index).viewType = 6;
		
		if (language == LANGUAGE_SPANISH) wifiSettings.get(index).viewWidthMain = 55; 
		else if (language == LANGUAGE_FRENCH) wifiSettings.get(index).viewWidthMain = 40;
		else if (language == LANGUAGE_ITALIAN) wifiSettings.get(index).viewWidthMain = 55;
		else wifiSettings.get(index).viewWidthMain = 38;
		
		wifiSettings.get(index).stringDefaultValue = "SENA X1 PRO";
		
		wifiSettings.get(index).valueMin = 4;
		wifiSettings.get(index).valueMax = 20;
		wifiSettings.get(index).regularExpression = "^[A-Za-z0-9\\-][A-Za-z0-9 \\-]{2,18}[A-Za-z0-9\\-]$";
		wifiSettings.get(index).regularExpressionMessage = owner.getResources().getString(R.string.ssid_description);
		wifiSettings.get(index).regularExpressionType = 1;
		
		//** wifi title */
		wifiSettings.add(new SenaCameraSetting());
		wifiSettings.get(wifiSettings.size() - 1).name = ""; 
		//** encryption key */
		index = wifiSettings.size();
		wifiSettings.add(new SenaCameraSetting());
		wifiSettings.get(index).id = 2;
		wifiSettings.get(index).name = owner.getResources().getString(R.string.encryption_key);
		wifiSettings.get(index).description = owner.getResources().getString(R.string.encryption_key_description);
		wifiSettings.get(index).viewType = 6;
		wifiSettings.get(index).viewWidthMain = 38; 
		wifiSettings.get(index).stringDefaultValue = "sena0000";
		wifiSettings.get(index).valueMin = 8;
		wifiSettings.get(index).valueMax = 19;
		wifiSettings.get(index).regularExpression = "[A-Za-z0-9]{8,19}";
		wifiSettings.get(index).regularExpressionMessage = owner.getResources().getString(R.string.encryption_key_description);
		wifiSettings.get(index).regularExpressionType = 1;
		//** wifi title */
		wifiSettings.add(new SenaCameraSetting());
		wifiSettings.get(wifiSettings.size() - 1).name = ""; 
	}
	
	/**
	 * Searches settings first, then wifiSettings, and returns the position of the first row with
	 * that id, or -1. A match found in wifiSettings is a position in that list, not in settings,
	 * so the caller must know which list the id belongs to.
	 */
	public int getSettingIndexWithID(int settingID) {
		int settingIndex = -1;
		
		for (int i=0;i<settings.size();i++) {
			if (settings.get(i).id == settingID) {
				settingIndex =  i;
				break;
			}
		}
		
		// wifiSettings is searched only when settings had no match, so an id present in both lists
		// resolves to settings.
		if (settingIndex == -1) {
			for (int i=0;i<wifiSettings.size();i++) {
				if (wifiSettings.get(i).id == settingID) {
					settingIndex =  i;
					break;
				}
			}
		}
		
		return settingIndex;
	}
	
	/**
	 * Maps a video mode index to a position on a scale centred on 5. Mode 0 sits at 5, odd modes
	 * step to the right and even modes step to the left. Trace: mode 1 gives 0/2+1 = 1, plus 5 =
	 * 6; mode 2 gives 1/2+1 = 1, and 5-1 = 4; mode 3 gives 7; mode 4 gives 3.
	 * getVideoModeIndexFromViewIndex reverses this.
	 */
	public static int getViewIndexFromVideoModeIndex(int videoModeIndex) {
		if (videoModeIndex == 0) return 5;
		else {
			int viewIndex = videoModeIndex - 1;
			// Integer division puts modes 1 and 2, 3 and 4, and so on, at the same distance from
			// the centre.
			viewIndex = (viewIndex / 2) + 1;
			if ((videoModeIndex - 1) % 2 == 0) viewIndex += 5;
			else viewIndex = 5 - viewIndex; 
			return viewIndex;
		}
	}
	
	/**
	 * Reverses getViewIndexFromVideoModeIndex. It starts from 1 left of the centre and 0 right of
	 * it, then adds twice the distance from 5 minus 1, plus 1. Trace: view 6 gives 0+0*2+1 = 1;
	 * view 4 gives 1+0*2+1 = 2; view 3 gives 1+1*2+1 = 4.
	 */
	public static int getVideoModeIndexFromViewIndex(int viewIndex) {
		if (viewIndex == 5) return 0;
		else {
			int videoModeIndex = 1;
			if (viewIndex <= 5) videoModeIndex = 1;
			else videoModeIndex = 0;
			int viewIndexTemp = viewIndex - 5;
			// Uses the absolute distance from 5, so views 4 and 6 both give 1.
			if (viewIndexTemp < 0) viewIndexTemp = -viewIndexTemp;
			viewIndexTemp -= 1;
			videoModeIndex += viewIndexTemp * 2 + 1;
			return videoModeIndex;
		}
	}
	
	/**
	 * Returns false, not true, when the list is empty.
	 */
	public boolean checkAllMediasSelected() {
		if (medias.size() < 1) {
			return false;
		}
		
		for (int i=0;i<medias.size();i++) {
			if (medias.get(i).selected == false) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Returns false on an empty list.
	 */
	public boolean checkAnyMediaSelected() {
		for (int i=0;i<medias.size();i++) {
			if (medias.get(i).selected) {
				return true;
			}
		}
		return false;
	}

	public void selectAllMedia(boolean select) {
		for (int i=0;i<medias.size();i++) {
			medias.get(i).selected = select;
		}
	}
	
	/**
	 * Inserts the media before the first entry that is not newer, comparing time strings and, when
	 * times are equal, name strings, so a list already in descending order stays that way. A null
	 * time or name counts as the empty string and sorts last. The comparison is lexicographic, so
	 * time strings need one fixed-width format to order by date. Example: with times 2 and 1
	 * listed, inserting time 1 with a later name places it at position 1, ahead of the existing 1.
	 */
	public void addMediaToMedias(SenaCameraMedia media) {
		String timeMedia = (media.time == null ? "" : media.time);
		String nameMedia = (media.name == null ? "" : media.name);

		String timeTemp = "";
		String nameTemp = "";
		
		for (int i=0;i<medias.size();i++) {
			timeTemp = (medias.get(i).time == null ? "" : medias.get(i).time);
			nameTemp = (medias.get(i).name == null ? "" : medias.get(i).name);
			if (timeMedia.compareTo(timeTemp) > 0 || 
					(timeMedia.compareTo(timeTemp) == 0 && nameMedia.compareTo(nameTemp) >= 0)) {
				medias.add(i, media);
				return;
			}
		}

		// Reached when the list is empty or every entry is newer, so the new media goes last.
		medias.add(media);
	}
	
	/**
	 * Turns each name in ambaMediaFiles into a SenaCameraMedia through setAmbarellaMediaWithName
	 * and calls copyThis on every cached entry with the same name. Each new media is then
	 * appended, and all of medias is sorted. Entries already in medias are kept and sorted along
	 * with the new ones.
	 */
	public void setMediasFromAmbaMediaFiles() {
		SenaCameraMedia mediaTemp = null;
		
		for (int i=0;i<ambaMediaFiles.size();i++) {
			mediaTemp = new SenaCameraMedia();
			mediaTemp.name = ambaMediaFiles.get(i);
			mediaTemp.setAmbarellaMediaWithName();
			
			for (int j=0;j<mediasCached.size();j++) {
				// Every cached entry with a matching name is handled, not just the first one.
				if (mediaTemp.name.equals(mediasCached.get(j).name) == true) {
					mediasCached.get(j).copyThis(mediaTemp);
				}
			}
			
			medias.add(mediaTemp);
		}
        // Negating compareTo reverses string order, so a name ending in 0002 comes before one
        // ending in 0001. ambarellaFileName must be non-null on every entry, including any already
        // in medias. Collections.sort is stable, so equal names keep their relative order.
        Collections.sort(medias, new Comparator<SenaCameraMedia>() {
            @Override
            public int compare(SenaCameraMedia m1, SenaCameraMedia m2) {
                return m1.ambarellaFileName.compareTo(m2.ambarellaFileName) * (-1);
            }
        });		
        
        // FragmentMedia is asked to start its bitmap thread only when owner.mode equals 11, and
        // only after the list has been sorted.
        if (owner.mode == 11) FragmentMedia.newInstance().sendMessageOfThreadBitmap();
	}
	
}
