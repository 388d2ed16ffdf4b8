/*
 * Parcelable record of which of three modules (content, cms, home) need updating and which of them
 * have finished, so the state can travel between components. Modules are handled in the fixed
 * order content, cms, home. getNextModuleNameToDownload returns the first pending module, or null
 * when none remain. The counters give the total number of files and the current step.
 */
package it.fenmero.fenmero;

import android.os.Parcel;
import android.os.Parcelable;

public class InfoForUpdating implements Parcelable {

    // la home
    protected boolean isHomeToUpdate;
    /**
     * The done flags start false, because the constructor takes only the to-update flags; they are
     * set through these protected fields.
     */
    protected boolean isHomeUpdateDone;
    // il cms
    protected boolean isCmsToUpdate;
    protected boolean isCmsUpdateDone;
    // il contenuto
    protected boolean isContentToUpdate;
    protected boolean isContentUpdateDone;

    public InfoForUpdating(boolean isHomeToUpdate, boolean isCmsToUpdate, boolean isContentToUpdate) {
        this.isHomeToUpdate = isHomeToUpdate;
        this.isCmsToUpdate = isCmsToUpdate;
        this.isContentToUpdate = isContentToUpdate;
    }

    // serve a Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // Writes boxed Booleans in a fixed order, which the Parcel constructor must read back in
        // the same order.
        out.writeValue(isHomeToUpdate);
        out.writeValue(isHomeUpdateDone);

        out.writeValue(isCmsToUpdate);
        out.writeValue(isCmsUpdateDone);

        out.writeValue(isContentToUpdate);
        out.writeValue(isContentUpdateDone);
    }

    public static final Parcelable.Creator<InfoForUpdating> CREATOR
            = new Parcelable.Creator<InfoForUpdating>() {
        public InfoForUpdating createFromParcel(Parcel in) {
            return new InfoForUpdating(in);
        }

        public InfoForUpdating[] newArray(int size) {
            return new InfoForUpdating[size];
        }
    };

    /**
     * this private constructor is unmarshalling it from its parcelable form
     */
    private InfoForUpdating(Parcel in) {
        // readValue needs no class loader for Boolean; each cast unboxes, so the read order must
        // match writeToParcel exactly.
        isHomeToUpdate =  (Boolean) in.readValue(null);
        isHomeUpdateDone = (Boolean) in.readValue(null);

        isCmsToUpdate = (Boolean) in.readValue(null);
        isCmsUpdateDone = (Boolean) in.readValue(null);

        isContentToUpdate = (Boolean) in.readValue(null);
        isContentUpdateDone = (Boolean) in.readValue(null);
    }

    /**
     * I'll return TRUE if the full updating is completed
     */
    public boolean isUpdatingCompleted(){
        // A module not marked for update never blocks completion, so when all three to-update
        // flags are false the result is true.
        boolean result = true;
        if(isContentToUpdate){
            result = result && isContentUpdateDone;
        }
        if(isCmsToUpdate){
            result = result && isCmsUpdateDone;
        }
        if(isHomeToUpdate){
            result = result && isHomeUpdateDone;
        }

        return result;
    }

    /**
     * I'll return the name of the next-module that must be downloaded
     */
    public String getNextModuleNameToDownload(){
        // Example: content and home marked, content done, gives "home"; cms is skipped because it
        // was never marked.
        if(isContentToUpdate && !isContentUpdateDone){
            return "content";
        }
        if(isCmsToUpdate && !isCmsUpdateDone){
            return "cms";
        }
        if(isHomeToUpdate && !isHomeUpdateDone){
            return "home";
        }
        return null;
    }

    public int getNumOfFilesToDownload(){
        int numOfFilesToDownload = 0;
        if(isContentToUpdate){
            numOfFilesToDownload++;
        }
        if(isCmsToUpdate){
            numOfFilesToDownload++;
        }
        if(isHomeToUpdate){
            numOfFilesToDownload++;
        }
        return numOfFilesToDownload;
    }

    public int getCurrStepOfDownload(){
        // Starts at 1 and adds one per finished module; for example, content and cms to update
        // with content done gives step 2 of 2.
        int currStepOfDownload = 1;
        if(isContentUpdateDone){
            currStepOfDownload++;
        }
        if(isCmsUpdateDone){
            currStepOfDownload++;
        }
        if(isHomeUpdateDone){
            currStepOfDownload++;
        }
        return currStepOfDownload;
    }

}
