/*
 * Shared constants for the app: size limits, scale and distance thresholds, send codes, the BLE
 * service and characteristic UUIDs with their modes, handler message ids, touch states, cloud
 * function ids and names, protocol bytes (version, categories, encodings, languages), keyboard
 * modifier bits and special key codes, and cloud login settings. Every field without a modifier is
 * still public, static and final because it is declared in an interface. The constants are grouped
 * into nested interfaces, plus one nested final class, so callers refer to them by group, as in
 * Define.BLE.BLE_BUFFER_SIZE.
 */
package com.zenvetia.signking.main;

import java.util.UUID;

public interface Define {

	int MAX_OF_MACRO_COUNT = 20;
	int MAX_OF_PHOTO_COUNT = 10;

	/**
	 * Scale factors run from 1 to 4, and the standard scale equals the minimum of that range.
	 */
	float MIN_SCALE = 1;
	float MAX_SCALE = 4;
	float STANDARD_SCALE = 1;
	/**************************** Message Sending Character ****************************/
	public static final float SENSOR_DISTANCE = 10f;
	public static final float MIN_DISTANCE = 10f;

	public static final String CURRENT_TIME = "CURRENT_TIME";

    public static final int MAX_OF_SEARCH_TIME = 5000;

    /**************************** Send Code ****************************/
    short CameraCode = 0x1000;
    short ProfileCode = 0x1001;
    short IPCode = 0x1002;
    short SignSettingCode = 0x1003;
    short SettingCode = 0x1004;

    short BTRequest = 0x2001;

    /**************************** BLE setting ****************************/
	interface BLE {
		/**
		 * All five UUIDs share one suffix. The service is a000, and the characteristics follow it
		 * as a001 to a004, one per mode in the same order as Mode.
		 */
		String BLE_DONGLE_NAME = "ViaTalk BT";
		UUID UUID_SERVICE = UUID.fromString("0000a000-0000-1000-8000-00805f9b34fb");
		UUID UUID_KB_CHAR = UUID.fromString("0000a001-0000-1000-8000-00805f9b34fb");
		UUID UUID_MS_CHAR = UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb");
		UUID UUID_CC_CHAR = UUID.fromString("0000a003-0000-1000-8000-00805f9b34fb");
		UUID UUID_AU_CHAR = UUID.fromString("0000a004-0000-1000-8000-00805f9b34fb");

		interface Mode {
			int MODE_KEYBOARD = 0;
			int MODE_MOUSE = 1;
			int MODE_CC = 2;
			int MODE_AU = 3;
		}

		/**
		 * Chunk size in bytes used when a packet is split before it is queued, as Global does with
		 * the disconnect packet.
		 */
		int BLE_BUFFER_SIZE = 19;

	}

    /**************************** Signal ****************************/
    public interface Message {
        int MSG_SHOW_PICK_IME = 0x1;
        int MSG_TIME_SET = 0x2;
        int MSG_UPDATE_LIST = 0x3;
        int MSG_UPDATE_CONNECTION = 0x4;
        int MSG_AUTH_RESULT = 0x5;
        int MSG_SET_PEN_COLOR = 0x6;
        int MSG_SET_PEN_WIDTH = 0x7;
        int MSG_GET_SHARED_LINK = 0x8;
    }

	/**
	 * A final class rather than an interface. Its three constants are states, with NONE as 0.
	 */
	public static final class MULTI_TOUCH {

		/**
		 * Define Multi-touch Status.
		 */
		public static final int NONE = 0;
		public static final int DRAG = 1;
		public static final int ZOOM = 2;
	}

    interface ImageColor {
        int Color = 0;
        int Gray = 1;
        int BlackWhite = 2;
    }

    interface CloudFunction {
        int login = 0;
        int logout = 1;
        int getDriveInfo = 2;
        int getSharedLink = 3;
        int getFile = 4;
        int createFolder = 5;
        int uploadFile = 6;
    }

    interface CloudName {
        String Dropbox = "Dropbox";
        String Google = "Google";
        String VDisk = "VDisk";
    }

    /**
     * Define Protocol.
     */

    interface Protocol {
        byte VERSION = 0x2;

        interface ConnectStatus {
            byte Disconnect = 0;
            byte Connect = 1;
        }

        /**
         * Categories run from 1 to 10, so 0 is never a category.
         */
        interface Category {
            byte ApplicationInfo = 1;
            byte DeviceInfo = 2;
            byte LanguageCommand = 3;
            byte TextData = 4;
            byte Debug = 5;
            byte ConnectTest = 6;
            byte MediaCommand = 7;
            byte StrokesData = 8;
            byte CloudSharedLink = 9;
            byte PPCommand = 10;
        }

        interface EncodingType {
            byte None = 0;
            byte Unicode = 1;
            byte UTF_8 = 2;
            byte UTF_16 = 3;
        }

        interface DriveType {
            byte None = 0;
            byte Dropbox = 0;
            byte GoogleDrive = 1;
            byte VDisk = 2;
        }

        interface MediaCommand {
            byte Undo = 0x1;
            byte PlaySlideShow = 0x2;
            byte ExitSlideShow = 0x3;
        }

        interface DataEncodingType {
            byte NormalStrokes = 0x0;
            byte Clean = 0x1;
            byte PenStyle = 0x2;
            byte DrawingArea = 0x3;
        }

        interface PPCommand_EncodingType {
            byte SendStrokes_UTF8 = 0x1;
            byte SendStrokes_UTF16 = 0x2;
        }

        /**
         * Each value is a single bit, so styles combine with OR. For example, underline plus bold
         * is 1 | 2 = 3.
         */
        interface UBI {
            byte UNDERLINE = 1;
            byte BOLD = 2;
            byte ITALIC = 4;
        }

        interface Alignment {
            byte LeftBottom = 1;
            byte RightBottom = 2;
            byte LeftTop = 3;
            byte RightTop = 4;
        }

        /**
         * Ids run consecutively from 0x0 to 0x26, 39 entries in all. They are ints, not bytes.
         */
        interface Language {
            int Afrikaans = 0x0;
            int Indonesian = 0x1;
            int Malay = 0x2;
            int Catalan = 0x3;
            int Czech = 0x4;
            int German = 0x5;
            int English = 0x6;
            int Spanish = 0x7;
            int Basque = 0x8;
            int Filipino = 0x9;
            int French = 0xA;
            int Galician = 0xB;
            int Croatian = 0xC;
            int Zulu = 0xD;
            int Icelandic = 0xE;
            int Italian = 0xF;
            int Hungarian = 0x10;
            int Dutch = 0x11;
            int Norwegian = 0x12;
            int Polish = 0x13;
            int Portuguese = 0x14;
            int Romanian = 0x15;
            int Slovak = 0x16;
            int Vietnamese = 0x17;
            int Turkish = 0x18;
            int Bulgarian = 0x19;
            int Russian = 0x1A;
            int Serbian = 0x1B;
            int Ukrainian = 0x1C;
            int Hebrew = 0x1D;
            int Arabic = 0x1E;
            int Korean = 0x1F;
            int Chinese_CN = 0x20;
            int Chinese_TW = 0x21;
            int Chinese_HK = 0x22;
            int Japanese = 0x23;
            int Lao_Alphabet = 0x24;
            int Swedish = 0x25;
            int Finnish = 0x26;
        }
    }

    /**
     * One bit per modifier: left keys use the low four bits and right keys the high four. RGUI
     * needs a cast because 0x80 is 128, above the byte maximum of 127, so it is stored as -128.
     */
    interface Modifier {
        byte KEY_MODIFIER_LCTRL = 0x1;
        byte KEY_MODIFIER_LSHIFT = 0x2;
        byte KEY_MODIFIER_LALT = 0x4;
        byte KEY_MODIFIER_LGUI = 0x8;
        byte KEY_MODIFIER_RCTRL = 0x10;
        byte KEY_MODIFIER_RSHIFT = 0x20;
        byte KEY_MODIFIER_RALT = 0x40;
        byte KEY_MODIFIER_RGUI = (byte) 0x80;
    }

    interface Keyboard {

        interface Mode {
            int INSTANT = 0;
            int SENTENCE = 1;
        }

        /**
         * These codes are above 0x7F and are stored as signed bytes. DELETE (0xFF) is -1 and ENTER
         * (0xFC) is -4, so compare bytes against these constants, not against the unsigned values.
         */
        byte UNKNOWN = (byte) 0x81;
        byte DELETE = (byte) 0xFF;
        byte PLAY = (byte) 0xFE;
        byte ESC = (byte) 0xFD;
        byte ENTER = (byte) 0xFC;
    }

    interface VDisk {
        /**
         * Concatenated into one comma-separated list with no spaces and no trailing comma.
         */
        String SCOPE = "email," +
                "direct_messages_read," +
                "direct_messages_write," +
                "friendships_groups_read," +
                "friendships_groups_write," +
                "statuses_to_me_read," +
                "follow_app_official_microblog," +
                "invitation_write";
        String APP_KEY = "APP_KEY";
        String REDIRECT_URL = "REDIRECT_URL";
    }

}
