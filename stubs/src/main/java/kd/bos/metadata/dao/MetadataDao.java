// Stand-in of the kd.bos platform: metadata ids by number; in the stand-in a metadata id is its number.
package kd.bos.metadata.dao;

import kd.bos.exception.KDBizException;
import standin.Meta;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        if (!Meta.exists(number)) {
            throw new KDBizException("No metadata numbered " + number);
        }
        return number;
    }
}
