package net.minecraft.server;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Stand-in for Minecraft's {@code MinecraftServer}: its levels and profile cache (live views the
 * host fills), a queue of tasks for the server thread, and {@link #tick()}, which runs them and
 * posts {@link ServerTickEvent.Post} as the real server does at the end of each tick.
 */
public class MinecraftServer {

    private final Map<ResourceKey<Level>, ServerLevel> levels;
    private final GameProfileCache profileCache;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public MinecraftServer(Map<ResourceKey<Level>, ServerLevel> levels, GameProfileCache profileCache) {
        this.levels = levels;
        this.profileCache = profileCache;
        ServerLifecycleHooks.handleServerAboutToStart(this);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** Queues a task for the server thread; it runs on the next {@link #tick()}. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    /** No player ever connects to the stand-in server. */
    public int getPlayerCount() {
        return 0;
    }

    /** One server tick: the queued tasks, then the end-of-tick event. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
