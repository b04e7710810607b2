// Stand-in for the GiraffePlayer2 video player library, which is not served. Nothing is decoded
// or rendered: start() only reports to the listener, on the calling thread, what a player reports
// before it plays.
package tcking.github.com.giraffeplayer2;

public class GiraffePlayer {
    private final VideoView videoView;

    GiraffePlayer(VideoView videoView) {
        this.videoView = videoView;
    }

    public void start() {
        PlayerListener listener = videoView.getPlayerListener();
        if (listener != null) {
            listener.onPreparing(this);
            listener.onPrepared(this);
            listener.onStart(this);
        }
    }
}
