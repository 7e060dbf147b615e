package dev.zendenex.warringnations.api;

import java.util.UUID;

/** Stand-in for Warring Nations' {@code ActiveWarView}: a war in progress between two nations. */
public record ActiveWarView(UUID warId, UUID attacker, String attackerName, UUID defender, String defenderName,
                            String model, boolean fightingStarted, int attackerScore, int defenderScore,
                            long elapsedMillis) {

    /** The other side's name for one of the two sides; {@code null} for a nation not in this war. */
    public String opponentNameOf(UUID nationId) {
        if (attacker.equals(nationId)) {
            return defenderName;
        }
        return defender.equals(nationId) ? attackerName : null;
    }

    /** A side's score; 0 for a nation not in this war. */
    public int scoreOf(UUID nationId) {
        if (attacker.equals(nationId)) {
            return attackerScore;
        }
        return defender.equals(nationId) ? defenderScore : 0;
    }
}
