// Stand-in for the GiraffePlayer2 video player library, which is not served; nothing plays, so
// there is nothing to adjust on a configuration change.
package tcking.github.com.giraffeplayer2;

import android.content.res.Configuration;

public class PlayerManager {
    private static final PlayerManager INSTANCE = new PlayerManager();

    public static PlayerManager getInstance() {
        return INSTANCE;
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
