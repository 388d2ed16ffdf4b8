package it.fenmero.fenmero.helpers;

/**
 * Per notificare l'avanzamento dell'upload dei file
 */
public interface UploadFileListener {
    /**
     * Receives upload progress as a whole-number percentage.
     */
    public void updatePercentage(int percentage);

    public void customMessage(String message);
}
