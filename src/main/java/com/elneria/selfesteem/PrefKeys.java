/*
 * Collects shared constants: the names under which settings are stored in SharedPreferences,
 * integer values listed beside many of those keys, the timing and curve numbers for volume fades,
 * and audio file names. Every field is public, static and not final, so any code can reassign one
 * at run time and every later reader sees the new value. A key string is the only link to data
 * already saved, so editing one leaves earlier values unreachable.
 */
package com.elneria.selfesteem;

public class PrefKeys {
    public static String purchasedProKey = "Purchased_Pro";
    public static int iapRequestCode = 1001;
    public static String induction_val = "induction_val";
    public static String Apply_instructions = "Apply_Instructions";
    public static String Voice_loop = "Voice_Loop";
    public static String Repeat_Induction = "Repeat_Induction";
    /**
     * Field name and stored string differ; only the string, Hypnotic_Enabled, reaches storage.
     */
    public static String Hypnotic_Booster = "Hypnotic_Enabled";
    public static String Background_MUSIC = "Background_Music";
    public static String Induction_MUSIC = "Induction_Music";
    public static String Instructions_On = "Instructions_On";
    public static String Awaken_on = "Awaken_On";
    public static String Background_Delay = "Background_Delay";
    public static String Background_Delay_Name = "Background_Delay_Name";
    /**
     * HoursPickerDialog reads its hour count, 1 to 8, from this key and treats 0 or no entry as
     * unset.
     */
    public static String Background_Delay_picker = "Background_Delay_Picker";
    public static String Voice_volume = "Voice_volume";
    public static String Background_volume = "Background_volume";
    public static String Hypnotic_volume = "Hypnotic_volume";
    /**
     * The space is part of the key, so reads and writes must use this exact string.
     */
    public static String SessionCount = "Session Count";
    public static String moreversion = "moreversion";
    public static String showIceCreamSaleBadgeKey = "showmoresalebadge";
    public static String showIceCreamNewBadgeKey = "showmorenewbadge";
    public static String showGraphicsNewBadgeKey = "showshopnewbadge";
    public static String shopUrlOverrideKey = "shopurloverride";
    public static String lastShopVersionKey = "lastshopversion";
    public static String lastMoreVersionKey = "lastmoreversion";
    public static String more_show_review_url_in = "more_show_review_url_in";

    public static String NoThanksKey="nothanks";
    public static String optInKey="optin";
    public static int sharingStarAfterValue = 84;
    /**
     * InstructionsFragment reads the int under this key as the session count from which a pro user
     * sees the star button; 0 or no entry keeps it hidden.
     */
    public static String sharingStarAfterKey="showsharingstarafter";
    public static int sharingStripEveryValue = 85;
    public static String sharingStripEveryKey="showsharingstripevery";
    public static int shareStripValue = 185;
    public static String shareStripShowKey="toshowsharestrip";
    public static int shareSwitchValue = 851;
    public static String shareSwitchShowKey="toshowshareswitch";
    public static int shareStripEnabledValue = 86;
    public static String shareStripEnabledKey="sharestripenabled";
    public static int coloredIconsValue = 87;
    public static String coloredIconsKey="showcoloredicons";
    public static int discountPopupValue = 88;
    public static String discountPopupEnableKey="discountpopup_enable";
    public static int discountShowOnValue = 89;
    public static String discountShowOnKey="discount_show_on";
    public static int instructionLinkValue = 90;
    public static String instructionLinkKey="showinstructionlink";
    public static int unlockShowOnStartupValue = 91;
    public static String unlockShowOnStartupKey="unlock_showonstartup";
    public static int unlockPopupValue = 92;
    public static String unlockPopupKey="toshowunlockpopup";
    public static int awakenAfterEndingValue = 444;
    public static String awakenAfterEndingKey="awaken_after_ending";
    /**
     * A pattern in java.text.SimpleDateFormat syntax: two-digit day, two-digit month and
     * four-digit year joined by hyphens.
     */
    public static String dateFormat = "dd-MM-yyyy";
    public static String ratingPopupEnableKey = "rating_popup_enable";
    public static int ratingPopupValue = 122;
    public static String ratingPopupShowOnKey = "rating_popup_show_on";
    public static String enjoyapp_no = "enjoyapp_no";
    public static int enableFbValue = 93;
    public static String enableFbKey = "enable_fb";
    public static String enableTwitterKey = "enable_twitter";
    public static String enableWhatsAppKey = "enable_whatsapp";
    public static String inapp_review_enable = "inapp_review_enable";
    public static String ask_inapp_review_after = "ask_inapp_review_after";
    public static String show_shop = "show_shop";



    public static float defaultSpeedFactor = 2.0f;
    public static float duckFadeInCurveFactor = 2f;

    /**
     * Every volume fade steps once per fadeStepMs; the fade lengths below are in seconds, the
     * levels from 0 to 1.
     */
    public static int fadeStepMs = 50;
    /**
     * At one step per 50 ms each length maps to a step count: 0.3 s is 6 steps, 12 s is 240, 1 s
     * is 20 and the 3 s fade-in is 60.
     */
    public static float duckPartialFadeSeconds = .3f;
    public static float fadeDurationSeconds = 12f;
    /**
     * The ducked level is 40 percent of full volume on the 0 to 1 scale.
     */
    public static float duckVolumeLevel = 0.4f;
    public static float duckFadeSeconds = 1f;
    /**
     * The fade-in's length, and the k of its curve x * e^(k(x - 1)); defaultSpeedFactor is the k of
     * the fade-out's curve (1 - x) * e^(-kx).
     */
    public static float fadeInSeconds = 3f;
    /**
     * With k = 2, halfway through (x = 0.5) the fade-in gives 0.5 × e^(−1) ≈ 0.18 and the fade-out
     * the same ≈ 0.18, so both keep the sound quiet through the middle; at x = 1 the fade-in
     * reaches 1 and the fade-out 0.
     */
    public static float fadeInCurveFactor = 2f;

    /**
     * Plain file names with no directory part; whatever opens them has to supply the location.
     */
    public static String inductionAAudioFile = "induction_a.m4a";
    public static String inductionBAudioFile = "induction_b.m4a";
    public static String hypnoticSessionAudioFile = "hypnotic_session.m4a";
    public static String instructionsAudioFile = "instructions.m4a";
    public static String floatingAudioFile = "floating.m4a";
    public static String beachAudioFile = "beach.m4a";
    public static String brookAudioFile = "brook.m4a";
    public static String rainAudioFile = "rain.m4a";
    public static String adriftAudioFile = "adrift.m4a";
    public static String pureEmbraceAudioFile = "pure_embrace.m4a";

    public static String lettingGoAudioFile = "letting_go.m4a";
    public static String hypnoticBoosterAudioFile = "hypnotic_booster.m4a";
    public static String awakenAudioFile = "awaken.m4a";

}
