package dev.ftb.mods.ftbteams.api;

/** Stand-in for FTB Teams' {@code FTBTeamsAPI}: the team manager of the loaded world. */
public final class FTBTeamsAPI {

    private static final API API = new API();

    private FTBTeamsAPI() {
    }

    public static API api() {
        return API;
    }

    public static final class API {
        private volatile TeamManager manager;

        public boolean isManagerLoaded() {
            return manager != null;
        }

        public TeamManager getManager() {
            return manager;
        }

        /** Host: the teams of the world just loaded. */
        public void setManager(TeamManager manager) {
            this.manager = manager;
        }
    }
}
