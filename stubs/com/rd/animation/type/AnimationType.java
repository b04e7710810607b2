// Stand-in for the PageIndicatorView library, which is not served; the animation type the app
// sets (the stand-in draws without animation).
package com.rd.animation.type;

public enum AnimationType {
    SCALE
}
