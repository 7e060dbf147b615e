package dev.ftb.mods.ftbchunks.api;

/** Stand-in for FTB Chunks' {@code FTBChunksAPI}: the claim manager of the loaded world. */
public final class FTBChunksAPI {

    private static final API API = new API();

    private FTBChunksAPI() {
    }

    public static API api() {
        return API;
    }

    public static final class API {
        private volatile ClaimedChunkManager manager;

        public boolean isManagerLoaded() {
            return manager != null;
        }

        public ClaimedChunkManager getManager() {
            return manager;
        }

        /** Host: the claims of the world just loaded. */
        public void setManager(ClaimedChunkManager manager) {
            this.manager = manager;
        }
    }
}
