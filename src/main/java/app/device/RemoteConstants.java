/*
 * Holds shared string constants: action names built on one application prefix, device model lists,
 * a model-to-kind table, UUID lists and keyword lists. Everything here is static data, and no
 * lookup logic lives in this class.
 */
package app.device;

public class RemoteConstants {
	
	// Please, keep all prefixed constants with same prefix
	public static final String actionPrefix = withAppPrefix("remote.");
	/**
	 * Static fields initialize in text order, and actionPrefix comes from a method call, so it is
	 * not a compile-time constant. If these lines were moved above it, they would read null and
	 * become, for example, "nullBackward".
	 */
	public static final String actionBackward = actionPrefix + "Backward";
	public static final String actionPlay = actionPrefix + "Play";
	public static final String actionPlayPause = actionPrefix + "PlayPause";
	public static final String actionPause = actionPrefix + "Pause";
	public static final String actionStop = actionPrefix + "Stop";
	public static final String actionForward = actionPrefix + "Forward";
	/**
	 * emptyDeviceList and noModels are both zero-length arrays.
	 */
	public static final String[] emptyDeviceList = {};

    public static final String[] eduplayerModels = {"eduplayer"};
    public static final String[] eduplayerPadModels = {"eduplayer", "S-pad mini", "EDUPLE7"};
    public static final String[] spadModels = {"s-pad7.0", "s-pad10.1"};
    public static final String[] eduplayerSpadModels = {"eduplayer", "S-pad mini"};
    public static final String[] noModels = {};
    /**
     * Contains exactly the entries of eduplayerPadModels and spadModels combined, in a different
     * order.
     */
    public static final String[] allPadModels = {"EDUPLE7", "eduplayer", "S-pad mini", "s-pad7.0", "s-pad10.1"};
    public static final String[] spadMiniModels = {"S-pad mini"};

    // uuid -> name
    public static final String novoModels[][] = {
            {"67EAED60-D065-4A96-9395-B91B6574C7EF", "Novo8mini"},
    };
    public static final String[] i1017Models = {"i1017"};
    public static final String[] slateModels = {"Slate21 Pro"};

    /**
     * Each row pairs a model string with one of two kinds, HW1 or SW. One key appears earlier in
     * the table than a shorter key that it begins with.
     */
    public static final String[][] hardwareModelTable = {
        {"SHW-M110", "HW1"},
        {"ITP-S110WD", "HW1"},

        {"KA-E410W", "SW"},
        {"Nexus 7", "SW"},
        {"ETOOSPAD5", "SW"},
        {"ETOOSPAD", "SW"},
        {"SHW-M380", "SW"},
        {"LG-V480", "SW"},
        {"LG-F240", "SW"},
        {"EDUDIC7", "SW"},

        {"EDP-Q07", "HW1"},
        {"EDUPLE W", "HW1"},
        {"EDP-D10", "HW1"},
    };

    public static final String[] samsungP5xxModels = {"SM-P555", "SHW-M180", "SM-P550"};
    /**
     * The second and third entries also appear in hardwareModelTable, where they map to HW1 and SW
     * respectively.
     */
    public static final String[] eduplayerQModels = {"EDUPLE Q", "EDP-Q07", "LG-F240"};
    public static final String[] samsungTabModels = {"SM-T530", "SM-T713", "SM-T815N0", "SM-T813", "SM-T820",
            "SM-T580", "SM-T585", "SM-T715N0", "SM-P585N0", "SM-P585", "SM-G955N", "SM-T825N0"};

    /**
     * The entries use the same upper-case 8-4-4-4-12 hex form as the keys of novoModels.
     */
    public final static String[] deviceUuidsA = {
            "C9E44C18-D04F-4476-AE68-E7A44D9A2EF1",
            "251F23C8-9245-4E4D-8D7F-9B1C8A356C68",
            "F72C35C7-BA94-4F9D-8762-49AFDE876057",
            "6D599CE5-BCC3-4644-927C-7DAA0A24179A",
    };

    public final static String[] deviceUuidsB = {
            "11C9793E-6CE5-4E1F-9AAD-F34D9823C6CB",
            "A48F04A1-9AEF-46AA-9F1D-6F4AEE25F3FC",
            "193C88AC-2B4B-4FD4-8392-B8C010950D89",
            "1449C9A7-E24A-4AAC-B7EB-00C483B030C9",
            "ED821A94-C45B-49D7-B50F-2A3515157714",
            "DC85669B-5253-4A1D-BEA6-02D1FEDA98D4",
            "BDA50F13-95FA-43CF-9562-47399690C54B",
            "4F5D1930-45F8-4810-89A0-40DCA958CBB2",
            "3FDACBD5-AD0B-410A-B73A-61389E689E4A",
            "04F33FC9-EC9D-4141-A2A1-1F987F175749",
            "09FA1B8A-80A2-4E19-8007-360C66578036",
            "889AA64B-2B80-4C46-8802-9C03D957C28A",
            "777406A6-7DF6-40F4-90DC-2E9B06EA1B79",
            "45B75E1A-03D3-40C4-8E3E-0447C831E024",
            "70FBCADA-CE5A-4786-BCD3-960EAC8B4EA1",
            "5EDC454C-81A1-4434-A386-7314FCB74991",
            "79520112-D38D-4629-908C-4E61449C118F",
    };

    /**
     * The only entry here is also the first entry of deviceUuidsB, while the entry in uuidSingleB
     * appears in no other list.
     */
    public final static String[] uuidSingleA = {
            "11C9793E-6CE5-4E1F-9AAD-F34D9823C6CB",
    };

    public final static String[] uuidSingleB = {
            "D046C9B1-7789-4640-B822-B0D8DEA1E64E",
    };

    public final static String[] shv160Models = {"SHV-E160L"};

    /**
     * Every Latin-letter entry is lowercase, and some entries contain others, such as "record"
     * inside "recorder".
     */
    public final static String[] screenRecorderKeywords = {
            "screencast", "recorder", "capture", "record", "screenrec", "레코더", "mobizen",
            "모비즌", "wizrec", "asr", "차단 전화 및 sms", "svr",
            "smr pro", "quickrec", "rec.", "화면녹화"
    };

    /**
     * Both entries also appear in screenRecorderKeywords.
     */
    public final static String[] mobizenKeywords = {"mobizen", "모비즌"};
    public final static String[] mobileSupportKeywords = {"모바일 지원", "알파ON클래스"};

    /**
     * For example, "remote." gives "com.tellalio.starplayer.remote.".
     */
    public static String withAppPrefix(String suffix) {
        // The suffix is appended directly with no separator, so each suffix must supply its own
        // trailing dot, as "remote." does.
        return "com.tellalio.starplayer." + suffix;
    }
}
