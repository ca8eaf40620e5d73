/*
 * Orders file metadata by ascending last-upload time; Long.compare avoids the overflow a
 * subtraction could cause, and equal times give 0.
 */
package ch.dorvovex.mycloud.desktop.client.oplog;

import java.util.Comparator;

public class OplogFileMetaInfoLastUploadDateTimeComparator implements Comparator<OplogFileMetaInfo> {

    @Override
    public int compare(OplogFileMetaInfo o1, OplogFileMetaInfo o2) {
        long lup1 = o1.lastUploadDateTime;
        long lup2 = o2.lastUploadDateTime;
        return Long.compare(lup1, lup2);
    }
}
