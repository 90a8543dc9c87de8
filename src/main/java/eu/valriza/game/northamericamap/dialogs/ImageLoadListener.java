package eu.valriza.game.northamericamap.dialogs;

/**
 * Callbacks for a bitmap request. onLoaded also receives a sequence number and count.
 */
public interface ImageLoadListener
{
    void onLoaded(BitmapResult request, int sequenceNo, int sequenceCount);

    void onError(BitmapResult request);
}
