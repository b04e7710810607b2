/*
 * Plain data holder pairing a string id with a video id, a boolean flag and a long value, with a
 * getter and a setter for each field.
 */
package it.taltemex.mwm.Model;

public class Cron {

    String id;
    long idVideo;
    boolean fatto;
    long data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getIdVideo() {
        return idVideo;
    }

    public void setIdVideo(long idVideo) {
        this.idVideo = idVideo;
    }

    public boolean isFatto() {
        return fatto;
    }

    public void setFatto(boolean fatto) {
        this.fatto = fatto;
    }

    public long getData() {
        return data;
    }

    public void setData(long data) {
        this.data = data;
    }
}
