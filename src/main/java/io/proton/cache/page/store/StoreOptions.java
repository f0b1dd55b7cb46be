/*
 * Holds a store's URI, capacity limit and region size as an immutable value, which Builder creates
 * and validates in build. toString writes the fields as key=value pairs joined by ';', and parse
 * reads that form back through the same Builder. The two stay inverse only while no value contains
 * ';' or '='. equals and hashCode cover all three fields.
 */
package io.proton.cache.page.store;

import io.proton.shaded.com.google.common.base.Joiner;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.base.Splitter;
import io.proton.shaded.com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

public class StoreOptions {

    public static final String KEY_URI = "uri";
    public static final String KEY_MAX_CAPACITY = "maxCapacity";
    public static final String KEY_REGION_SIZE = "regionSize";

    private final String uri;
    private final long maxCapacity;
    private final long regionSize;

    private StoreOptions(String uri, long maxCapacity, long regionSize) {
        this.uri = uri;
        this.maxCapacity = maxCapacity;
        this.regionSize = regionSize;
    }

    public String uri() {
        return uri;
    }

    public long maxCapacity() {
        return maxCapacity;
    }

    public long regionSize() {
        return regionSize;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, maxCapacity, regionSize);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StoreOptions)) return false;
        StoreOptions that = (StoreOptions) o;
        return Objects.equals(uri, that.uri) && Objects.equals(maxCapacity, that.maxCapacity)
                && Objects.equals(regionSize, that.regionSize);
    }

    @Override
    public String toString() {
        List<String> fields = Lists.newArrayList();
        fields.add(String.format("%s=%s", KEY_URI, uri));
        fields.add(String.format("%s=%s", KEY_MAX_CAPACITY, maxCapacity));
        fields.add(String.format("%s=%s", KEY_REGION_SIZE, regionSize));
        return Joiner.on(";").join(fields);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String uri;
        /**
         * The defaults are 512 MiB of capacity and 128 MiB regions, which is room for four regions
         * under FileStore's full check.
         */
        private long maxCapacity = 512L << 20;
        private long regionSize = 128L << 20;

        public Builder dataDir(String dataDir) {
            return uri(String.format("file://%s", dataDir));
        }

        public Builder uri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder maxCapacity(long maxCapacity) {
            this.maxCapacity = maxCapacity;
            return this;
        }

        public Builder regionSize(long regionSize) {
            this.regionSize = regionSize;
            return this;
        }

        /**
         * Only uri has no default, so it must be supplied by callers or by the parsed string; both
         * sizes must be strictly positive.
         */
        public StoreOptions build() {
            Preconditions.checkArgument(uri != null, "URI cannot be null.");
            Preconditions.checkArgument(maxCapacity > 0, "MaxCapacity must be >= 0");
            Preconditions.checkArgument(regionSize > 0, "RegionSize must be >= 0");
            return new StoreOptions(uri, maxCapacity, regionSize);
        }

    }

    public static StoreOptions parse(String optionStr) {
        List<String> options = Splitter.on(";").splitToList(optionStr);
        Builder builder = builder();
        for (String option : options) {
            String[] parts = Splitter.on("=").splitToList(option).toArray(new String[0]);
            Preconditions.checkArgument(parts.length == 2,
                    "Cannot parse store option string '%s', option should be formatted like 'key1=value1;key2=value2'", option);
            String key = parts[0];
            String val = parts[1];
            if (KEY_URI.equals(key)) {
                builder.uri(val);
            } else if (KEY_MAX_CAPACITY.equals(key)) {
                builder.maxCapacity(Long.parseLong(val));
            } else if (KEY_REGION_SIZE.equals(key)) {
                builder.regionSize(Long.parseLong(val));
            } else {
                throw new IllegalArgumentException(String.format("Unknown store option key '%s', value '%s'", key, val));
            }
        }
        return builder.build();
    }

}
