/*
 * Video subtype that adds a string field and can be passed in a Parcel. writeToParcel writes
 * Video's fields through super and then the string, and the Parcel constructor reads them back in
 * that same order, so the two sequences must stay aligned.
 */
package it.taltemex.mwm.Model;

import android.os.Parcel;
import android.os.Parcelable;

public class Cronologia extends Video implements Parcelable{

    String data;

    public Cronologia(){

    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    protected Cronologia(Parcel in) {
        super(in);
        data = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest,flags);
        dest.writeString(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable types need a public static CREATOR field so Android can rebuild instances from a
     * Parcel.
     */
    public static final Creator<Cronologia> CREATOR = new Creator<Cronologia>() {
        @Override
        public Cronologia createFromParcel(Parcel in) {
            return new Cronologia(in);
        }

        @Override
        public Cronologia[] newArray(int size) {
            return new Cronologia[size];
        }
    };

}
