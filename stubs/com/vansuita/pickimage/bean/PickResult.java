// Stand-in for the PickImage library, which is not served: the picked image's file, or why it
// could not be read.
package com.vansuita.pickimage.bean;

public class PickResult {
    private final String path;
    private final Exception error;

    public PickResult(String path, Exception error) {
        this.path = path;
        this.error = error;
    }

    public String getPath() {
        return path;
    }

    public Exception getError() {
        return error;
    }
}
