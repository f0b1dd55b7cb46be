/*
 * Serializes store descriptors, addresses and items to byte arrays and back with BytesWriter and
 * BytesReader. Each unpack method reads fields in exactly the order its pack method wrote them, so
 * a field added on one side must be added at the same place on the other. Store options travel as
 * their toString text and are rebuilt by StoreOptions.parse. An item holds a length-prefixed
 * packed address, then a pin flag, then a presence flag that guards the optional extra data.
 */
package io.proton.cache.page.meta;

import io.proton.cache.page.store.StoreOptions;
import io.proton.common.util.Bytes;
import io.proton.common.util.BytesReader;
import io.proton.common.util.BytesWriter;

public class PackUtil {

    private PackUtil() {
    }

    public static byte[] packStoreInfo(StoreInfo storeInfo) {
        BytesWriter w = new BytesWriter(128);
        w.putLong(storeInfo.id());
        byte[] data = Bytes.toBytes(storeInfo.options().toString());
        w.putInt(data.length);
        w.putBytes(data);
        return w.toBytes();
    }

    public static StoreInfo unpackStoreInfo(byte[] data) {
        BytesReader r = new BytesReader(data);
        long id = r.getLong();
        int size = r.getInt();
        StoreOptions options = StoreOptions.parse(Bytes.toString(r.getBytes(size)));
        return new StoreInfo(id, options);
    }

    public static byte[] packAddr(Addr addr) {
        BytesWriter w = new BytesWriter(128);
        w.putLong(addr.storeId());
        w.putLong(addr.regionId());
        w.putLong(addr.off());
        w.putInt(addr.size());
        return w.toBytes();
    }

    public static Addr unpackAddr(byte[] data) {
        BytesReader r = new BytesReader(data);
        long storeId = r.getLong();
        long regionId = r.getLong();
        long offset = r.getLong();
        int size = r.getInt();
        return Addr.of(storeId, regionId, offset, size);
    }

    public static byte[] packItem(Item item) {
        BytesWriter w = new BytesWriter(128);
        byte[] addrData = packAddr(item.addr());
        w.putInt(addrData.length);
        w.putBytes(addrData);
        w.putBoolean(item.pin());
        // A null extraData is written as a false flag with no length or bytes, so unpackItem
        // returns null for it rather than an empty array.
        w.putBoolean(item.extraData() != null);
        if (item.extraData() != null) {
            w.putInt(item.extraData().length);
            w.putBytes(item.extraData());
        }
        return w.toBytes();
    }

    public static Item unpackItem(byte[] data) {
        BytesReader r = new BytesReader(data);
        int size = r.getInt();
        byte[] addrData = r.getBytes(size);
        Addr addr = unpackAddr(addrData);
        boolean pin = r.getBoolean();
        byte[] extraData = null;
        boolean notNull = r.getBoolean();
        if (notNull) {
            int extraDataSize = r.getInt();
            extraData = r.getBytes(extraDataSize);
        }
        return Item.of(addr, pin, extraData);
    }
}
