/*
 * Assigns each installed app one label from a fixed set of Russian category names. A hand-made
 * table maps exact package names to a label and is built once when the class initializes. category
 * checks that table first and falls back to the platform's ApplicationInfo category constant only
 * when the package is absent; anything still unmatched gets OTHER. The table is never written
 * after build returns, and a repeated package in it stops class initialization outright.
 */
package io.github.torratia.applibrary;

import android.content.pm.ApplicationInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class AppCategories {
    /**
     * category returns these strings themselves, so changing one label changes the result for
     * every app in that group.
     */
    private static final String WORK = "Работа";
    private static final String COMMUNICATION = "Общение";
    private static final String SOCIAL = "Соцсети";
    private static final String TRAVEL = "Путешествия";
    private static final String SHOPPING = "Покупки";
    private static final String FOOD = "Еда";
    private static final String FINANCE = "Финансы";
    private static final String BROWSERS = "Браузеры";
    private static final String PHOTO_VIDEO = "Фото и видео";
    private static final String MUSIC = "Музыка";
    private static final String GAMES = "Игры";
    private static final String INFORMATION = "Информация";
    private static final String UTILITIES = "Утилиты";
    private static final String OTHER = "Другие";

    /**
     * Filled during class initialization; a duplicate package in build throws there, which
     * surfaces as ExceptionInInitializerError on the first use of AppCategories.
     */
    private static final Map<String, String> KNOWN = build();

    private AppCategories() {
    }

    /**
     * The order of the groups carries no meaning, because each package may appear in only one
     * group across the whole table. Moving a package therefore means deleting it from its old
     * group.
     */
    private static Map<String, String> build() {
        HashMap<String, String> table = new HashMap<>();

        put(table, BROWSERS,
                "com.android.chrome",
                "com.chrome.beta",
                "com.chrome.dev",
                "com.chrome.canary",
                "com.yandex.browser",
                "com.mi.globalbrowser",
                "org.mozilla.firefox",
                "com.opera.browser",
                "com.brave.browser",
                "com.microsoft.emmx",
                "com.sec.android.app.sbrowser");

        put(table, COMMUNICATION,
                "com.whatsapp",
                "com.whatsapp.w4b",
                "com.exteragram.messenger",
                "org.telegram.messenger",
                "org.telegram.messenger.web",
                "ru.oneme.newapp",
                "com.viber.voip",
                "com.facebook.orca",
                "org.thoughtcrime.securesms",
                "com.google.android.apps.messaging",
                "com.google.android.apps.tachyon",
                "com.google.android.dialer",
                "com.google.android.contacts",
                "com.android.contacts",
                "com.android.mms",
                "com.xiaomi.phone");

        put(table, SOCIAL,
                "com.vkontakte.android",
                "com.instagram.android",
                "com.zhiliaoapp.musically",
                "com.facebook.katana",
                "com.twitter.android",
                "com.reddit.frontpage",
                "ru.ok.android",
                "com.snapchat.android",
                "com.pinterest");

        put(table, TRAVEL,
                "com.google.android.apps.maps",
                "ru.yandex.yandexmaps",
                "ru.dublgis.dgismobile",
                "ru.yandex.taxi",
                "ru.rzd.pass",
                "ru.yandex.yandexnavi",
                "com.google.android.projection.gearhead");

        put(table, SHOPPING,
                "ru.ozon.app.android",
                "com.wildberries.ru",
                "ru.beru.android",
                "com.avito.android",
                "goldapple.ru.goldapple.customers",
                "ru.tander.magnit",
                "ru.pyaterochka.app.browser");

        put(table, FOOD,
                "ru.dodopizza.app",
                "ru.burgerking",
                "ru.kfc.kfc_delivery",
                "com.loyaltyplant.partner.subway",
                "ru.ebidoebi.ebi",
                "ru.napoleonit.pizzamia",
                "ru.lifemart.android",
                "com.apegroup.mcdonaldsrussia");

        put(table, FINANCE,
                "ru.alfabank.mobile.android",
                "com.yandex.bank",
                "ru.nspk.mirpay",
                "ru.cardsmobile.mw3",
                "io.github.walletdev.quickwallet",
                "com.google.android.apps.walletnfcrel");

        // A listed package keeps its table label whatever the platform reports. An app the system
        // marks as productivity would reach WORK anyway, but listing it under another group
        // overrides that.
        put(table, WORK,
                "ru.zadacho.app",
                "com.openai.chatgpt",
                "com.anthropic.claude",
                "com.google.android.apps.bard",
                "com.google.android.apps.docs",
                "com.google.android.apps.docs.editors.docs",
                "com.google.android.apps.docs.editors.sheets",
                "com.google.android.apps.docs.editors.slides",
                "cn.wps.xiaomi.abroad.lite",
                "cn.wps.moffice_eng",
                "com.adobe.reader",
                "com.google.android.gm",
                "ru.yandex.mail",
                "com.xiaomi.calendar",
                "com.google.android.calendar",
                "com.miui.notes",
                "com.google.android.keep");

        put(table, PHOTO_VIDEO,
                "com.android.camera",
                "com.miui.gallery",
                "com.google.android.apps.photos",
                "com.miui.mediaeditor",
                "com.miui.videoplayer",
                "com.google.android.youtube",
                "com.google.android.videos",
                "com.miui.screenrecorder",
                "com.open3d.viewer");

        put(table, MUSIC,
                "ru.yandex.music",
                "com.google.android.apps.youtube.music",
                "com.miui.player",
                "com.miui.fm",
                "com.spotify.music",
                "com.apple.android.music");

        put(table, GAMES,
                "com.valvesoftware.android.steam.community",
                "com.xiaomi.glgm");

        put(table, INFORMATION,
                "com.miui.weather2");

        // Keys are exact and case-sensitive, so mixed-case entries must match the installed
        // package name character for character.
        put(table, UTILITIES,
                "com.android.settings",
                "com.android.deskclock",
                "com.android.soundrecorder",
                "com.android.providers.downloads.ui",
                "com.google.android.documentsui",
                "com.android.vending",
                "com.miui.calculator",
                "com.miui.securitycenter",
                "com.android.thememanager",
                "com.mi.android.globalFileexplorer",
                "com.mobisystems.fileman",
                "com.rarlab.rar",
                "com.termux",
                "bin.mt.plus",
                "bin.mt.plus.canary",
                "com.v2raytun.android",
                "io.github.magiskdev.magisk",
                "com.lightdev.HyperLight",
                "com.ceilerdev.hyperceiler",
                "com.tweakdev.hypertweak",
                "io.github.arcdev.liftarc",
                "garden.flashdev.flashassist",
                "io.github.torchdev.hypertorch",
                "com.duokan.phone.remotecontroller",
                "com.xiaomi.scanner",
                "com.xiaomi.midrop",
                "com.xiaomi.mipicks",
                "ru.vk.store",
                "ru.tele2.mytele2",
                "ru.labmaker.applibrary",
                "ru.labmaker.hyperosstudio",
                "ru.labmaker.chargering",
                "ru.labmaker.dockglass",
                "ru.labmaker.gallerymemories",
                "ru.labmaker.homeindicator",
                "ru.labmaker.powermenublur",
                "ru.labmaker.settingslayout",
                "io.github.labmaker.applibrary",
                "io.github.labmaker.dockglass",
                "io.github.labmaker.iosjiggle",
                "io.github.labmaker.iosrecents",
                "io.github.labmaker.homeindicator",
                "io.github.labmaker.chargering",
                "io.github.labmaker.gallerymemories",
                "io.github.labmaker.settingslayout");

        // The wrapper makes any later put on KNOWN throw UnsupportedOperationException.
        return Collections.unmodifiableMap(table);
    }

    /**
     * Adds every listed package under one category and rejects any package already claimed by any
     * group. This includes a repeat inside the same call, detected from the value that HashMap.put
     * returns.
     */
    private static void put(Map<String, String> table, String category, String... packageNames) {
        for (String packageName : packageNames) {
            String previous = table.put(packageName, category);
            // A non-null previous value means the key already existed. The new category has
            // already overwritten it when the exception aborts initialization.
            if (previous != null) {
                throw new IllegalStateException("Duplicate app category: " + packageName);
            }
        }
    }

    /**
     * Resolution order is the exact package match first, then the platform category. A listed
     * package returns its table label whatever androidCategory says, and an unlisted one with
     * CATEGORY_GAME returns GAMES. A null packageName finds no entry and falls through to the
     * switch.
     */
    static String category(String packageName, int androidCategory) {
        String known = KNOWN.get(packageName);
        if (known != null) {
            return known;
        }
        switch (androidCategory) {
            case ApplicationInfo.CATEGORY_GAME:
                return GAMES;
            case ApplicationInfo.CATEGORY_AUDIO:
                return MUSIC;
            case ApplicationInfo.CATEGORY_IMAGE:
            // Image and video apps share one label.
            case ApplicationInfo.CATEGORY_VIDEO:
                return PHOTO_VIDEO;
            case ApplicationInfo.CATEGORY_SOCIAL:
                return SOCIAL;
            case ApplicationInfo.CATEGORY_NEWS:
                return INFORMATION;
            case ApplicationInfo.CATEGORY_MAPS:
                return TRAVEL;
            case ApplicationInfo.CATEGORY_PRODUCTIVITY:
                return WORK;
            case ApplicationInfo.CATEGORY_ACCESSIBILITY:
                return UTILITIES;
            // CATEGORY_UNDEFINED and any platform category without a case here end up in OTHER.
            default:
                return OTHER;
        }
    }
}
