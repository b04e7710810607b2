// Stand-in for the GiraffePlayer2 video player library, which is not served; holds the setting
// the app makes.
package tcking.github.com.giraffeplayer2;

public class VideoInfo {
    private boolean portraitWhenFullScreen = true;

    public void setPortraitWhenFullScreen(boolean portraitWhenFullScreen) {
        this.portraitWhenFullScreen = portraitWhenFullScreen;
    }
}
