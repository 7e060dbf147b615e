/*
 * Builds self-contained HTML popup cards, styled with inline CSS, for map markers that describe
 * nation territory, villages, wars, siege rings and keeps, war objectives, and alliance or rivalry
 * links. Each public builder fills a fresh StringBuilder. It starts the outer card either through
 * open or with an equivalent header written inline, then appends a row of pills and optional
 * divider sections. It finishes with close, which appends the single closing tag for the card div.
 * The class holds no state beyond constant style strings, so any builder can be called from
 * anywhere in any order.
 */
package dev.zendenex.wnbluemap.util;

import dev.zendenex.warringnations.api.ActiveWarView;
import dev.zendenex.warringnations.api.ObjectiveProgressView;
import dev.zendenex.warringnations.api.SiegeRingView;
import dev.zendenex.warringnations.api.SiegeStatusView;
import dev.zendenex.wnbluemap.wn.NationInfo;
import dev.zendenex.wnbluemap.wn.VillageInfo;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

/**
 * Static-only helper; the private constructor blocks instantiation.
 */
public final class PopupHtml {

    /**
     * Shared inline-CSS fragments. Each ends with a semicolon because callers sometimes append
     * further declarations straight after one, as with MEMBER plus "margin-top:3px;".
     */
    private static final String CARD =
            "font-family:system-ui,sans-serif;min-width:230px;max-width:320px;"
                    + "padding:12px 14px;background:#1b1d22;color:#e8eaed;border-radius:10px;"
                    + "line-height:1.45;border:1px solid rgba(255,255,255,.08);"
                    + "box-shadow:0 6px 24px rgba(0,0,0,.45);";
    private static final String ACCENT =
            "width:4px;border-radius:2px;margin-right:10px;align-self:stretch;";
    private static final String TITLE = "font-weight:650;font-size:15px;color:#fff;";
    private static final String SUB = "font-size:11px;color:#9aa0a6;margin-top:1px;";
    private static final String PILLS = "display:flex;flex-wrap:wrap;gap:6px;margin:11px 0 4px;";
    private static final String PILL =
            "background:#25272e;border:1px solid #34363d;border-radius:6px;"
                    + "padding:3px 8px;font-size:11px;color:#c3c7cc;";
    private static final String MEMBER =
            "display:flex;align-items:center;gap:8px;margin-top:6px;font-size:12px;color:#cdd1d6;";
    private static final String AVATAR =
            "width:16px;height:16px;border-radius:3px;background:#33353c;";
    private static final String DIVIDER =
            "margin-top:10px;padding-top:9px;border-top:1px solid #2c2e35;";

    private PopupHtml() {
    }

    public static String territory(NationInfo n, String dimName, int regionNumber, int regionChunks,
                                   double centreX, double centreZ) {
        // Uses default display limits of 8 roster names and 5 names per relation row.
        return territory(n, dimName, regionNumber, regionChunks, centreX, centreZ, 8, 5);
    }

    public static String territory(NationInfo n, String dimName, int regionNumber, int regionChunks,
                                   double centreX, double centreZ, int rosterDisplayLimit,
                                   int relationDisplayLimit) {
        StringBuilder h = new StringBuilder();
        // The subtitle reaches open unescaped, so only dimName is escaped here; the number and
        // separator are generated text.
        open(h, n, "Region #" + regionNumber + " · " + esc(dimName));

        h.append("<div style=\"").append(PILLS).append("\">");
        pill(h, tierLabel(n));
        pill(h, regionChunks + (regionChunks == 1 ? " chunk" : " chunks"));
        pill(h, area(regionChunks));
        // The (int) casts truncate toward zero, so a centre of -12.7 shows as -12.
        pill(h, "X " + (int) centreX + ", Z " + (int) centreZ);
        // Pill text is escaped inside pill, so capital and bloc names need no escaping here.
        if (n.hasCapital()) pill(h, "🏛 " + n.capitalName());
        if (n.hasBloc())    pill(h, "🛡 " + n.blocName());
        h.append("</div>");

        leaderAndMembers(h, n, rosterDisplayLimit);
        if (n.hasRelations()) diplomacy(h, n, relationDisplayLimit);
        if (n.atWar())      warBanner(h);
        return close(h);
    }

    private static String tierLabel(NationInfo n) {
        // A null or blank tier name falls back to the numeric level, e.g. "Tier 3"; otherwise the
        // tier weight is shown as well.
        if (n.tierName() == null || n.tierName().isBlank()) return "Tier " + n.level();
        return n.tierName() + " · ×" + n.tierWeight() + " war power";
    }

    private static void diplomacy(StringBuilder h, NationInfo n, int relationDisplayLimit) {
        h.append("<div style=\"").append(DIVIDER).append("\">");
        relationRow(h, "Allies", n.allyNames(), "#7fe0a0", relationDisplayLimit);
        relationRow(h, "Enemies", n.enemyNames(), "#ffb3b3", relationDisplayLimit);
        h.append("</div>");
    }

    private static void relationRow(StringBuilder h, String label, List<String> names,
                                    String color, int relationDisplayLimit) {
        // An empty list writes nothing, not even its label, so diplomacy can render only one of
        // the two rows.
        if (names.isEmpty()) return;
        h.append("<div style=\"font-size:11px;color:#9aa0a6;margin-top:2px;\">").append(label)
                .append("</div>");
        h.append("<div style=\"font-size:12px;color:").append(color).append(";margin-top:2px;\">");
        // Shows at most relationDisplayLimit names; with 7 allies and a limit of 5, two are
        // summarised as " + 2 more".
        int limit = Math.min(names.size(), relationDisplayLimit);
        for (int i = 0; i < limit; i++) {
            if (i > 0) h.append(", ");
            h.append(esc(names.get(i)));
        }
        int more = names.size() - limit;
        if (more > 0) {
            h.append("<span style=\"color:#9aa0a6;\">").append(" + ").append(more).append(" more")
                    .append("</span>");
        }
        h.append("</div>");
    }

    /**
     * Writes its own header rather than calling open, because VillageInfo is not a NationInfo; the
     * card div still ends through close.
     */
    public static String village(VillageInfo v, String dimName, int regionNumber, int regionChunks,
                                 double centreX, double centreZ) {
        StringBuilder h = new StringBuilder();
        h.append("<div style=\"").append(CARD).append("\">");

        h.append("<div style=\"display:flex;align-items:center;\">");
        h.append("<div style=\"").append(ACCENT).append("background:")
                .append(hex(v.colorRgb())).append(";\"></div>");
        h.append("<div><div style=\"").append(TITLE).append("\">🏘 ").append(esc(v.name()))
                .append("</div>");
        h.append("<div style=\"").append(SUB).append("\">Region #").append(regionNumber)
                .append(" · ").append(esc(dimName)).append("</div></div></div>");

        h.append("<div style=\"").append(PILLS).append("\">");
        // A standalone village has no owning nation, so the owner name is read only in the other
        // branch.
        pill(h, v.standalone() ? "Standalone village" : "Village of " + v.owningNationName());
        pill(h, regionChunks + (regionChunks == 1 ? " chunk" : " chunks"));
        pill(h, area(regionChunks));
        pill(h, "X " + (int) centreX + ", Z " + (int) centreZ);
        h.append("</div>");

        h.append("<div style=\"").append(DIVIDER).append("\">");
        h.append("<div style=\"font-size:11px;color:#9aa0a6;\">Leader</div>");
        h.append("<div style=\"").append(MEMBER).append("margin-top:3px;\">");
        h.append(avatar(v.leaderName())).append("<span style=\"color:#fff;\">")
                .append(esc(v.leaderName())).append("</span></div>");
        // Shows only the member count; unlike the nation card, no member names are listed.
        h.append("<div style=\"").append(SUB).append("margin-top:6px;\">").append(v.memberCount())
                .append(v.memberCount() == 1 ? " member" : " members").append("</div>");
        h.append("</div>");

        if (v.underSiege()) siegeBanner(h, v.siegeAttackerName());
        return close(h);
    }

    private static void siegeBanner(StringBuilder h, String attackerName) {
        h.append("<div style=\"").append(DIVIDER)
                .append("font-size:12px;color:#ff8a8a;\">").append("⚔️ Under siege by ")
                .append(esc(attackerName)).append("</div>");
    }

    public static String war(NationInfo n, List<ActiveWarView> wars, String dimName) {
        // Supplies a lookup that always returns empty, so no siege line appears under any war row.
        return war(n, wars, dimName, id -> java.util.Optional.empty());
    }

    public static String war(NationInfo n, List<ActiveWarView> wars, String dimName,
                             Function<UUID, Optional<SiegeStatusView>> siegeStatusLookup) {
        StringBuilder h = new StringBuilder();
        open(h, n, "Contested frontline · " + esc(dimName));

        h.append("<div style=\"").append(PILLS).append("\">");
        pill(h, tierLabel(n));
        pill(h, n.claimCount() + (n.claimCount() == 1 ? " chunk" : " chunks"));
        h.append("</div>");

        h.append("<div style=\"").append(DIVIDER).append("\">");
        // With no war entries, a generic line still shows that the nation is at war.
        if (wars.isEmpty()) {
            h.append("<div style=\"font-size:12px;color:#ff8a8a;\">⚔️ At war with an enemy nation</div>");
        } else {
            // Each war's id is passed to the lookup, and any siege status found is drawn beneath
            // that war's row.
            for (ActiveWarView w : wars) warRow(h, n, w, siegeStatusLookup.apply(w.warId()));
        }
        h.append("</div>");
        return close(h);
    }

    private static void warRow(StringBuilder h, NationInfo n, ActiveWarView w,
                               java.util.Optional<SiegeStatusView> siege) {
        // A null opponent name falls back to "an enemy nation" in the heading and also forces the
        // opposing score to 0.
        String opponent = w.opponentNameOf(n.id());
        h.append("<div style=\"margin-top:7px;\">");
        h.append("<div style=\"font-size:12px;color:#ff8a8a;\">").append("⚔️ vs <b style=\"color:#ffb3b3;\">")
                .append(esc(opponent == null ? "an enemy nation" : opponent)).append("</b></div>");

        // Before fighting starts, no score line is drawn, only a mobilizing note.
        if (!w.fightingStarted()) {
            h.append("<div style=\"").append(SUB).append("\">")
                    .append("Mobilizing · war declared, fighting has not started").append("</div>");
        } else {
            int mine = w.scoreOf(n.id());
            // The opposing score is the combined total minus this nation's own score; with
            // attacker 12, defender 7 and mine 7, theirs is 12 and the verdict is "behind".
            int theirs = opponent == null ? 0 : w.attackerScore() + w.defenderScore() - mine;
            boolean leading = mine > theirs;
            // A tie gives "level" in neutral grey; otherwise the verdict is green when leading and
            // red when behind.
            String verdict = mine == theirs ? "level" : (leading ? "leading" : "behind");
            String verdictColor = mine == theirs ? "#c3c7cc" : (leading ? "#7fe0a0" : "#ffb3b3");
            h.append("<div style=\"font-size:13px;color:#e8eaed;margin-top:3px;\">")
                    .append("<b>").append(mine).append("</b>")
                    .append("<span style=\"color:#9aa0a6;\"> &ndash; </span>")
                    .append("<b>").append(theirs).append("</b>")
                    .append("<span style=\"color:").append(verdictColor).append(";font-size:11px;\"> ")
                    .append(verdict).append("</span></div>");
        }

        // The subtitle gives the war model and the elapsed time, e.g. "Total war · 3h in".
        h.append("<div style=\"").append(SUB).append("\">").append(esc(warTypeLabel(w)))
                .append(" · ").append(coarseDuration(w.elapsedMillis())).append("</div>");

        siege.ifPresent(s -> siegeLine(h, s));
        h.append("</div>");
    }

    private static void siegeLine(StringBuilder h, SiegeStatusView s) {
        // No rings means no siege line at all.
        if (s.rings().isEmpty()) return;
        long fallen = s.rings().stream().filter(r -> r.fallen()).count();
        boolean allFallen = fallen == s.rings().size();
        h.append("<div style=\"").append(SUB).append("\">🏰 ");
        // Once every ring has fallen, the line switches from a ring count, e.g. "2 of 3 rings
        // fallen", to the time the keep has been held.
        if (allFallen) {
            h.append("Rings breached · holding the keep ")
                    .append(coarseDuration(s.keepHeldTicks() * 50L));
        } else {
            h.append(fallen).append(" of ").append(s.rings().size())
                    .append(s.rings().size() == 1 ? " ring" : " rings").append(" fallen");
        }
        h.append("</div>");
    }

    public static String siegeRing(NationInfo defender, ActiveWarView w, SiegeRingView ring) {
        StringBuilder h = new StringBuilder();
        // opponentLabel is escaped here because open inserts the subtitle as raw HTML.
        open(h, defender, "Siege ring " + ring.index() + " · vs " + esc(opponentLabel(defender, w)));
        h.append("<div style=\"").append(PILLS).append("\">");
        pill(h, ring.fallen() ? "Fallen" : "Standing");
        pill(h, ring.chunks().size() + (ring.chunks().size() == 1 ? " chunk" : " chunks"));
        h.append("</div>");
        return close(h);
    }

    public static String siegeKeep(NationInfo defender, ActiveWarView w, SiegeStatusView status) {
        StringBuilder h = new StringBuilder();
        open(h, defender, "Siege keep · vs " + esc(opponentLabel(defender, w)));
        h.append("<div style=\"").append(PILLS).append("\">");
        // The non-empty check matters because allMatch returns true on an empty stream; without
        // it, a keep with no rings would show the keep-hold phase instead of "Behind 0 rings".
        boolean allFallen = !status.rings().isEmpty()
                && status.rings().stream().allMatch(SiegeRingView::fallen);
        pill(h, allFallen ? "Keep-hold phase"
                : ("Behind " + status.rings().size() + (status.rings().size() == 1 ? " ring" : " rings")));
        if (allFallen) pill(h, "Held " + coarseDuration(status.keepHeldTicks() * 50L));
        h.append("</div>");
        return close(h);
    }

    public static String objective(NationInfo defender, ActiveWarView w, ObjectiveProgressView obj) {
        StringBuilder h = new StringBuilder();
        String typeLabel = objectiveTypeLabel(obj.type());
        open(h, defender, typeLabel + " · vs " + esc(opponentLabel(defender, w)));
        h.append("<div style=\"").append(PILLS).append("\">");
        // The tier is shown one-based, so tier 0 displays as "Tier 1".
        pill(h, "Tier " + (obj.tier() + 1));
        // A null type is mapped to "" because a switch on a null String throws
        // NullPointerException; such objectives fall into the default branch.
        switch (obj.type() == null ? "" : obj.type()) {
            case "DESTRUCTIBLE" -> pill(h, obj.health() + " HP");
            case "PAYLOAD" -> pill(h, "Waypoint " + obj.waypoint());
            // Every type other than destructible or payload is shown by who holds it:
            // "Uncontested" for no holder, the defender's name if the defender holds it, and
            // otherwise the opponent label.
            default -> {
                String holderName = obj.holder() == null ? "Uncontested"
                        : (obj.holder().equals(defender.id()) ? defender.name() : opponentLabel(defender, w));
                pill(h, "Held by " + holderName);
            }
        }
        if (obj.resolved()) pill(h, "Resolved");
        h.append("</div>");
        return close(h);
    }

    /**
     * Turns an upper-snake type into sentence case, e.g. "CONTROL_POINT" becomes "Control point";
     * null or blank gives "Objective".
     */
    private static String objectiveTypeLabel(String rawType) {
        if (rawType == null || rawType.isBlank()) return "Objective";
        String spaced = rawType.replace('_', ' ').toLowerCase(java.util.Locale.ROOT);
        return Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }

    private static String opponentLabel(NationInfo n, ActiveWarView w) {
        String opponent = w.opponentNameOf(n.id());
        return opponent == null ? "an enemy nation" : opponent;
    }

    /**
     * Package-private. Underscores and hyphens become spaces before trimming, so a model of "__"
     * trims to empty and falls back to "War".
     */
    static String warTypeLabel(ActiveWarView w) {
        String raw = w.model();
        if (raw == null || raw.isBlank()) return "War";
        String spaced = raw.replace('_', ' ').replace('-', ' ').trim().toLowerCase(java.util.Locale.ROOT);
        if (spaced.isEmpty()) return "War";
        return Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }

    /**
     * Rounds down to whole units and clamps negatives to zero. 0 or 1 minute gives "just started",
     * 45 minutes gives "45m in", 90 minutes gives "1h in", 25 hours gives "1 day in" and 50 hours
     * gives "2 days in".
     */
    static String coarseDuration(long millis) {
        long minutes = Math.max(0, millis / 60000L);
        if (minutes < 60) {
            return minutes <= 1 ? "just started" : minutes + "m in";
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return hours + "h in";
        }
        long days = hours / 24;
        return days + (days == 1 ? " day in" : " days in");
    }

    public static String alliance(NationInfo a, NationInfo b) {
        return relationLine(a, b, "🤝 Alliance", "Sworn to defend each other.");
    }

    public static String rivalry(NationInfo a, NationInfo b) {
        return relationLine(a, b, "⚔ Rivalry",
                "Declared enemies. This is a standing diplomatic posture, not an active war.");
    }

    /**
     * Builds a card without a colour accent. The title and note are fixed strings from the two
     * callers, and both nations appear as escaped pills.
     */
    private static String relationLine(NationInfo a, NationInfo b, String title, String note) {
        StringBuilder h = new StringBuilder();
        h.append("<div style=\"").append(CARD).append("\">");
        h.append("<div style=\"").append(TITLE).append("\">").append(title).append("</div>");
        h.append("<div style=\"").append(PILLS).append("margin-top:9px;\">");
        pill(h, a.name() + " · " + shortTier(a));
        pill(h, b.name() + " · " + shortTier(b));
        h.append("</div>");
        h.append("<div style=\"").append(SUB).append("margin-top:8px;\">").append(esc(note))
                .append("</div>");
        return close(h);
    }

    /**
     * Same fallback as tierLabel, but without the war-power weight.
     */
    private static String shortTier(NationInfo n) {
        return (n.tierName() == null || n.tierName().isBlank()) ? "Tier " + n.level() : n.tierName();
    }

    /**
     * Leaves the outer card div open, so every caller must finish with close. The subtitle is
     * appended verbatim, so callers must escape any user text they place in it.
     */
    private static void open(StringBuilder h, NationInfo n, String subtitle) {
        h.append("<div style=\"").append(CARD).append("\">");
        h.append("<div style=\"display:flex;align-items:center;\">");
        h.append("<div style=\"").append(ACCENT).append("background:")
                .append(hex(n.colorRgb())).append(";\"></div>");
        h.append("<div><div style=\"").append(TITLE).append("\">").append(esc(n.name()))
                .append("</div>");
        h.append("<div style=\"").append(SUB).append("\">").append(subtitle)
                .append("</div></div></div>");
    }

    private static void leaderAndMembers(StringBuilder h, NationInfo n, int rosterDisplayLimit) {
        h.append("<div style=\"").append(DIVIDER).append("\">");
        h.append("<div style=\"font-size:11px;color:#9aa0a6;\">Leader</div>");
        h.append("<div style=\"").append(MEMBER).append("margin-top:3px;\">");
        h.append(avatar(n.leaderName())).append("<span style=\"color:#fff;\">")
                .append(esc(n.leaderName())).append("</span></div>");

        // When no member names are present, the whole members block is skipped, even if
        // memberCount is non-zero.
        List<String> members = n.memberNames();
        if (!members.isEmpty()) {
            h.append("<div style=\"font-size:11px;color:#9aa0a6;margin-top:9px;\">Members (")
                    .append(n.memberCount()).append(")</div>");
            int limit = Math.min(members.size(), rosterDisplayLimit);
            for (int i = 0; i < limit; i++) {
                h.append("<div style=\"").append(MEMBER).append("\">")
                        .append(avatar(members.get(i))).append("<span>")
                        .append(esc(members.get(i))).append("</span></div>");
            }
            // The overflow count is based on memberCount rather than the list size. With 20
            // members and 8 names shown, it reads "+ 12 more".
            int more = n.memberCount() - limit;
            if (more > 0) {
                h.append("<div style=\"").append(SUB).append("margin-top:6px;\">+ ")
                        .append(more).append(" more</div>");
            }
        }
        h.append("</div>");
    }

    private static void warBanner(StringBuilder h) {
        h.append("<div style=\"").append(DIVIDER)
                .append("font-size:12px;color:#ff8a8a;\">⚔️ This nation is at war</div>");
    }

    /**
     * All pill text is HTML-escaped here, which lets callers pass raw names.
     */
    private static void pill(StringBuilder h, String text) {
        h.append("<span style=\"").append(PILL).append("\">").append(esc(text))
                .append("</span>");
    }

    /**
     * Builds a 16-pixel avatar image URL from the player name on minotar.net; the name is
     * HTML-escaped for the attribute.
     */
    private static String avatar(String name) {
        return "<img alt=\"\" style=\"" + AVATAR + "\" src=\"https://minotar.net/avatar/"
                + esc(name) + "/16\">";
    }

    /**
     * Closes the outer card div opened by open or by the inline header in village and
     * relationLine, then returns the finished HTML.
     */
    private static String close(StringBuilder h) {
        return h.append("</div>").toString();
    }

    private static String area(int chunks) {
        // Each chunk is 16 by 16 blocks; the long arithmetic avoids int overflow. 40 chunks gives
        // 10240 blocks, which formats as "10.2K blocks²".
        long blocks = (long) chunks * 16 * 16;
        if (blocks >= 1_000_000) return String.format("%.1fM blocks²", blocks / 1_000_000.0);
        if (blocks >= 1_000)     return String.format("%.1fK blocks²", blocks / 1_000.0);
        return blocks + " blocks²";
    }

    private static String hex(int rgb) {
        // Keeps only the low 24 bits, so any alpha or high byte is dropped: 0x12345678 becomes
        // "#345678".
        return String.format("#%06X", rgb & 0xFFFFFF);
    }

    /**
     * Null becomes an empty string. The ampersand is replaced first so that the entities produced
     * by the later replacements are not escaped a second time.
     */
    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
