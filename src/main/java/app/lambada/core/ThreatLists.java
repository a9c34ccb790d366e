/*
 * Static lookup tables for detection: sets of event-type names, exact package names, lowercase
 * keywords and labels, view ids and id prefixes, file extensions, two regular expressions and a
 * few integer codes. Every table is filled once, in source order, by static initializers when the
 * class loads; the class has no methods, so all matching is done by callers. Event tables hold
 * EventType.name() strings, so membership is tested with strings, and renaming an enum constant
 * changes the stored text. Only some sets are wrapped as unmodifiable; the rest are plain HashSets
 * behind final references, which other code can still add to or clear.
 */
package app.lambada.core;

import app.event.EventType;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Lookup lists used by detection.
 */
@SuppressWarnings("SpellCheckingInspection")
public class ThreatLists {


    /**
     * A one-element array rather than a set. Arrays are always mutable, so any code can overwrite
     * its element.
     */
    public static final String[] ACC_KEY_PRESS_NAMES = {
            EventType.LMB_ACC_KEY_PRESS.name(),
    };

    /*
     * App install and update related events.
     */
    public static final Set<String> INSTALL_EVENT_NAMES;

    static {
        // The list is copied into a HashSet and wrapped as unmodifiable, so add or remove on the
        // result throws UnsupportedOperationException. Most tables below follow the same steps,
        // though many skip the wrapping.
        List<String> a = Arrays.asList(
                EventType.LMB_GLOBAL_APP_INSTALL.name(),
                EventType.LMB_GLOBAL_APP_UPDATE.name(),
                EventType.LMB_DSTATE_PLAYPROTECT.name(),
                EventType.LMB_FALX_INFECTED_SCAN.name()
        );
        Set<String> b = new HashSet<>(a);
        INSTALL_EVENT_NAMES = Collections.unmodifiableSet(b);
    }

    /*
     * Remote access apps.
     */
    public static final Set<String> TRUSTED_REMOTE_APPS;

    static {
        // Exact package names; contains matches only the full name, never a prefix.
        List<String> a = Arrays.asList(
                "com.anydesk.anydeskandroid",
                "com.teamviewer.quicksupport.market"
        );
        Set<String> b = new HashSet<>(a);
        TRUSTED_REMOTE_APPS = Collections.unmodifiableSet(b);
    }

    public static final Set<String> TRUSTED_REMOTE_SERVICES;

    static {
        // Fully qualified service class names, compared as whole strings like the packages above.
        List<String> a = Arrays.asList(
                "com.anydesk.anydeskandroid.IncomingConnectionService",
                "com.teamviewer.incomingsessionlib.service.MainService"
        );
        Set<String> b = new HashSet<>(a);
        TRUSTED_REMOTE_SERVICES = Collections.unmodifiableSet(b);
    }

    public static final Set<String> TRUSTED_NOTIFICATIONS;

    static {
        // A single entry that contains a space and a trailing @1 token. A lookup has to build
        // exactly this string, spacing and case included, to match.
        List<String> a = Arrays.asList("com.whatsapp critical_app_alerts@1"
        );
        Set<String> b = new HashSet<>(a);
        TRUSTED_NOTIFICATIONS = Collections.unmodifiableSet(b);
    }


    /*
     * Monitored event names.
     */
    public static final Set<String> MONITORED_EVENT_NAMES;

    static {
        // The install and update names also appear in INSTALL_EVENT_NAMES. The two sets are
        // independent, so an event meant for both has to be added to each.
        List<String> a = Arrays.asList(
                EventType.LMB_ACC_FOREGROUND_CHANGE.name(),
                EventType.LMB_ACC_RESTRICTED_SETTING_DIALOG.name(),
                EventType.LMB_ACC_SETTINGS_PAGE_KICK.name(),
                EventType.LMB_NOTIF_FOREGROUND.name(),
                EventType.LMB_ACC_SCREEN_RECORD_REQUEST.name(),
                EventType.LMB_GLOBAL_APP_INSTALL.name(),
                EventType.LMB_GLOBAL_APP_UPDATE.name(),
                EventType.LMB_GLOBAL_APP_UNINSTALL.name(),
                EventType.LMB_GLOBAL_NOTIFICATION.name(),
                EventType.LMB_PERM_DEFAULT_KEYBOARD.name(),
                EventType.LMB_PERM_DEFAULT_SMS.name(),
                EventType.LMB_PERM_DEFAULT_PHONE.name(),
                EventType.LMB_PERM_DEFAULT_LAUNCHER.name(),
                EventType.LMB_PERM_DEFAULT_BROWSER.name(),
                EventType.LMB_PERM_DEV_ADMIN.name(),
                EventType.LMB_PERM_ACCESSIBILITY.name(),
                EventType.LMB_PERM_DEVICE_OWNER.name(),
                EventType.LMB_NOTIF_URL.name(),
                EventType.LMB_NOTIF_QUICK_REMOVE.name(),
                EventType.LMB_NOTIF_DOWNLOAD_COMPLETE.name(),

                EventType.LMB_PERM_USER_PROFILE.name(),

                // SMS
                EventType.LMB_SMS_RECEIVED.name(),
                EventType.LMB_SMS_SENT.name(),

                // Remote session
                EventType.LMB_APP_REMOTE_SESSION_START.name(),
                EventType.LMB_APP_REMOTE_SESSION_END.name(),

                EventType.LMB_NOTIF_ALERTING.name(),
                EventType.LMB_NOTIF_CALL.name(),
                EventType.LMB_NOTIF_2FA_POSTED.name()
        );
        Set<String> b = new HashSet<>(a);
        MONITORED_EVENT_NAMES = Collections.unmodifiableSet(b);
    }

    /**
     * Login related keywords.
     */
    public static final List<String> LOGIN_KEYWORDS;

    static {
        // Kept as the Arrays.asList view, not a set: order and duplicates are kept and set()
        // works, but add or remove throws UnsupportedOperationException. contains is a linear scan
        // over the 16 entries.
        List<String> a = Arrays.asList(
                "login",
                "sign in",
                "authenticate",
                "authentication",
                "account",
                "accounts",
                "validate",
                "review",
                "confirm",
                "complete",
                "activation",
                "recovery",
                "verify",
                "reset",
                "reward",
                "invoice"
        );
        LOGIN_KEYWORDS = a;
    }

    public static final Set<String> ACCOUNT_KEYWORDS;

    static {
        // "register" and "forgot" are each listed twice, so the 14 strings collapse to 12 in the
        // HashSet. This set is not wrapped and stays modifiable.
        List<String> a = Arrays.asList(
                "log", "login",
                "sign", "email", "account", "phone", "register",
                "user", "username", "password", "forgot",
                "register", "remember", "forgot"
        );
        Set<String> b = new HashSet<>(a);
        ACCOUNT_KEYWORDS = b;
    }

    public static final Set<String> EULA_KEYWORDS;

    static {
        // Both spellings are listed because contains is an exact, case-sensitive match and would
        // not treat them as equal.
        List<String> a = Arrays.asList(
                "agree",
                "terms",
                "licence",
                "license",
                "licenced",
                "licensed",
                "conditions",
                "software",
                "agreement",
                "eula",
                "copyright",
                "trademark",
                "product",
                "information",
                "data",
                "personal",
                "applicable",
                "laws"
        );
        Set<String> b = new HashSet<>(a);
        EULA_KEYWORDS = b;
    }

    /*
     * View ids used by ad content.
     */
    public static final Set<String> AD_VIEW_IDS;

    static {
        // Whole view-id strings in their original case, e.g. "advertisementTitle"; a lookup must
        // match that case exactly.
        List<String> a = Arrays.asList(
                "adcontainer",
                "ad-container",
                "ad-content",
                "ad-viewport",
                "ad-boot-screen",
                "gmsg-video-player",
                "mys-wrapper",
                "mys-content",
                "banner-nologo",
                "banner-logo",
                "al_adInfo",
                "al_oo_panel",
                "al_panel",
                "al_closeButton",
                "al-skip-button",
                "al-skip-button-click-target",
                "applovin-close-area",
                "al-cta-container",
                "applovin-close",
                "advertisement",
                "adware",
                "news-section",
                "close-menu",
                "close_button",
                "close-icon",
                "alrtb_ssp_centered_content",
                "myt_main_container",
                "cto_banner_content",
                "tresensa_ad", "tresensa_container",
                "ivInsertAd",
                "ad_pref_title", "ad_pref_desc",
                "ad_title_textview",
                "sponsored_text",
                "ad_price",
                "ad_app_icon",
                "advertisementTitle",
                "ad-player",
                "mbridge_tv_count"
        );
        Set<String> b = new HashSet<>(a);
        AD_VIEW_IDS = b;
    }

    public static final Set<String> AD_ID_PREFIXES;

    static {
        // These are prefixes, not whole ids. contains only finds an id equal to a prefix, so
        // callers must loop and test startsWith; "native_ad_title" starts with "native_ad_" but is
        // not itself in the set.
        List<String> a = Arrays.asList(
                "myt_",
                "iv_ad_",
                "rtl_adv_",
                "native_ad_"
        );
        Set<String> b = new HashSet<>(a);
        AD_ID_PREFIXES = b;
    }

    public static final Set<String> ACTION_LABELS;

    static {
        // Lowercase button texts, so a contains check only matches text the caller has already
        // lowercased, e.g. "Install now" becomes "install now".
        List<String> a = Arrays.asList(
                "visit page",
                "learn more",
                "open",
                "download",
                "download for free",
                "install",
                "free",
                "no thanks",
                "install now"
        );
        Set<String> b = new HashSet<>(a);
        ACTION_LABELS = b;
    }


    public static final Set<String> UNITY_AD_LABELS;

    static {
        // Also lowercase; one entry includes a literal "(1)", which must appear exactly in the
        // text being checked.
        List<String> a = Arrays.asList(
                "unity ads webview",
                "you have (1) new app",
                "startapp",
                "unity ads logo icon"
        );
        Set<String> b = new HashSet<>(a);
        UNITY_AD_LABELS = b;
    }

    public static final Set<String> AD_CACHE_NAMES;

    static {
        List<String> a = Arrays.asList(
                "unityadscache",
                "adcolony",
                "adgroup",
                "ad-player"
        );
        Set<String> b = new HashSet<>(a);
        AD_CACHE_NAMES = b;
    }

    /*
     * Payment related keywords.
     */
    public static final Set<String> PAYMENT_KEYWORDS;

    static {
        // Short tokens such as "pay" and "card" are whole entries, so matching is per word;
        // "payment" is not in the set and would not match through contains.
        List<String> a = Arrays.asList(
                "bank", "mastercard", "visa", "amex", "citibank",
                "card", "credit", "expire", "expiration", "expires",
                "number", "csc", "cvv", "cvc", "cvc2",
                "paypal", "pay"
        );
        Set<String> b = new HashSet<>(a);
        PAYMENT_KEYWORDS = b;
    }

    public static final Set<String> DEVICE_ADMIN_PROMPTS;

    static {
        // Complete prompt texts in lowercase, trailing question mark included, matched as whole
        // strings.
        List<String> a = Arrays.asList(
                "activate device admin app?",
                "activate device administrator?"
        );
        Set<String> b = new HashSet<>(a);
        DEVICE_ADMIN_PROMPTS = b;
    }


    /*
     * Browser packages.
     */
    public static final Set<String> BROWSER_PACKAGES;

    static {
        // Exact package names. Beta, dev and nightly builds are separate entries because each has
        // its own package name.
        List<String> a = Arrays.asList(
                "com.android.chrome",

                /* Chrome */
                "com.chrome.beta",
                "com.chrome.dev",

                /* Firefox */
                "org.mozilla.firefox",
                "org.mozilla.focus",
                "org.mozilla.firefox_beta",

                /* Opera Browser */
                "com.opera.browser",
                /* Opera Mini */
                "com.opera.mini.native",
                /* Opera touch */
                "com.opera.touch",

                /* Brave */
                "com.brave.browser",
                "com.brave.browser_beta",
                "com.brave.browser_nightly",

                /* Microsoft Edge */
                "com.microsoft.emmx",

                /* Samsung */
                "com.sec.android.app.sbrowser",

                /* DuckDuckGo Browser */
                "com.duckduckgo.mobile.android",

                "privacy.explorer.fast.safe.browser",

                /* KiwiBrowser */
                "com.kiwibrowser.browser",

                "com.ucturbo"
        );
        Set<String> b = new HashSet<>(a);
        BROWSER_PACKAGES = b;
    }

    public static final Set<String> DOWNLOAD_COMPLETE_TEXTS;

    static {
        List<String> a = Arrays.asList(
                "download complete",
                "download finished"
        );
        Set<String> b = new HashSet<>(a);
        DOWNLOAD_COMPLETE_TEXTS = b;
    }

    public static final List<Pattern> SEND_MESSAGE_PATTERNS;

    static {
        // A list holding one compiled pattern. With find(), "Foo would like to send a message to
        // 555" gives group 1 "Foo"; matches() fails on that input because nothing may follow the
        // final "to".
        List<Pattern> a = Arrays.asList(
                Pattern.compile("(.*) would like to send a message to")
        );
        SEND_MESSAGE_PATTERNS = a;
    }

    /**
     * Both groups are greedy, so the first takes everything up to the last " to ": "allow A to B
     * to C?" gives group 1 "A to B" and group 2 "C". The question mark is escaped and has to
     * appear literally.
     */
    public static final Pattern ALLOW_PERMISSION_PATTERN =
            Pattern.compile("allow (.*) to (.*)\\?");

    public static final Set<String> DOWNLOAD_FILE_EXTENSIONS;

    static {
        // Entries include the leading dot, so contains only works on an extension cut as ".apk";
        // otherwise callers test endsWith for each entry.
        List<String> a = Arrays.asList(
                ".dex",
                ".apk",
                ".exe",
                ".part",
                ".so"
        );
        Set<String> b = new HashSet<>(a);
        DOWNLOAD_FILE_EXTENSIONS = b;
    }

    /**
     * These are mutable public ints, not constants: any code can reassign them at run time, and
     * the same numbers are reused across STATUS, MODE and LEVEL.
     */
    public static int STATUS_OK = 0;
    public static int STATUS_ACTIVE = 1;

    public static int MODE_OFF = 0;
    public static int MODE_ON = 1;

    /**
     * Ordered 0 < 1 < 2, so levels can be compared numerically as well as tested for equality.
     */
    public static int LEVEL_NONE = 0;
    public static int LEVEL_LOW = 1;
    public static int LEVEL_HIGH = 2;


    /*
     * Finance app packages.
     */
    public static final Set<String> FINANCE_PACKAGES;

    static {
        // A plain, modifiable HashSet of exact package names, unlike the unmodifiable set below.
        List<String> a = Arrays.asList(
                "com.revolut.revolut", "com.squareup.cash",
                "com.chase.sig.android", "com.venmo",
                "com.konylabs.capitalone", "com.infonow.bofa",
                "com.propel.ebenefits",
                "com.wf.wellsfargomobile",
                // PayPal
                "com.paypal.android.p2pmobile"
        );
        Set<String> b = new HashSet<>(a);
        FINANCE_PACKAGES = b;
    }

    /**
     * Authenticator app packages.
     */
    public static final Set<String> AUTHENTICATOR_PACKAGES;

    static {
        List<String> a = Arrays.asList(
                // GoogleAuthenticator
                "com.google.android.apps.authenticator2",


                "com.azure.authenticator", "com.twofasapp", "com.authy.authy", "com.beemdevelopment.aegis",
                "com.vidus6.authenticator", "io.ente.auth", "org.fedorahosted.freeotp", "org.liberty.android.freeotpplus",
                "com.lastpass.authenticator", "com.duosecurity.duomobile", "com.okta.android.auth",
                "com.verisign.mvip.main", "proton.android.authenticator",
                "in.ac.iitk.authenticator", "si.rekono.onepass.v2",
                "com.authenticator.authservice2", "com.stratumauth.app",
                "com.x8bit.bitwarden", "com.yubico.yubioath"
        );
        Set<String> b = new HashSet<>(a);
        AUTHENTICATOR_PACKAGES = Collections.unmodifiableSet(b);
    }
}
