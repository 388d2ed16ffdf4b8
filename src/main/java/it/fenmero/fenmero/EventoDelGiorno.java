/*
 * Serializable value object for one event of the day. It holds, as strings, the database id, date,
 * code, download-ready flag, duration in days, downloaded state and live-session flag. Equality
 * compares every field except the duration, ignoring case.
 */
package it.fenmero.fenmero;

import java.io.Serializable;

public class EventoDelGiorno implements Serializable {
    /**
     * serve per riconoscere che sto recuperando
     * lo stesso oggetto
     */
    private static final long serialVersionUID = 46543445L;

    private String idEventoFromDB;

    private String date;

    private String codice;

    /**
     * The flags are kept as strings, not booleans; equals compares them ignoring case, so values
     * that differ only in letter case count as equal.
     */
    private String prontoPerIlDownload;
    private String durataInGiorni;

    // stato che dice se l'evento del giorno selezionato è stato scaricato o meno
    private String scaricato;

    // mi memorizzo che è un evento per la Live Session
    private String forLive;

    public EventoDelGiorno(String idEventoFromDB, String date, String codice, String prontoPerIlDownload,String durataInGiorni, String scaricato, String forLive) {
        super();
        this.idEventoFromDB = idEventoFromDB;
        this.date = date;
        this.codice = codice;
        this.prontoPerIlDownload = prontoPerIlDownload;
        this.durataInGiorni = durataInGiorni;
        this.scaricato = scaricato;
        this.forLive = forLive;
    }

    /**
     * True only when date, id, code, ready flag, downloaded state and live flag all match ignoring
     * case; durataInGiorni is not compared. A null field in either object throws, and the throw is
     * caught and logged, so the result is false.
     */
    @Override
    public boolean equals(Object o) {
        try{
            if(o instanceof EventoDelGiorno){
                EventoDelGiorno tmp = (EventoDelGiorno) o;
                if(
                        tmp.date.equalsIgnoreCase(this.date) &&
                        tmp.idEventoFromDB.equalsIgnoreCase(this.idEventoFromDB) &&
                        tmp.codice.equalsIgnoreCase(this.codice) &&
                        tmp.prontoPerIlDownload.equalsIgnoreCase(this.prontoPerIlDownload) &&
                        tmp.scaricato.equalsIgnoreCase(this.scaricato) &&
                        tmp.forLive.equalsIgnoreCase(this.forLive)
                )
                    return true;
            }
        }
        catch (Throwable t){
            t.printStackTrace();
        }
        return false;
    }

    public String getIdEventoFromDB() {
        return idEventoFromDB;
    }

    public void setIdEventoFromDB(String idEventoFromDB) {
        this.idEventoFromDB = idEventoFromDB;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCodice() {
        return codice;
    }

    public void setCodice(String codice) {
        this.codice = codice;
    }

    public String getProntoPerIlDownload() {
        return prontoPerIlDownload;
    }

    public void setProntoPerIlDownload(String prontoPerIlDownload) {
        this.prontoPerIlDownload = prontoPerIlDownload;
    }

    public String getDurataInGiorni() {
        return durataInGiorni;
    }

    public void setDurataInGiorni(String durataInGiorni) {
        this.durataInGiorni = durataInGiorni;
    }

    public String getScaricato() {
        return scaricato;
    }

    public void setScaricato(String scaricato) {
        this.scaricato = scaricato;
    }

    public String getForLive() {
        return forLive;
    }

    public void setForLive(String forLive) {
        this.forLive = forLive;
    }
}
