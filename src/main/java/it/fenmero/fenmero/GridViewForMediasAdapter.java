/*
 * Adapter for a grid that shows one cell per media item waiting to be published. It keeps the
 * activity's own list rather than a copy, so a removal here changes that list. mediaRemoved drops
 * an item and then asks the activity to refresh.
 */
package it.fenmero.fenmero;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import it.fenmero.fenmero.helpers.MediaForPublication;

import java.util.ArrayList;

public class GridViewForMediasAdapter extends BaseAdapter {

    AddPostForBachecaActivity addPostForBachecaActivity;
    private ArrayList<MediaForPublication> listaMediaForPublication;

    public GridViewForMediasAdapter(AddPostForBachecaActivity addPostForBachecaActivity, ArrayList<MediaForPublication> listaMediaForPublication) {
        this.addPostForBachecaActivity = addPostForBachecaActivity;
        this.listaMediaForPublication = listaMediaForPublication;
    }

    @Override
    public int getCount() {
        return this.listaMediaForPublication.size();
    }

    @Override
    public Object getItem(int pos) {
        return this.listaMediaForPublication.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {

        // A new cell is built on every call; the recycled view argument is never reused.
        return new CellForSingleMediaForPublication(addPostForBachecaActivity, listaMediaForPublication.get(pos), addPostForBachecaActivity);
    }

    public void mediaRemoved(MediaForPublication mediaForPublication) {
        // The item is found by reference; the activity is refreshed even when nothing matched or
        // the list is null.
        for (int i = 0; listaMediaForPublication != null && i < listaMediaForPublication.size(); i++) {
            if (listaMediaForPublication.get(i) == mediaForPublication) {
                listaMediaForPublication.remove(mediaForPublication);
                break;
            }
        }
        addPostForBachecaActivity.refreshListaMedia();
    }
}
