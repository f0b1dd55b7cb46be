/*
 * Keeps a store's regions as equally sized files named region_ plus a zero-padded id in one data
 * directory. Each region is held open as a RegionFile in a concurrent map keyed by region id.
 * initialize must run first: it records the options and loads the existing region files, deleting
 * leftover .tmp files. newRegion creates a region under a temporary name and moves it into place
 * before registering it, and each registration adds regionSize to usedSize. Readers and writers
 * share each region's channel, which only close and destroy close.
 */
package io.proton.cache.page.store.file;

import io.proton.cache.page.meta.Addr;
import io.proton.cache.page.store.Store;
import io.proton.cache.page.store.StoreOptions;
import io.proton.cache.page.store.StoreReader;
import io.proton.cache.page.store.StoreWriter;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.ParseUtils;
import io.proton.common.util.UUIDUtils;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.base.Splitter;
import io.proton.shaded.com.google.common.collect.Lists;
import io.proton.shaded.com.google.common.collect.Maps;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class FileStore implements Store {

    public static final String SCHEME = "file";

    private final Map<Long, RegionFile> regionFiles = Maps.newConcurrentMap();

    private long id;
    private long maxCapacity;
    /**
     * This is the sum of regionSize over registered regions. Region files are sized up front, so
     * it counts reserved space rather than written bytes.
     */
    private AtomicLong usedSize;
    private long regionSize;
    private String dataDir;

    @Override
    public void initialize(long id, StoreOptions options) {
        this.id = id;
        this.maxCapacity = options.maxCapacity();
        this.usedSize = new AtomicLong(0);
        this.regionSize = options.regionSize();
        this.dataDir = URI.create(options.uri()).getPath();
        Preconditions.checkArgument(StringUtils.isNotEmpty(dataDir), "Data directory cannot be null or empty.");
        try {
            loadRegionFiles();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String scheme() {
        return SCHEME;
    }

    @Override
    public long id() {
        return id;
    }

    @Override
    public boolean isFull() {
        // This is true when one more region would pass the cap. With 512 MiB capacity and 128 MiB
        // regions, three regions give 384+128=512, which still allows another; four give 640 and
        // report full.
        return usedSize.get() + regionSize > maxCapacity;
    }

    private void loadRegionFiles() throws IOException {
        Path root = Paths.get(dataDir);
        if (!Files.exists(root)) {
            Files.createDirectories(root);
        }
        // Files whose last name is not region_ followed by a number are skipped. The .tmp files
        // left by an interrupted newRegion are deleted, and failures to delete them are ignored.
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                String filePath = file.toString();
                if (filePath.endsWith(".tmp")) {
                    CommonUtils.runQuietly(() -> Files.deleteIfExists(file));
                    return FileVisitResult.CONTINUE;
                }
                Long regionId = parseRegionId(filePath);
                if (regionId == null) {
                    return FileVisitResult.CONTINUE;
                }
                addFileChannel(regionId);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void addFileChannel(long regionId) throws IOException {
        File dst = Paths.get(regionPath(dataDir, regionId)).toFile();
        // A region file of any other length stops initialization, for example one created with a
        // different regionSize. It is checked before the file is opened, so nothing is left open.
        Preconditions.checkArgument(dst.length() == regionSize,
                "Expected region file size is %s, but it's %s", regionSize, dst.length());
        RandomAccessFile f = new RandomAccessFile(dst, "rw");
        // compute makes the check and insert atomic per id. usedSize grows only when the id is
        // new, and a second registration keeps the existing entry.
        regionFiles.compute(regionId, (k, v) -> {
            if (v == null) {
                usedSize.addAndGet(regionSize);
                return RegionFile.of(regionId, regionSize, dst, f.getChannel());
            } else {
                return v;
            }
        });
    }

    private RegionFile accessRegionFile(long regionId) {
        RegionFile regionFile = regionFiles.get(regionId);
        if (regionFile == null) {
            throw new IllegalStateException(
                    String.format("FileChannel cannot be null, path: %s", regionPath(dataDir, regionId)));
        }
        return regionFile;
    }

    @Override
    public synchronized boolean newRegion(long rid) {
        Preconditions.checkArgument(!regionFiles.containsKey(rid),
                "File with region id %s is already existed.", rid);
        if (isFull()) {
            return false;
        }
        // The file is sized under a unique temporary name and only then atomically renamed, so the
        // region name never refers to a short file. A crash in between leaves only a .tmp file,
        // which the next load deletes.
        Path tmp = Paths.get(tmpRegionPath(dataDir, rid));
        Path dst = Paths.get(regionPath(dataDir, rid));
        try (RandomAccessFile f = new RandomAccessFile(tmp.toFile(), "rw")) {
            f.setLength(regionSize);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try {
            Files.move(tmp, dst, StandardCopyOption.ATOMIC_MOVE);
            addFileChannel(rid);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    @Override
    public List<Long> regionIds() {
        return Lists.newArrayList(regionFiles.keySet());
    }

    @Override
    public long maxCapacity() {
        return maxCapacity;
    }

    @Override
    public long regionSize() {
        return regionSize;
    }

    @Override
    public long usedSize() {
        return usedSize.get();
    }

    @Override
    public StoreReader newReader(Addr addr) {
        RegionFile file = accessRegionFile(addr.regionId());
        return new FileStoreReader(file, addr);
    }

    @Override
    public StoreWriter newWriter(Addr addr) {
        RegionFile file = accessRegionFile(addr.regionId());
        return new FileStoreWriter(file, addr);
    }

    @Override
    public synchronized void destroy() {
        for (RegionFile regionFile : regionFiles.values()) {
            CommonUtils.runQuietly(() -> regionFile.channel().close());
            CommonUtils.runQuietly(() -> Files.deleteIfExists(regionFile.file().toPath()));
        }
        regionFiles.clear();
        usedSize.set(0);
    }

    @Override
    public synchronized void close() throws IOException {
        for (RegionFile regionFile : regionFiles.values()) {
            CommonUtils.runQuietly(() -> regionFile.channel().close());
        }
    }

    /**
     * The random UUID keeps concurrent or retried creations from sharing a name, and the .tmp
     * suffix marks leftovers for loading to delete.
     */
    public static String tmpRegionPath(String dataDir, long rid) {
        return String.format("%s/region_%020d.%s.tmp", dataDir, rid, UUIDUtils.random());
    }

    /**
     * Ids are zero-padded to 20 digits: rid 7 gives <dataDir>/region_00000000000000000007.
     */
    public static String regionPath(String dataDir, long rid) {
        return String.format("%s/region_%020d", dataDir, rid);
    }

    /**
     * Splits on '/' and reads the last segment. Text after region_ that ParseUtils.isLong rejects
     * yields null, and so does any other name.
     */
    private static Long parseRegionId(String path) {
        List<String> parts = Lists.newArrayList(Splitter.on("/").split(path));
        Preconditions.checkArgument(!parts.isEmpty(), "Path %s is an empty string", path);
        String lastName = parts.get(parts.size() - 1);
        if (lastName.startsWith("region_")) {
            String regionIdPart = lastName.substring("region_".length());
            if (!ParseUtils.isLong(regionIdPart)) {
                return null;
            }
            return Long.parseLong(regionIdPart);
        } else {
            return null;
        }
    }

}
