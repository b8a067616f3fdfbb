/*
 * Translates a small fixed set of English UI strings according to the device locale. getString
 * reads the locale from the context's configuration and picks one of eight two-column tables,
 * where the first column holds the English key and the second its translation. It then scans that
 * table for the key. When the locale has no table or the key has no row, the key itself is
 * returned, so English acts as the default.
 */
package com.norrelio.adapi.android;

import android.content.Context;
import android.util.Log;

public class MultiLangStrings {
    
    /**
     * Each row is {English key, translation}; all eight tables hold the same six keys, and a key
     * present in only some tables is translated only for those locales while the others return the
     * key.
     */
    static String esTable[][] = {
            { "Welcome", "Bienvenido" },
            { "Basic settings", "Configuraci\u00f3n b\u00e1sica" },
            { "Start in %1$ds", "Inicio en %1$d segundos" },
            { "Login failed", "Registro fall\u00f3" },
            { "Password is not correct", "Contrase\u00f1a incorrecta" },
            { "Password", "Contrase\u00f1a" }
    };
    
    static String jaTable[][] = {
        { "Welcome", "\u3088\u3046\u3053\u305d" },
        { "Basic settings", "\u57fa\u672c\u8a2d\u5b9a" },
        { "Start in %1$ds", "%1$d\u79d2\u5f8c\u306b\u958b\u59cb" },
        { "Login failed", "\u30ed\u30b0\u30a4\u30f3\u306b\u5931\u6557\u3057\u307e\u3057\u305f" },
        { "Password is not correct", "\u30d1\u30b9\u30ef\u30fc\u30c9\u304c\u6b63\u3057\u304f\u3042\u308a\u307e\u305b\u3093" },
        { "Password", "\u30d1\u30b9\u30ef\u30fc\u30c9" }
    };
    
    static String ptTable[][] = {
        { "Welcome", "Bem-vindo" },
        { "Basic settings", "Configura\u00e7\u00f5es B\u00e1sicas" },
        { "Start in %1$ds", "Come\u00e7ar em %1$d segundos" },
        { "Login failed", "Registro falhou" },
        { "Password is not correct", "Senha incorrecta" },
        { "Password", "Senha" }
    };

    /**
     * Read by getStringsForZH for the zh_CN locale.
     */
    static String cnTable[][] = {
        { "Welcome", "\u6b61\u8fce" },
        { "Basic settings", "\u57fa\u672c\u8bbe\u7f6e" },
        { "Start in %1$ds", "%1$d\u79d2\u5f8c\u958b\u59cb" },
        { "Login failed", "\u767b\u5165\u5931\u6557" },
        { "Password is not correct", "\u5bc6\u78bc\u932f\u8aa4" },
        { "Password", "\u5bc6\u78bc" }
    };

    /**
     * Read by getStringsForTW for the zh_TW locale.
     */
    static String twTable[][] = {
        { "Welcome", "\u6b61\u8fce" },
        { "Basic settings", "\u57fa\u672c\u8a2d\u5b9a" },
        { "Start in %1$ds", "%1$d\u79d2\u5f8c\u958b\u59cb" },
        { "Login failed", "\u767b\u5165\u5931\u6557" },
        { "Password is not correct", "\u5bc6\u78bc\u932f\u8aa4" },
        { "Password", "\u5bc6\u78bc" }
    };

    static String deTable[][] = {
            { "Welcome", "Willkommen" },
            { "Basic settings", "Grundeinstellungen" },
            { "Start in %1$ds", "Beginnt in %1$d Sek." },
            { "Login failed", "Anmeldung fehlgeschlagen" },
            { "Password is not correct", "Das Passwort ist nicht korrekt" },
            { "Password", "Passwort" }
    };

    /**
     * The placeholder stays in the returned text for a later format call; with fr_FR, "Start in
     * %1$ds" gives "Commence dans %1$d s", which String.format with 5 turns into "Commence dans 5
     * s".
     */
    static String frTable[][] = {
            { "Welcome", "Bienvenue" },
            { "Basic settings", "R\u00e9glages de base" },
            { "Start in %1$ds", "Commence dans %1$d s" },
            { "Login failed", "Connexion \u00e9chou\u00e9e" },
            { "Password is not correct", "Le mot de passe est incorrect" },
            { "Password", "Mot de passe" }
    };

    static String nlTable[][] = {
        { "Welcome", "Welkom" },
        { "Basic settings", "Basisinstellingen" },
        { "Start in %1$ds", "Start i %1$ds" },
        { "Login failed", "Inloggen mislukt" },
            { "Password is not correct", "Wachtwoord is niet correct" },
            { "Password", "Wachtwoord" }
    };



    /**
     * Matching uses the full locale string, such as ja_JP, compared without regard to case, so a
     * locale like ja alone or es_MX matches no branch and returns id unchanged. With de_DE and id
     * "Password", the scan reaches the sixth row and returns "Passwort".
     */
    public static String getString(Context ctx, String id) {
        String result = null;
        // Locale.toString joins language and country with an underscore, the form the branches
        // below compare against.
        String lang = ctx.getResources().getConfiguration().locale.toString();
        Log.d("MultiLangStrings", "lang - " + lang);
        if (lang == null) {
            lang = "en";
        }

        if (lang.equalsIgnoreCase("es_ES")) {
            result = getStringsForES(id);
        } else if (lang.equalsIgnoreCase("ja_JP")) {
            result = getStringsForJA(id);
        } else if (lang.equalsIgnoreCase("pt_BR")) {
            result = getStringsForPT(id);
        } else if (lang.equalsIgnoreCase("zh_CN")) {
            result = getStringsForZH(id);
        } else if (lang.equalsIgnoreCase("zh_TW")) {
            result = getStringsForTW(id);
        } else if (lang.equalsIgnoreCase("de_DE")) {
            result = getStringsForDE(id);
        } else if (lang.equalsIgnoreCase("fr_FR")) {
            result = getStringsForFR(id);
        } else if (lang.equalsIgnoreCase("nl_NL")) {
            result = getStringsForNL(id);
        }
        // Also covers a null id: equalsIgnoreCase(null) is false for every row, so result stays
        // null and the null id is returned.
        if (result == null || result.isEmpty()) {
            result = id;
        }
        return result;
    }
    
    
    /**
     * Linear scan in which the first row whose key equals id, ignoring case, wins, so "password"
     * and "PASSWORD" both find the Password row; it returns null when no row matches, which
     * getString turns into the id.
     */
    private static String getStringsForES(String id) {
        String result = null;
        for (int i = 0; i < esTable.length; i++) {
            if (esTable[i][0].equalsIgnoreCase(id)) {
                result = esTable[i][1];
                break;
            }
        }
        return result;
    }
    
    /**
     * Same scan as getStringsForES over jaTable; the other getStringsFor methods differ only in
     * the table they read.
     */
    private static String getStringsForJA(String id) {
        String result = null;
        for (int i = 0; i < jaTable.length; i++) {
            if (jaTable[i][0].equalsIgnoreCase(id)) {
                result = jaTable[i][1];
                break;
            }
        }
        return result;
    }
    
    private static String getStringsForPT(String id) {
        String result = null;
        for (int i = 0; i < ptTable.length; i++) {
            if (ptTable[i][0].equalsIgnoreCase(id)) {
                result = ptTable[i][1];
                break;
            }
        }
        return result;
    }
    
    private static String getStringsForZH(String id) {
        String result = null;
        for (int i = 0; i < cnTable.length; i++) {
            if (cnTable[i][0].equalsIgnoreCase(id)) {
                result = cnTable[i][1];
                break;
            }
        }
        return result;
    }

    private static String getStringsForTW(String id) {
        String result = null;
        for (int i = 0; i < twTable.length; i++) {
            if (twTable[i][0].equalsIgnoreCase(id)) {
                result = twTable[i][1];
                break;
            }
        }
        return result;
    }

    private static String getStringsForDE(String id) {
        String result = null;
        for (int i = 0; i < deTable.length; i++) {
            if (deTable[i][0].equalsIgnoreCase(id)) {
                result = deTable[i][1];
                break;
            }
        }
        return result;
    }

    private static String getStringsForFR(String id) {
        String result = null;
        for (int i = 0; i < frTable.length; i++) {
            if (frTable[i][0].equalsIgnoreCase(id)) {
                result = frTable[i][1];
                break;
            }
        }
        return result;
    }

    private static String getStringsForNL(String id) {
        String result = null;
        for (int i = 0; i < nlTable.length; i++) {
            if (nlTable[i][0].equalsIgnoreCase(id)) {
                result = nlTable[i][1];
                break;
            }
        }
        return result;
    }

}
