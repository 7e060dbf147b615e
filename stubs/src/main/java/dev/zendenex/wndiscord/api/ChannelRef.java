package dev.zendenex.wndiscord.api;

/** Stand-in for wndiscord's {@code ChannelRef}: a logical channel key. */
public record ChannelRef(String key) {

    public static ChannelRef of(String key) {
        return new ChannelRef(key);
    }
}
