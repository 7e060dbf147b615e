/*
 * Calls PopupHtml's builders directly with hand-made views and checks the HTML text they return.
 * The helpers fix the sides: the nation under test always has id US and is the defender named
 * Avalon, facing THEM as the attacker Carthage. Verdicts and holder names are therefore read from
 * Avalon's side.
 */
package dev.zendenex.wnbluemap.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zendenex.warringnations.api.ActiveWarView;
import dev.zendenex.warringnations.api.ClaimView;
import dev.zendenex.warringnations.api.ObjectiveProgressView;
import dev.zendenex.warringnations.api.SiegeRingView;
import dev.zendenex.warringnations.api.SiegeStatusView;
import dev.zendenex.wnbluemap.wn.NationInfo;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PopupHtmlTest {

    private static final UUID US = UUID.randomUUID();
    private static final UUID THEM = UUID.randomUUID();
    /**
     * A single overworld chunk, reused as siege centre, ring chunks and objective site.
     */
    private static final List<ClaimView> CHUNKS = List.of(new ClaimView("minecraft:overworld", 0, 0));

    private static NationInfo nation(String name, List<String> members, List<String> allies) {
        return new NationInfo(US, name, 0x3366FF, 2, "Alice", members, members.size(), 4, true, null, null, 0,
                allies, List.of(), null);
    }

    private static ActiveWarView war(boolean fighting, int ours, int theirs) {
        // The attacker's score is theirs and the defender's is ours, so war(true, 9, 4) gives
        // Avalon 9 against 4.
        return new ActiveWarView(UUID.randomUUID(), THEM, "Carthage", US, "Avalon", "CONQUEST", fighting, theirs, ours, 0);
    }

    @Test
    void textIsEscaped() {
        String html = PopupHtml.territory(nation("<b>\"Tom & Jerry's\"</b>", List.of("<i>x</i>"), List.of()),
                "Overworld", 1, 1, 0, 0);
        // The ampersand, angle brackets and both kinds of quote become entities, in the name and
        // the member list alike.
        assertTrue(html.contains("&lt;b&gt;&quot;Tom &amp; Jerry&#39;s&quot;&lt;/b&gt;"));
        assertTrue(html.contains("&lt;i&gt;x&lt;/i&gt;"));
        assertFalse(html.contains("<b>\"Tom") || html.contains("<i>x"));
    }

    @Test
    void rosterAndRelationRowsCollapseAtTheirLimits() {
        List<String> members = List.of("a", "b", "c", "d");
        List<String> allies = List.of("P", "Q", "R");
        // The last two arguments are the roster and relation limits. Four members over a limit of
        // 3, and three allies over 2, each fold one into "+ 1 more", hiding d and R.
        String html = PopupHtml.territory(nation("Avalon", members, allies), "Overworld", 1, 1, 0, 0, 3, 2);
        assertTrue(html.contains("+ 1 more</div>") && html.contains(" + 1 more</span>"));
        assertFalse(html.contains(">d<") || html.contains(", R"));
        // Lists exactly at their limits are shown in full.
        String atLimit = PopupHtml.territory(nation("Avalon", members, allies), "Overworld", 1, 1, 0, 0, 4, 3);
        assertFalse(atLimit.contains("more"));
    }

    @Test
    void warRowGivesTheVerdictOrMobilizing() {
        NationInfo n = nation("Avalon", List.of(), List.of());
        assertTrue(PopupHtml.war(n, List.of(war(true, 9, 4)), "Overworld").contains("> leading<"));
        assertTrue(PopupHtml.war(n, List.of(war(true, 4, 9)), "Overworld").contains("> behind<"));
        // Equal scores give level; a war that is not yet fighting shows Mobilizing and no verdict.
        assertTrue(PopupHtml.war(n, List.of(war(true, 5, 5)), "Overworld").contains("> level<"));
        String mobilizing = PopupHtml.war(n, List.of(war(false, 0, 0)), "Overworld");
        assertTrue(mobilizing.contains("Mobilizing") && !mobilizing.contains("level"));
    }

    @Test
    void siegeLineBeforeAndAfterEveryRingFalls() {
        NationInfo n = nation("Avalon", List.of(), List.of());
        ActiveWarView w = war(true, 1, 1);
        SiegeStatusView partly = new SiegeStatusView(CHUNKS.get(0),
                List.of(new SiegeRingView(1, true, CHUNKS), new SiegeRingView(2, false, CHUNKS)), 0);
        SiegeStatusView breached = new SiegeStatusView(CHUNKS.get(0),
                List.of(new SiegeRingView(1, true, CHUNKS), new SiegeRingView(2, true, CHUNKS)), 20 * 60 * 5);
        assertTrue(PopupHtml.war(n, List.of(w), "Overworld", id -> Optional.of(partly)).contains("1 of 2 rings fallen"));
        assertTrue(PopupHtml.war(n, List.of(w), "Overworld", id -> Optional.of(breached))
                .contains("Rings breached · holding the keep 5m in"));
        // Once every ring has fallen, the keep popup names the keep-hold phase.
        assertTrue(PopupHtml.siegeKeep(n, w, breached).contains("Keep-hold phase"));
    }

    @Test
    void objectivePillForEachType() {
        NationInfo n = nation("Avalon", List.of(), List.of());
        ActiveWarView w = war(true, 1, 1);
        assertTrue(objective(n, w, "DESTRUCTIBLE", null).contains("40 HP"));
        assertTrue(objective(n, w, "PAYLOAD", null).contains("Waypoint 3"));
        // A null holder reads Uncontested; US and THEM resolve to the war's defender and attacker
        // names.
        assertTrue(objective(n, w, "CAPTURE_POINT", null).contains("Held by Uncontested"));
        assertTrue(objective(n, w, "CAPTURE_POINT", US).contains("Held by Avalon"));
        assertTrue(objective(n, w, "CAPTURE_POINT", THEM).contains("Held by Carthage"));
    }

    private static String objective(NationInfo n, ActiveWarView w, String type, UUID holder) {
        // The 40 and 3 arguments are what appear as "40 HP" and "Waypoint 3".
        return PopupHtml.objective(n, w, new ObjectiveProgressView(0, type, 0, CHUNKS.get(0), holder, 40, 3, false));
    }
}
