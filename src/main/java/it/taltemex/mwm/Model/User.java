/*
 * A plain data holder for a profile that the database maps to and from Users/<uid> through the
 * no-argument constructor and the getter/setter pairs, while toMap gives the editable subset as a
 * key/value map for a partial update. The getter names keep their underscores, so getSesso_text
 * maps to the key sesso_text, the same key toMap writes.
 */
package it.taltemex.mwm.Model;

import java.util.HashMap;
import java.util.Map;

/**
 * The profile stored under Users/<uid>. sesso is 0 for a woman and 1 for a man; eta is the birth
 * date and data_iscrizione the sign-up time, both in epoch milliseconds.
 */
public class User {

    String uid;
    String nome;
    String email;
    int sesso;
    /**
     * Text forms kept next to the numeric sesso and eta; nothing here derives one from the other,
     * so code that sets one must set the other too.
     */
    String sesso_text;
    long eta;
    String eta_text;
    String regione;
    String citta;
    String path_url;
    long data_iscrizione;
    Abbonamenti abbonamenti;

    /**
     * Left empty: the database's class mapping creates the object here and then fills the fields
     * through the setters, so reads fail without it.
     */
    public User(){

    }

    /**
     * The profile fields the user can change, for updateChildren. uid, data_iscrizione and
     * abbonamenti are left out: the subscriptions are written under their own node.
     */
    public Map<String, Object> toMap() {
        // A new map on every call; sesso and eta go in boxed as Integer and Long, so they stay
        // numbers in the database.
        HashMap<String, Object> result = new HashMap<>();
        result.put("nome", nome);
        result.put("email", email);
        result.put("sesso", sesso);
        result.put("sesso_text", sesso_text);
        result.put("eta", eta);
        result.put("eta_text", eta_text);
        result.put("regione", regione);
        result.put("citta", citta);
        result.put("path_url", path_url);
        return result;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getSesso() {
        return sesso;
    }

    public void setSesso(int sesso) {
        this.sesso = sesso;
    }

    public String getSesso_text() {
        return sesso_text;
    }

    public void setSesso_text(String sesso_text) {
        this.sesso_text = sesso_text;
    }

    public long getEta() {
        return eta;
    }

    public void setEta(long eta) {
        this.eta = eta;
    }

    public String getEta_text() {
        return eta_text;
    }

    public void setEta_text(String eta_text) {
        this.eta_text = eta_text;
    }

    public String getRegione() {
        return regione;
    }

    public void setRegione(String regione) {
        this.regione = regione;
    }

    public String getCitta() {
        return citta;
    }

    public void setCitta(String citta) {
        this.citta = citta;
    }

    public String getPath_url() {
        return path_url;
    }

    public void setPath_url(String path_url) {
        this.path_url = path_url;
    }

    public long getData_iscrizione() {
        return data_iscrizione;
    }

    public void setData_iscrizione(long data_iscrizione) {
        this.data_iscrizione = data_iscrizione;
    }

    /**
     * Subscriptions come back when the whole profile node is read, even though toMap never writes
     * them.
     */
    public Abbonamenti getAbbonamenti() {
        return abbonamenti;
    }

    public void setAbbonamenti(Abbonamenti abbonamenti) {
        this.abbonamenti = abbonamenti;
    }
}
