/*
 * Each notify method builds one fixed sentence and passes it to post, which prints it only if its
 * channel key was registered; the description is stored but never read. No notify method reads its
 * mapLinkUrl argument. Instead, post resolves the wn_maplink placeholder again for every message,
 * so registering it anew changes the links of later messages.
 */
package dev.zendenex.wndiscord.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for wndiscord's {@code DiscordBridge}. Discord itself is not reached: each message the
 * bridge would post is printed as one line, {@code discord #<channel key>: <text>}, ending with the
 * map link that the registered {@code wn_maplink} placeholder resolves to (none when it is null).
 * A message for a channel that was never registered goes nowhere.
 */
public class DiscordBridge {

    private final Map<String, String> channels = new ConcurrentHashMap<>();
    private final Map<String, Placeholder> placeholders = new ConcurrentHashMap<>();

    public void registerChannel(String key, String description) {
        channels.put(key, description);
    }

    public void registerPlaceholder(String name, Placeholder placeholder) {
        placeholders.put(name, placeholder);
    }

    public void notifyWarStarted(ChannelRef channel, String attacker, String defender, String mapLinkUrl) {
        post(channel, "War declared: " + attacker + " attacks " + defender + ".");
    }

    public void notifyWarEnded(ChannelRef channel, String attacker, String defender, String winner, String mapLinkUrl) {
        post(channel, "War over: " + attacker + " vs " + defender
                + (winner == null ? ", no winner." : ", won by " + winner + "."));
    }

    public void notifySiegeRingFallen(ChannelRef channel, String attacker, String defender, int ringIndex, String mapLinkUrl) {
        post(channel, "Siege: " + attacker + " broke wall ring " + ringIndex + " of " + defender + ".");
    }

    public void notifySiegeRingRelieved(ChannelRef channel, String attacker, String defender, int ringIndex, String mapLinkUrl) {
        post(channel, "Siege: " + defender + " relieved wall ring " + ringIndex + " against " + attacker + ".");
    }

    public void notifySiegeKeepHoldEntered(ChannelRef channel, String attacker, String defender, String mapLinkUrl) {
        post(channel, "Siege: every wall of " + defender + " has fallen; " + attacker + " is holding the keep.");
    }

    public void notifyVillageSiegeStarted(ChannelRef channel, String village, String attacker, String mapLinkUrl) {
        post(channel, "Village siege: " + attacker + " besieges " + village + ".");
    }

    public void notifyVillageSiegeLifted(ChannelRef channel, String village, String attacker, String mapLinkUrl) {
        post(channel, "Village siege lifted: " + attacker + " no longer besieges " + village + ".");
    }

    public void notifyPresetApplied(ChannelRef channel, String nation, String presetDisplayName, String collection,
                                    String era, List<String> changedFields, long treasuryCredited,
                                    List<String> rolesCreated, String mapLinkUrl) {
        post(channel, "Preset: " + nation + " applied " + presetDisplayName + " (" + collection + ", " + era
                + "): changed " + String.join(", ", changedFields) + "; treasury +" + treasuryCredited
                + "; roles " + String.join(", ", rolesCreated) + ".");
    }

    private void post(ChannelRef channel, String text) {
        if (!channels.containsKey(channel.key())) {
            return;
        }
        Placeholder mapLink = placeholders.get("wn_maplink");
        String link = mapLink == null ? null : mapLink.resolve();
        System.out.println("discord #" + channel.key() + ": " + text + (link == null ? "" : " " + link));
    }
}
