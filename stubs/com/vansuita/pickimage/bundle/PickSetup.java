// Stand-in for the PickImage library, which is not served: the picker dialog's texts and the
// requested size (the picked image is copied as it is, not resized).
package com.vansuita.pickimage.bundle;

public class PickSetup {
    private int width;
    private int height;
    private String galleryButtonText;
    private String title;
    private String cancelText;

    public PickSetup setWidth(int width) {
        this.width = width;
        return this;
    }

    public PickSetup setHeight(int height) {
        this.height = height;
        return this;
    }

    public PickSetup setGalleryButtonText(String galleryButtonText) {
        this.galleryButtonText = galleryButtonText;
        return this;
    }

    public PickSetup setTitle(String title) {
        this.title = title;
        return this;
    }

    public PickSetup setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public String getGalleryButtonText() {
        return galleryButtonText;
    }

    public String getTitle() {
        return title;
    }

    public String getCancelText() {
        return cancelText;
    }
}
