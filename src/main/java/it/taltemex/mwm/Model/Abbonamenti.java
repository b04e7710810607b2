/*
 * Holds two subscription flags, each with an activation time in milliseconds. The getters report a
 * flag as active only while fewer than four calendar months have passed since its activation time,
 * so a stored true can read as false once that time is over.
 */
package it.taltemex.mwm.Model;

import java.util.Calendar;

public class Abbonamenti {

    boolean isActivePost = false;
    /**
     * Milliseconds since the epoch; with the default 0, a true flag reads as expired because epoch
     * plus four months is long past.
     */
    long data_attivazionePost = 0;
    boolean isActivePre = false;
    long data_attivazionePre = 0;

    /**
     * Adds four calendar months to the activation time: activated on the 10th of a month, it stays
     * true until the same time on the 10th four months later. Calendar clamps month ends, so the
     * 31st moves to the last day of a shorter month.
     */
    public boolean getIsActivePost() {

        if (isActivePost){

            Calendar data = Calendar.getInstance();
            data.setTimeInMillis(data_attivazionePost);
            data.add(Calendar.MONTH, 4);

            if (data.after(Calendar.getInstance())){
                return true;
            } else {
                return false;
            }

        } else {
            return isActivePost;
        }

    }

    public void setIsActivePost(boolean isActivePost) {
        this.isActivePost = isActivePost;
    }

    /**
     * Same four-month rule applied to the pre flag and its activation time.
     */
    public boolean getIsActivePre() {

        if (isActivePre){

            Calendar data = Calendar.getInstance();
            data.setTimeInMillis(data_attivazionePre);
            data.add(Calendar.MONTH, 4);

            if (data.after(Calendar.getInstance())){
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }


    }

    public void setIsActivePre(boolean isActivePre) {
        this.isActivePre = isActivePre;
    }

    public long getData_attivazionePost() {
        return data_attivazionePost;
    }

    public void setData_attivazionePost(long data_attivazionePost) {
        this.data_attivazionePost = data_attivazionePost;
    }

    public long getData_attivazionePre() {
        return data_attivazionePre;
    }

    public void setData_attivazionePre(long data_attivazionePre) {
        this.data_attivazionePre = data_attivazionePre;
    }
}
