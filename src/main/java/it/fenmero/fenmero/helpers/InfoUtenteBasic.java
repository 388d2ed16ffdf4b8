package it.fenmero.fenmero.helpers;

/**
 * Nome e cognome dell'utente letti dal DB locale dell'app
 */
public class InfoUtenteBasic {
    private String nomeUtente;
    private String cognomeUtente;

    public InfoUtenteBasic(String nomeUtente, String cognomeUtente) {
        this.nomeUtente = nomeUtente;
        this.cognomeUtente = cognomeUtente;
    }

    public String getNomeUtente() {
        return nomeUtente;
    }

    public String getCognomeUtente() {
        return cognomeUtente;
    }

    /**
     * Valido solo se nome e cognome ci sono entrambi, non sono vuoti e non sono il testo "null"
     * (un valore null salvato nel DB viene riletto come testo "null").
     */
    public boolean isValid() {
        return isPresente(nomeUtente) && isPresente(cognomeUtente);
    }

    private static boolean isPresente(String valore) {
        return valore != null && !valore.trim().isEmpty() && !valore.trim().equalsIgnoreCase("null");
    }
}
