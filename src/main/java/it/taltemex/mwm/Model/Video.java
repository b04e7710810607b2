/*
 * A video record that the database fills through the no-argument constructor and setters, and that
 * moves between screens as a Parcelable. writeToParcel and the Parcel constructor must list the
 * fields in the same order with matching read and write calls, because a Parcel carries no field
 * names. CREATOR is what Android calls to rebuild an object from a Parcel.
 */
package it.taltemex.mwm.Model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video of the lists under Video/pre and Video/post. type is "0" for pre and "1" for post;
 * data_ins is the insertion time in epoch milliseconds as text. Lists sort by id.
 */
public class Video implements Parcelable {

    /**
     * Boxed Long, so a record without an id reads as null instead of 0.
     */
    Long id;
    String name;
    String name_eng;
    String shortdesc;
    String shortdesc_eng;
    String desc;
    String desc_eng;
    String durata;
    String type;
    String url;
    String img_copertina;
    String data_ins;
    boolean premium;

    public Video(){

    }

    /**
     * Reads in the order writeToParcel writes; Cronologia reads its own field after these.
     */
    protected Video(Parcel in) {
        // readValue pairs with writeValue, which writes a type tag before the value, so a null id
        // survives the round trip where readLong could not.
        id = (Long) in.readValue(Long.class.getClassLoader());
        name = in.readString();
        name_eng = in.readString();
        shortdesc = in.readString();
        shortdesc_eng = in.readString();
        desc = in.readString();
        desc_eng = in.readString();
        durata = in.readString();
        type = in.readString();
        url = in.readString();
        img_copertina = in.readString();
        data_ins = in.readString();
        // Any non-zero byte counts as true; writeToParcel only ever writes 1 or 0.
        premium = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field goes here and in the Parcel constructor at the same position; a subclass
        // appends its own after premium, so inserting a field in the middle shifts everything the
        // subclass reads.
        dest.writeValue(id);
        dest.writeString(name);
        dest.writeString(name_eng);
        dest.writeString(shortdesc);
        dest.writeString(shortdesc_eng);
        dest.writeString(desc);
        dest.writeString(desc_eng);
        dest.writeString(durata);
        dest.writeString(type);
        dest.writeString(url);
        dest.writeString(img_copertina);
        dest.writeString(data_ins);
        dest.writeByte((byte) (premium ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0: no file descriptors are written into the Parcel.
        return 0;
    }

    /**
     * Android looks this field up by name when unparcelling, so its name and its public static
     * final modifiers must stay.
     */
    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            // Only allocates the array; Android fills it through createFromParcel.
            return new Video[size];
        }
    };

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName_eng() {
        return name_eng;
    }

    public void setName_eng(String name_eng) {
        this.name_eng = name_eng;
    }

    public String getShortdesc() {
        return shortdesc;
    }

    public void setShortdesc(String shortdesc) {
        this.shortdesc = shortdesc;
    }

    public String getShortdesc_eng() {
        return shortdesc_eng;
    }

    public void setShortdesc_eng(String shortdesc_eng) {
        this.shortdesc_eng = shortdesc_eng;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDesc_eng() {
        return desc_eng;
    }

    public void setDesc_eng(String desc_eng) {
        this.desc_eng = desc_eng;
    }

    public String getDurata() {
        return durata;
    }

    public void setDurata(String durata) {
        this.durata = durata;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImg_copertina() {
        return img_copertina;
    }

    public void setImg_copertina(String img_copertina) {
        this.img_copertina = img_copertina;
    }

    public String getData_ins() {
        return data_ins;
    }

    public void setData_ins(String data_ins) {
        this.data_ins = data_ins;
    }

    /**
     * A boolean getter with the is prefix, which the database mapping reads as the property
     * premium.
     */
    public boolean isPremium() {
        return premium;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }
}
