package ch.dorvovex.mycloud.desktop.client.dataexport.api;

/**
 * One part of a composite photo asset in the timeline's "SubAssets" list. Only whether the list
 * has entries is used, so no key of a part is read.
 */
public class SubAsset {

    /**
     * The no-argument constructor lets Jackson build each list entry.
     */
    public SubAsset() {
    }
}
