package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

/**
 * PAN to test against BIN ranges; each range has a PAN length and inclusive low/high bounds, all as digit strings.
 */
public class CheckBinRangeCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("PAN")
    private String pan;
    @Expose
    @SerializedName("RANGES")
    private List<Ranges> ranges;

    public CheckBinRangeCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public CheckBinRangeCommandDetails(CheckBinRangeCommandDetails details) {
        super(details);
        this.pan = details.pan;
        if (details.ranges != null) {
            this.ranges = new ArrayList<>();
            for (Ranges o : details.ranges) this.ranges.add(new Ranges(o));
        }
    }

    @Override
    public CheckBinRangeCommandDetails copy() {
        return new CheckBinRangeCommandDetails(this);
    }

    public String getPan() {
        return pan;
    }

    public List<Ranges> getRanges() {
        return ranges;
    }

    public static class Ranges {
        @Expose
        @SerializedName("LENGTH")
        private String length;
        @Expose
        @SerializedName("RANGE_LOW")
        private String rangeLow;
        @Expose
        @SerializedName("RANGE_HIGH")
        private String rangeHigh;

        public Ranges() { }

        public Ranges(Ranges other) {
            this.length = other.length;
            this.rangeLow = other.rangeLow;
            this.rangeHigh = other.rangeHigh;
        }

        public String getLength() {
            return length;
        }

        public String getRangeLow() {
            return rangeLow;
        }

        public String getRangeHigh() {
            return rangeHigh;
        }
    }
}
