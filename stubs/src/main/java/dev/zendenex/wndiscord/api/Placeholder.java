package dev.zendenex.wndiscord.api;

/** Stand-in for wndiscord's {@code Placeholder}: a value wndiscord asks for when it formats a message. */
public interface Placeholder {
    String resolve();
}
