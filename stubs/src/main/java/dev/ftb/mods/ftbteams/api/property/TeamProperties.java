package dev.ftb.mods.ftbteams.api.property;

import dev.ftb.mods.ftblibrary.icon.Color4I;

/** Stand-in for FTB Teams' {@code TeamProperties}: the team colour, unset (0) by default. */
public final class TeamProperties {

    public static final TeamProperty<Color4I> COLOR = new TeamProperty<>("ftbteams:color", Color4I.rgb(0));

    private TeamProperties() {
    }
}
