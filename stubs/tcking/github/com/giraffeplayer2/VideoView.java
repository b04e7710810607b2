// Stand-in for the GiraffePlayer2 video player library, which is not served: a frame holding
// the cover image; nothing is decoded or rendered (see GiraffePlayer).
package tcking.github.com.giraffeplayer2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class VideoView extends FrameLayout {
    private final ImageView coverView;
    private final VideoInfo videoInfo = new VideoInfo();
    private final GiraffePlayer player = new GiraffePlayer(this);
    private PlayerListener playerListener;
    private String videoPath;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getCoverView() {
        return coverView;
    }

    /**
     * The path is only kept: nothing loads or plays it, unlike the library's view, whose player
     * plays this path.
     */
    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public void setPlayerListener(PlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    PlayerListener getPlayerListener() {
        return playerListener;
    }

    public GiraffePlayer getPlayer() {
        return player;
    }
}
