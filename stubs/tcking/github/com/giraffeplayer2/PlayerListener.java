// Stand-in for the GiraffePlayer2 video player library, which is not served; the callbacks the
// app's detail screens implement.
package tcking.github.com.giraffeplayer2;

import it.taltemex.mwm.Model.IjkTimedText;

public interface PlayerListener {
    void onPrepared(GiraffePlayer giraffePlayer);

    void onBufferingUpdate(GiraffePlayer giraffePlayer, int percent);

    boolean onInfo(GiraffePlayer giraffePlayer, int what, int extra);

    boolean onError(GiraffePlayer giraffePlayer, int what, int extra);

    void onCompletion(GiraffePlayer giraffePlayer);

    void onSeekComplete(GiraffePlayer giraffePlayer);

    void onPause(GiraffePlayer giraffePlayer);

    void onStart(GiraffePlayer giraffePlayer);

    void onRelease(GiraffePlayer giraffePlayer);

    void onLazyLoadProgress(GiraffePlayer giraffePlayer, int progress);

    void onLazyLoadError(GiraffePlayer giraffePlayer, String message);

    void onTimedText(GiraffePlayer giraffePlayer, IjkTimedText text);

    void onPreparing(GiraffePlayer giraffePlayer);

    void onDisplayModelChange(int oldModel, int newModel);

    void onCurrentStateChange(int oldState, int newState);

    void onTargetStateChange(int oldState, int newState);
}
