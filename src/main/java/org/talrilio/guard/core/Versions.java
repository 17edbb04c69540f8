package org.talrilio.guard.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Извлечение затронутого диапазона версий из текстового описания уязвимости
 * ("… before 12.1 …", "… through 15.0 …" и т.п.) и сравнение версий
 * по числовым сегментам.
 *
 * <p>Правило хранится как (op, version): "затронуто, если версия op version".
 * Например "&lt; 12.1".
 */
public final class Versions {

    private Versions() {}

    /** Номер версии: от двух до четырёх числовых сегментов через точку. */
    private static final String VNUM = "\\d+(?:\\.\\d+){1,3}";

    /** Одна найденная граница диапазона: операция и версия. Значит затронуты версии {@code op version}. */
    public static final class Rule {
        public final String op;       // "<" | "<=" | ">=" | ">" | "=="
        public final String version;  // граница
        /**
         * The constructor is package-private, so only code in this package, such as
         * ScanReport.fromJson, builds rules.
         */
        Rule(String op, String version) { this.op = op; this.version = version; }
        @Override public String toString() { return op + " " + version; }
    }

    private static final Pattern VERSION = Pattern.compile(VNUM);

    /** Фразы, задающие границу диапазона. op задаёт смысл границы, null — вывод по наличию "=". */
    private static final Phrasing[] PATTERNS = {
            // строго до X или до X включительно
            new Phrasing("(?i)before\\s+(?:version\\s+)?(" + VNUM + ")", "<", 1),
            new Phrasing("(?i)prior to\\s+(?:version\\s+)?(" + VNUM + ")", "<", 1),
            new Phrasing("(?i)earlier than\\s+(?:version\\s+)?(" + VNUM + ")", "<", 1),
            new Phrasing("(?i)through\\s+(?:version\\s+)?(" + VNUM + ")", "<=", 1),
            new Phrasing("(?i)up to\\s+(?:and including\\s+)?(?:version\\s+)?(" + VNUM + ")", "<=", 1),
            new Phrasing("(?i)versions?\\s+(" + VNUM + ")\\s+and\\s+earlier", "<=", 1),
            new Phrasing("(?i)versions?\\s+(" + VNUM + ")\\s+and\\s+(?:up|later)", ">=", 1),
            // диапазон X–Y: граница включительно → Y
            new Phrasing("(?i)versions?\\s+" + VNUM + "\\s*(?:to|through|-)\\s*(?:version\\s+)?(" + VNUM + ")", "<=", 1),
            // строго ниже
            new Phrasing("(?i)less than\\s+(" + VNUM + ")", "<", 1),
            // редкий хвост: операция пишется явно
            new Phrasing("(?i)(<\\s*=?)\\s*(" + VNUM + ")", null, 2),
            // "fixed in X" без операции — всё, что младше X, затронуто
            new Phrasing("(?i)fixed in\\s+(" + VNUM + ")", "<", 1),
    };

    /** Разбираем текст описания → правило или null, если диапазона нет. */
    public static Rule parse(String text) {
        if (text == null || text.isEmpty()) return null;
        // PATTERNS is tried in order and the first phrasing that matches wins. For "before 2.0
        // through 3.0" the rule is < 2.0. Only the first occurrence of each phrasing is checked.
        // If its group fails looksLikeVersion, the next phrasing is tried, not the next
        // occurrence.
        for (Phrasing p : PATTERNS) {
            Matcher m = p.re.matcher(text);
            if (m.find()) {
                String v = m.group(p.group);
                if (!looksLikeVersion(v)) continue;
                String op = p.op;
                // Only the explicit-operator phrasing has a null op, and its group 1 holds the
                // operator text. "<= 3.2" gives <=, and "< 3.2" gives <.
                if (op == null) op = m.group(1).contains("=") ? "<=" : "<";
                return new Rule(op, v);
            }
        }
        return null;
    }

    private static boolean looksLikeVersion(String s) {
        if (s == null || s.isEmpty()) return false;
        int dots = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '.') dots++;
            else if (!Character.isDigit(c)) return false;
        }
        // A dot is required, so a bare number such as 12 is rejected.
        return dots >= 1;
    }

    // ---------- сравнение версий ----------

    /** Сравнить две dotted-версии: -1 / 0 / +1. Сегменты по номеру, отсутствующие = 0. */
    public static int compare(String a, String b) {
        String[] x = split(a);
        String[] y = split(b);
        // Missing trailing segments count as 0, so 1.2 equals 1.2.0. Segments compare as numbers,
        // so 1.10 is greater than 1.9.
        int n = Math.max(x.length, y.length);
        for (int i = 0; i < n; i++) {
            long xi = i < x.length ? num(x[i]) : 0;
            long yi = i < y.length ? num(y[i]) : 0;
            if (xi != yi) return xi < yi ? -1 : 1;
        }
        return 0;
    }

    private static String[] split(String v) {
        // Null gives no segments and compares like 0.
        if (v == null) return new String[0];
        v = v.trim();
        // отбрасываем суффикс — берём голову до первого '-'
        int cut = v.indexOf('-');
        // The check cut > 0 leaves a string that starts with '-' unchanged. For example, 2.3-beta
        // becomes 2.3.
        if (cut > 0) v = v.substring(0, cut);
        return v.split("\\.");
    }

    private static long num(String s) {
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Only leading digits count, so 4rc1 gives 4 and a segment starting with a letter
            // gives 0.
            if (Character.isDigit(c)) d.append(c); else break;
        }
        if (d.length() == 0) return 0;
        // Digits too long for a long give 0 rather than an exception.
        try { return Long.parseLong(d.toString()); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Попадает ли установленная версия в правило?
     *
     * @return true — версия удовлетворяет условию {@code op version};
     *         false — не удовлетворяет, версия или правило отсутствуют, либо операция неизвестна.
     */
    public static boolean satisfies(String installed, Rule rule) {
        if (installed == null || rule == null) return false;
        int c = compare(installed, rule.version);
        if ("<".equals(rule.op)) return c < 0;
        if ("<=".equals(rule.op)) return c <= 0;
        if (">".equals(rule.op)) return c > 0;
        if (">=".equals(rule.op)) return c >= 0;
        if ("==".equals(rule.op)) return c == 0;
        // An unrecognised op never matches.
        return false;
    }

    /** Первая найденная версия в строке; null, если версии нет. */
    public static String firstVersion(String text) {
        if (text == null) return null;
        Matcher m = VERSION.matcher(text);
        return m.find() ? m.group() : null;
    }

    /** Фраза-граница: регулярка, операция или null, номер группы с версией. */
    private static final class Phrasing {
        final Pattern re; final String op; final int group;
        Phrasing(String regex, String op, int group) {
            this.re = Pattern.compile(regex); this.op = op; this.group = group;
        }
    }
}
