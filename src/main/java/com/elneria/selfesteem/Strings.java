/*
 * Keeps the app's English display texts, web and store addresses, purchase product ids and a few
 * counters as public static fields, along with two small helpers. No field is final, so any code
 * can replace a text at run time and every screen reading it afterwards shows the new one. Some
 * texts carry HTML (line breaks, a link, a non-breaking space) and display properly only where
 * HTML is rendered; the rest are plain text.
 */
package com.elneria.selfesteem;

import android.content.Context;
import android.util.Log;

public class Strings {

    public static String appName = "Self-Esteem";
    public static String likeUsOnFacebookLabel =  "Like Us on Facebook";
    /**
     * The general restart notice; the setting-specific versions further down repeat it with the
     * setting's name filled in.
     */
    public static String genericSettingChangeMessage = "Changing this setting during playback requires starting over.";

    public static String moreHypnosisAppsLabel = "More Hypnosis Apps";
    /**
     * A market: scheme search URI; the escaped quotes make the publisher name an exact phrase, and
     * each plus sign stands for a space.
     */
    public static String marketSearchUrl = "market://search?q=pub:\"Example+Studio\"";
    public static String followUsOnTwitterLabel = "Follow Us on Twitter";
    public static String wantToHearFromYouLabel = "We Want to Hear from You";
    public static String shareWithFriendsLabel = "Share with Your Friends";
    public static String sendFeedbackLabel = "Send Feedback";
    public static String enjoyingAppPrompt = "Enjoying this app?";
    public static String yesLabel = "Yes";
    public static String noLabel = "No";
    public static String okLabel = "OK";
    public static String cancelLabel = "Cancel";
    /**
     * The <br /> tags need HTML rendering to become line breaks, and a plain TextView would show
     * them as typed. The apostrophes are typographic ones, not ASCII.
     */
    public static String sorryRatingMessage = "We’re sorry to hear that.<br /><br />We’ll try to do better in the future.";
    public static String rateItNowLabel = "Yes, Rate It Now!";
    public static String ratingPromptTitle = "How about rating it?";
    public static String sureLabel = "Sure";
    public static String maybeLaterLabel = "Maybe Later";
    public static String noneLabel = "None";
    public static String onLabel = "ON";
    public static String offLabel = "OFF";
    public static String inductionDescription = "The induction is the relaxing portion at the beginning designed to help you enter a hypnotic trance.";
    public static String awakenAtEndDescription = "When enabled, a brief audio will play instructing you to awaken out of the hypnotic trance. Disable when you wish to transition directly into sleep, such as at bedtime.";
    public static String sharingPromptDescription = "Receive prompts to share your success with your friends.";
    public static String backgroundDelayDescription = "Continue playing background sounds for the specified amount of time after the voice audio ends.";

    /**
     * Mutable state rather than text: these live only as long as the process and start again from
     * these values whenever it restarts.
     */
    public static int selectedIndex = 0;
    public static int lastSelectedIndex = 0;
    /**
     * resultCode has no initializer, so it starts at 0.
     */
    public static int resultCode;
    public static String headphonesRequiredMessage = "To obtain the benefits of the Hypnotic Booster, you must listen with headphones.";
    public static String headphonesRequiredTitle = "Headphones Required";
    public static String lowVolumeMessage = "Increase the volume using the button on the side of your device.";
    public static String lowVolumeTitle = "Low System Volume Detected";
    /**
     * Display names of the background sounds; each has a matching file name in PrefKeys, for
     * example rainTitle and rainAudioFile.
     */
    public static String adriftTitle = "Adrift";
    public static String pureEmbraceTitle = "Pure Embrace";
    public static String lettingGoTitle = "Letting Go";
    public static String floatingTitle = "Floating";
    public static String brookTitle = "Brook";
    public static String rainTitle = "Rain";
    public static String beachTitle = "Beach";
    public static String repeatInductionLabel ="Repeat Induction";

    public static String instructionsLabel ="Instructions";
    public static String hypnoticBoosterLabel ="Hypnotic Booster";
    /**
     * Upper-case variants sit beside mixed-case ones so a label can be shown in either style
     * without converting at run time.
     */
    public static String hypnoticBoosterUpperLabel ="HYPNOTIC BOOSTER";
    public static String backgroundLabel ="Background";

    public static String voiceLabel ="VOICE";
    public static String termsLabel ="Terms & Conditions";
    public static String shopLabel ="Shop";

    public static String inductionLabel ="Induction";
    public static String playCountLabel ="Play Count";
    public static String loopLabel ="Loop";
    public static String audioStateLabel ="Audio state";
    public static String disabledLabel ="DISABLED";
    public static String enabledLabel ="ENABLED";
    public static String oneValue = "1";
    public static String hypnoticBoosterDescription = "A powerful feature that adjusts your brainwave frequency to make you more receptive to hypnosis — achieve your goals even faster!";

    public static String twoValue = "2";
    public static String threeValue = "3";
    public static String repeatInductionChangeMessage = "Changing the Repeat Induction setting during playback requires starting over.";
    public static String inductionChangeMessage = "Changing the Induction setting during playback requires starting over.";
    public static String playCountChangeMessage = "Changing the Play Count setting during playback requires starting over.";
    /**
     * These warnings state that Loop excludes both Awaken at End and Delay Ending; they are only
     * texts, and nothing in this class applies that rule.
     */
    public static String loopSettingWarning = "In order to use the Loop setting, the Awaken at End and Delay Ending settings will be disabled.";

    public static String audioInstructionsLabel ="Audio Instructions";
    public static String audioInstructionsChangeMessage ="Changing the Audio Instructions setting during playback requires starting over.";
    public static String awakenAtEndLabel ="Awaken at End";

    public static String awakenAtEndChangeMessage = "Changing the Awaken at End setting during playback requires starting over.";

    public static String awakenAtEndLoopWarning = "In order to enable Awaken at End, the Loop setting will be disabled.";
    public static String delayEndingLoopWarning = "In order to enable the Delay Ending feature, the Loop setting will be disabled.";

    public static String delayEndingLabel ="Delay Ending";
    public static String delayEndingChangeMessage = "Changing the Delay Ending setting during playback requires starting over.";
    public static String backgroundStatusLabel ="BACKGROUND";
    public static String voiceLoopStatusLoop ="VOICE IS SET TO LOOP";

    public static String sharingPromptLabel ="Sharing Prompt";

    public static String shareOnFacebookLabel = "Share on Facebook";
    public static String shareOnFacebookMenuLabel = "Share on Facebook";

    public static String shareOnTwitterLabel = "Share on Twitter";
    public static String shareOnTwitterMenuLabel = "Share on Twitter";

    public static String shareViaEmailLabel = "Share via Email";
    public static String shareViaEmailMenuLabel = "Share via Email";
    public static String shareViaEmailTitle = "Share via Email";

    public static String shareOnWhatsAppLabel = "Share on WhatsApp";
    public static String shareOnWhatsAppMenuLabel = "Share on WhatsApp";

    public static String shareAppSubject = "Check out this great hypnosis app!";

    /**
     * The HTML form of the share message, with the link as an anchor; shareMessageText below is
     * the same wording without markup, and shareMessageShort a shorter form naming an account
     * handle.
     */
    public static String shareMessageHtml = "I'm gaining confidence thanks to a great hypnosis app from Example Studio! Check it out! <a href =https://go.studio.example/3MP7 > https://go.studio.example/3MP7 </a>";
    public static String justForYouLabel = "Just for You";
    public static String notPurchasedMessage = "Oops, you have not purchased this item in the past.";
    public static String tensionReleaseTitle ="Tension Release";
    public static String relaxingColorTitle ="Relaxing Color";

    public static String advancedFeaturesAvailableMessage = "The advanced features are now available!";

    public static String fiveMinutesLabel = "5 minutes";
    public static String tenMinutesLabel = "10 minutes";
    public static String twentyMinutesLabel = "20 minutes";
    public static String thirtyMinutesLabel = "30 minutes";
    /**
     * HoursPickerDialog shows these eight in order, so the label at index i stands for i + 1
     * hours; the minute labels above are not part of that picker.
     */
    public static String oneHourLabel = "1 hour";
    public static String twoHoursLabel = "2 hours";
    public static String threeHoursLabel = "3 hours";
    public static String fourHoursLabel = "4 hours";
    public static String fiveHoursLabel = "5 hours";
    public static String sixHoursLabel = "6 hours";
    public static String sevenHoursLabel = "7 hours";
    public static String eightHoursLabel = "8 hours";
    public static String previewSoundChangeMessage = "Previewing a background sound during playback requires starting over.";

    public static String genericErrorMessage = "Some error occurred. Please try again later.";

    public static String acceptOfferLabel = "I do want the offer!";
    public static String declineOfferLabel = "I don't want to save";
    public static String oneTimeOfferQuestion = "Are you sure you don't want this one-time offer?";
    public static String generalCategory = "general";

    /**
     * Uses appName as the log tag, so every warning from this helper can be filtered in logcat
     * under that one tag.
     */
    public static void logWarning(String message) {
        Log.w(appName, message);
    }

    public static String shopUrl = "https://shop.studio.example";
    public static String shopUrlAlt = "https://shop.studio.example";
    public static String languageCode = "EN";
    public static String packageName = "com.elneria.selfesteem";

    /**
     * Both product ids are the package name with a suffix appended.
     */
    public static String dealProductId = "com.elneria.selfesteem.deal";
    public static String iapProductId = "com.elneria.selfesteem.iap";

    public static String instructionsForUseLabel = "Instructions for Use";
    public static String restorePurchaseLabel = "Restore In-App Purchase";
    /**
     * The &nbsp; keeps the two words on one line only when rendered as HTML.
     */
    public static String learnMoreLabel = "Learn&nbsp;more...";

    /**
     * %@ is not a Java format conversion, and String.format throws
     * UnknownFormatConversionException on it, so the price has to go in by replacing that token as
     * text.
     */
    public static String lifetimeAccessForFormat = "Lifetime Access for %@";

    public static String shareMessageShort = "I'm gaining confidence thanks to an app from @ExampleStudio! Check it out! https://go.studio.example/3MP7";
    public static String shareMessageText = "I'm gaining confidence thanks to a great hypnosis app from Example Studio! Check it out! https://go.studio.example/3MP7";

    /**
     * Scales by the display density: 16 dp is 32 px at density 2.0 and 48 px at 3.0. The float
     * comes back unrounded, so callers needing whole pixels must round it.
     */
    public static float dpToPixels(Context context, float dp) {
        return dp * (context.getResources().getDisplayMetrics().density);
    }
    public static String appUrl = "https://studio.example/app/self-esteem/";
    public static String termsUrl = "https://studio.example/terms/";
    public static String feedbackRedirectUrl = "https://studio.example/redirect-feedback";
    /**
     * The three redirect addresses share one base and differ only in their last path segment.
     */
    public static String instructionsRedirectUrl = "https://studio.example/redirect-instructions";
    public static String boosterRedirectUrl = "https://studio.example/redirect-booster";

    public static String supportUrl = "https://support.studio.example";
    public static String supportFaqLabel = "Support & FAQs";

    public static String reviewUrl = "https://studio.example/moregp2/review.html";
    public static String lifetimeAccessLabel = "Lifetime Access";
    public static String moreLabel = "More";
    public static String settingsLabel = "Settings";
    public static String moreAppsUrl = "https://studio.example/moregp2/selfesteem.html";
    public static String shopOptinUrl = "https://studio.example/shop-optin/gp/index-general.html";
    /**
     * Ends with a single ellipsis character, as hoursLabel does, rather than three dots.
     */
    public static String delayEndingHeading = "WHEN DELAY ENDING IS ENABLED…";

    public static String interactLabel = "Interact";
    public static String rewindToBeginningLabel = "Rewind to Beginning";
    public static String hoursLabel = "Hours…";
    public static String awakenBeforeDelayLabel = "Awaken before Delay Ending";
    public static String awakenAfterDelayLabel = "Awaken after Delay Ending";
    public static String awakenBeforeDelayDescription = "The Awaken at End audio will play before any Delay Ending background audio.";
    public static String awakenAfterDelayDescription = "The Awaken at End audio will play after any Delay Ending background audio.";

    /**
     * Starts at 1, while selectedIndex and lastSelectedIndex start at 0.
     */
    public static int defaultSelection=1;

}
