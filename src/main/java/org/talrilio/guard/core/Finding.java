package org.talrilio.guard.core;

import java.util.ArrayList;
import java.util.List;

/**
 * One result of a check: what was found, how bad it is, and what to do about it.
 */
public final class Finding {

    /** Severities, most serious first: "critical", "high", "medium", "low", "info". */
    private static final String[] SEVERITIES = {"critical", "high", "medium", "low", "info"};

    /** Points each severity adds to the risk score; info adds none, so a clean phone scores 0. */
    private static final int[] WEIGHTS = {10, 6, 3, 1, 0};

    public final String id;
    public final String title;
    public final String severity;
    public final String category;
    public final String detail;
    public final String recommendation;
    public final List<String> evidence;

    public Finding(String id, String title, String severity, String category, String detail,
                   String recommendation, List<String> evidence) {
        this.id = id;
        this.title = title;
        this.severity = severity;
        this.category = category;
        this.detail = detail;
        this.recommendation = recommendation;
        this.evidence = evidence;
    }

    /** A finding with no evidence lines. */
    public static Finding of(String id, String title, String severity, String category, String detail,
                             String recommendation) {
        return new Finding(id, title, severity, category, detail, recommendation, new ArrayList<String>());
    }

    /** Sort order: critical is 0, info is 4, an unknown severity sorts last. */
    public static int rank(String severity) {
        for (int i = 0; i < SEVERITIES.length; i++) {
            if (SEVERITIES[i].equals(severity)) return i;
        }
        return SEVERITIES.length;
    }

    /** Points added to the risk score; an unknown severity adds none. */
    public static int weight(String severity) {
        int r = rank(severity);
        return r < WEIGHTS.length ? WEIGHTS[r] : 0;
    }

    /** Score bands of 25 points each, and their colours from the HTML report's palette (--ok, --warn, --hi, --bad). */
    private static final String[] BANDS = {"low", "moderate", "high", "critical"};
    private static final int[] BAND_COLORS = {0xFF28D17C, 0xFFFFB020, 0xFFFF7A45, 0xFFFF3B5C};

    private static int bandIndex(int score) {
        return Math.max(0, Math.min(BANDS.length - 1, score / 25));
    }

    /** The word for a 0..100 score. */
    public static String band(int score) {
        return BANDS[bandIndex(score)];
    }

    /** The band's ARGB colour. */
    public static int bandColor(int score) {
        return BAND_COLORS[bandIndex(score)];
    }
}
