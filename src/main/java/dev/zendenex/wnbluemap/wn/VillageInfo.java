/*
 * Builds a display record for one village from a VillageView plus an owner color and name supplied
 * by the caller. It adds the leader's name and, through WnAccess, the name of any besieging
 * nation.
 */
package dev.zendenex.wnbluemap.wn;

import dev.zendenex.warringnations.api.NationView;
import dev.zendenex.warringnations.api.VillageView;
import dev.zendenex.wnbluemap.util.ColorUtil;
import dev.zendenex.wnbluemap.util.NameResolver;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * UI-friendly snapshot of a village.
 */
public record VillageInfo(
        UUID id,
        String name,
        int colorRgb,
        boolean standalone,
        String owningNationName,
        String leaderName,
        int memberCount,
        int claimCount,
        String siegeAttackerName // null when not under siege
) {
        public boolean underSiege() {
                return siegeAttackerName != null;
        }

        public static VillageInfo resolve(
                        net.minecraft.server.MinecraftServer server,
                        VillageView vv,
                        Integer ownerColorRgb,
                        String ownerName) {
                // ColorUtil.villageColor receives both the village id and the owner color, which
                // may be null.
                int rgb = ColorUtil.villageColor(vv.id(), ownerColorRgb);
                String leader = NameResolver.playerName(server, vv.leader());
                // The siege attacker comes back as a nation id that is then looked up to its name.
                // No siege, an unknown attacker nation or an absent API all yield null, which
                // makes underSiege false.
                String attackerName = WnAccess.villageSiegeAttacker(vv.id())
                                .flatMap(WnAccess::nation)
                                .map(NationView::name)
                                .orElse(null);
                // Standalone villages get a null owning nation name even when ownerName is given.
                return new VillageInfo(
                                vv.id(),
                                vv.name(),
                                rgb,
                                vv.isStandalone(),
                                vv.isStandalone() ? null : ownerName,
                                leader,
                                vv.memberCount(),
                                vv.claimCount(),
                                attackerName);
        }
}
