// Stand-in for the product's core KV module (io.proton.core.kv.RocksDBKVStore), which no registry
// serves; the work is done by the real RocksDB (org.rocksdb:rocksdbjni).
package io.proton.core.kv;

import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.DBOptions;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * Opens a RocksDB database at rocksDBDataDir, creating it if missing. rocksDBOptions holds
 * "name=value" DB options separated by ';', empty for the defaults.
 */
public class RocksDBKVStore implements KVStore {
    private final Options options;
    private final RocksDB db;

    public RocksDBKVStore(KVStoreOpts opts) {
        RocksDB.loadLibrary();
        try {
            Files.createDirectories(Paths.get(opts.rocksDBDataDir()));
            Properties props = new Properties();
            props.load(new StringReader(opts.rocksDBOptions().replace(';', '\n')));
            try (DBOptions dbOptions = props.isEmpty() ? new DBOptions() : DBOptions.getDBOptionsFromProps(props);
                 ColumnFamilyOptions cfOptions = new ColumnFamilyOptions()) {
                if (dbOptions == null) {
                    throw new IllegalArgumentException("Invalid RocksDB options: " + opts.rocksDBOptions());
                }
                this.options = new Options(dbOptions.setCreateIfMissing(true), cfOptions);
            }
            this.db = RocksDB.open(options, opts.rocksDBDataDir());
        } catch (IOException | RocksDBException e) {
            throw new IllegalStateException("Failed to open RocksDB at " + opts.rocksDBDataDir(), e);
        }
    }

    @Override
    public byte[] get(byte[] key) {
        try {
            return db.get(key);
        } catch (RocksDBException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void put(byte[] key, byte[] val) {
        try {
            db.put(key, val);
        } catch (RocksDBException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void delete(byte[] key) {
        try {
            db.delete(key);
        } catch (RocksDBException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public KVIter scan(Scan scan) {
        RocksIterator it = db.newIterator();
        it.seek(scan.startKey());
        if (!scan.inclusive() && it.isValid() && Arrays.equals(it.key(), scan.startKey())) {
            it.next();
        }
        return new KVIter() {
            @Override
            public boolean hasNext() {
                return it.isValid();
            }

            @Override
            public KeyValue next() {
                if (!it.isValid()) {
                    throw new NoSuchElementException();
                }
                KeyValue kv = new KeyValue(it.key(), it.value());
                it.next();
                return kv;
            }

            @Override
            public void close() {
                it.close();
            }
        };
    }

    @Override
    public void reset() {
        try (KVIter it = scan(Scan.builder().build())) {
            while (it.hasNext()) {
                delete(it.next().key());
            }
        }
    }

    @Override
    public void shutdown() {
        db.close();
        options.close();
    }
}
