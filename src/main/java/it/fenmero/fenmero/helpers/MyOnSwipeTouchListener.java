/*
 * Single callback asking its implementer to show a media item's preview.
 */
package it.fenmero.fenmero.helpers;

public interface MyOnSwipeTouchListener {
    public void showMediaPreview(MediaForPublication mediaForPublication);
}
