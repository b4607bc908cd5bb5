package solvorix;

/**
 * One recorded quantity of a measurement file -- its column-name headers,
 * parsing rules, its raw per-row series and its per-bin average.
 *
 * <p>Channel identity (the {@link #name}) is decoupled from the alias headers
 * found in the files ({@link #headers}). A channel may be <i>derived</i> from
 * other channels instead of being read from a column, and may have no raw
 * column at all. Channels are owned and found by {@link ChannelSet}.
 */
final class Channel {

    /**
     * Only column-backed channels read this mode; parse() takes the derivation branch first for
     * derived channels.
     */
    enum Parse {
        /** Value must be present and parseable. */
        STRICT,
        /** Empty fields are skipped. */
        SKIP_EMPTY,
        /** Empty fields are skipped, others parsed as int. */
        SKIP_EMPTY_INTEGER,
        /** Missing entire field or empty fields are skipped. */
        SKIP_MISSING_OR_EMPTY,
        /** Missing entire field is skipped, empty fields are counted as zero. */
        SKIP_MISSING_EMPTY_IS_ZERO,
        /** Empty fields are NaN. */
        EMPTY_IS_NAN
    }

    enum Averaging {
        /** Sum divided by number of accepted samples. */
        MEAN,
        /** Like MEAN, but divided in double before narrowing to float. */
        MEAN_DOUBLE_DIVISION,
        /** Like MEAN, but the result is truncated to an integer. */
        MEAN_TRUNCATED,
        /** Average the high and low phases separately. */
        PULSED,
        /** Do not average. */
        NONE
    }

    /** Channel name, the key in {@link ChannelSet}. */
    final String name;
    /** Column-name aliases this channel matches in the file headers; empty for channels not read from a column. */
    final String[] headers;
    /**
     * Mutable because ChannelSet.treatEmptyAsNotReported rewrites it after registration.
     */
    private Parse parse;
    private Averaging averaging;
    /** Name of the averaged series, or null. */
    final String averagedName;
    /** Alternative name for the "low" phase averaged series. */
    private String averagedLowName;
    /** Computation recipe, or null when the channel is read from its column. */
    private final Derivation derivation;
    /** Channels that must all be present for this channel to be present. */
    private final Channel[] presentWith;
    /**
     * Consulted only for channels with headers. A channel present this way has no column, so it is
     * present but not parsed.
     */
    private Channel orPresentWith;
    /**
     * Consulted only for derived channels. When it fails, the row keeps its allocated value.
     */
    private Condition condition;
    private Transform transform;
    /** Value stored for fields starting with 'nan', or null. */
    private Float nanValue;
    /**
     * When set, every file header containing an alias matches, and the last such column wins.
     */
    private boolean matchContains;
    private boolean fixFirstBin;
    /**
     * Overrides every other presence rule and is never cleared here.
     */
    private boolean forcedPresent;

    /** Column index in the current file, -1 if missing. */
    int column = -1;
    /** Raw per-row values, or null when the channel is not present. */
    float[] raw;
    /** Per-bin average, or null when averaging is NONE. */
    float[] avg;
    /** Per-bin average of low-period values, null when averaging is not pulsed. */
    float[] avgLow;

    /** Running sum for the current bin (MEAN). */
    private double sum;

    private Channel(String name, String[] headers, Parse parse, Averaging averaging,
                    String averagedName, Derivation derivation, Channel[] presentWith) {
        this.name = name;
        this.headers = headers;
        this.parse = parse;
        this.averaging = averaging;
        this.averagedName = averagedName;
        this.derivation = derivation;
        this.presentWith = presentWith;
    }

    /** A column-backed channel. */
    static Channel column(String name, Parse parse, Averaging averaging, String averagedName, String... headers) {
        // The empty presentWith is never reached, because isPresent decides column channels by
        // their column first.
        return new Channel(name, headers, parse, averaging, averagedName, null, new Channel[0]);
    }

    /** A channel derived from other channels. */
    static Channel derived(String name, Averaging averaging, String averagedName, Derivation derivation, Channel... presentWith) {
        // STRICT is nominal, since parse() returns through the derivation branch before reading
        // the mode.
        return new Channel(name, new String[0], Parse.STRICT, averaging, averagedName, derivation, presentWith);
    }

    /** A channel present together with other channels, but not parsed per row. */
    static Channel computed(String name, Averaging averaging, String averagedName, Channel... presentWith) {
        return new Channel(name, new String[0], Parse.STRICT, averaging, averagedName, null, presentWith);
    }

    /** A channel that is only present when marked so, and is never parsed from the file. */
    static Channel filled(String name, Averaging averaging, String averagedName) {
        // A null presentWith, unlike the empty array from computed(), keeps this channel absent
        // until allocate() or markPresent(). A computed channel with no dependencies is always
        // present.
        return new Channel(name, new String[0], Parse.STRICT, averaging, averagedName, null, null);
    }

    /** Only compute a derived value when this condition on the row fields holds. */
    Channel when(Condition condition) {
        this.condition = condition;
        return this;
    }

    /** Parse 'nan*' fields as this value instead of failing. */
    Channel nanAs(float value) {
        this.nanValue = value;
        return this;
    }

    /** Match headers by substring instead of equality. */
    Channel matchContains() {
        this.matchContains = true;
        return this;
    }

    /** Post-process the parsed column value (scale, unit conversions). */
    Channel transform(Transform transform) {
        this.transform = transform;
        return this;
    }

    /** Also count as present when the given channel is present. */
    Channel orPresentWith(Channel channel) {
        this.orPresentWith = channel;
        return this;
    }

    /** Alternative averaged series name for the "low" period, for pulsed averaging. */
    Channel lowName(String name) {
        this.averagedLowName = name;
        return this;
    }

    /** Replace a zero first averaged bin with the second after averaging. */
    Channel fixFirstBin() {
        this.fixFirstBin = true;
        return this;
    }

    void setParse(Parse parse) {
        this.parse = parse;
    }

    void setAveraging(Averaging averaging) {
        this.averaging = averaging;
    }

    Averaging averaging() {
        return averaging;
    }

    Parse parse() {
        return parse;
    }

    boolean fixesFirstBin() {
        return fixFirstBin;
    }

    /** Allocate a raw series that is filled elsewhere and force it to be present. */
    float[] allocate(int rows) {
        forcedPresent = true;
        raw = new float[rows];
        return raw;
    }

    void markPresent() {
        forcedPresent = true;
    }

    /** Whether the file provides this channel (column, or all channels it is present with). */
    boolean isPresent() {
        if (forcedPresent)
            return true;
        if (headers.length > 0)
            return column >= 0 || (orPresentWith != null && orPresentWith.isPresent());
        if (presentWith == null) // filled channel
            return false;
        for (Channel c : presentWith)
            if (!c.isPresent())
                return false;
        return true;
    }

    /** Whether this channel gets a raw series computed per row. */
    boolean isParsed() {
        if (derivation != null)
            return isPresent();
        // Computed and filled channels are never parsed; their raw series is written elsewhere.
        return headers.length > 0 && column >= 0;
    }

    boolean matchesHeader(String header) {
        for (String h : headers) {
            if (matchContains ? header.contains(h) : h.equals(header))
                return true;
        }
        return false;
    }

    /** Fill this channel's raw series for one measurement row. */
    void parse(String[] fields, int row) {
        // The derivation reads other channels' raw values for this row, so those channels must be
        // parsed earlier in the same row.
        if (derivation != null) {
            if (condition == null || condition.test(fields))
                raw[row] = derivation.compute(row);
            return;
        }
        // A row shorter than the column counts as missing only in these two modes; any other mode
        // indexes past the end.
        if ((parse == Parse.SKIP_MISSING_OR_EMPTY || parse == Parse.SKIP_MISSING_EMPTY_IS_ZERO) && fields.length <= column)
            return;
        String field = fields[column];
        // Checked before the empty test and before transform. The prefix match is case-sensitive.
        if (nanValue != null && field.startsWith("nan")) {
            raw[row] = nanValue;
            return;
        }
        // STRICT falls through, so parseFloat("") throws NumberFormatException. The other skipping
        // modes leave the row at its allocated value: 0, or NaN when empty means not reported.
        if (field.isEmpty()) {
            if (parse == Parse.SKIP_MISSING_EMPTY_IS_ZERO) {
                raw[row] = 0;
                return;
            } else if (parse == Parse.EMPTY_IS_NAN) {
                raw[row] = Float.NaN;
                return;
            } else if (parse != Parse.STRICT)
                return;
        }
        // parseInt rejects fractional text such as "2.5"; the int result is widened to float.
        float v = parse == Parse.SKIP_EMPTY_INTEGER ? Integer.parseInt(field) : Float.parseFloat(field);
        // nanValue, empty-as-zero and NaN values are stored without the transform.
        raw[row] = transform == null ? v : transform.apply(v);
    }

    // --- averaging ---

    void allocateAveraged(int bins) {
        avg = new float[bins];
        // Only PULSED channels need a low-phase series; lowOrMean falls back to avg when it is
        // null.
        avgLow = averaging == Averaging.PULSED ? new float[bins] : null;
    }

    void startBin() {
        // Only non-pulsed channels use sum. Pulsed ones add straight into avg and avgLow and rely
        // on each bin starting at zero from allocation.
        sum = 0;
    }

    void accumulate(int bin, int row, boolean highPhase) {
        if (averaging != Averaging.PULSED)
            sum += raw[row];
        else if (highPhase)
            avg[bin] += raw[row];
        else
            avgLow[bin] += raw[row];
    }

    /** Normalize a pulsed bin by the accepted high and low sample counts; empty phase holds the previous bin. */
    void finishPulsedBin(int bin, int high, int low) {
        // A phase with no samples copies the previous bin. In bin 0 it stays zero, which
        // fixFirstBin can then replace from bin 1.
        if (high > 0)
            avg[bin] /= high;
        else if (bin > 0)
            avg[bin] = avg[bin - 1];
        if (low > 0)
            avgLow[bin] /= low;
        else if (bin > 0)
            avgLow[bin] = avgLow[bin - 1];
    }

    /** Normalize a bin by the number of accepted samples. */
    void finishBin(int bin, int valid) {
        // With valid 0, MEAN yields NaN or infinity and MEAN_TRUNCATED casts NaN to 0. Example:
        // sum 7, valid 2 gives 3.5, but MEAN_TRUNCATED gives 3, and -3 for a sum of -7 (toward
        // zero). The default branch casts sum to float first, so its division is in float.
        switch (averaging) {
            case MEAN_DOUBLE_DIVISION -> avg[bin] = (float) (sum / valid);
            case MEAN_TRUNCATED ->       avg[bin] = (int) (sum / valid);
            default ->                   avg[bin] = (float) sum / valid;
        }
    }

    /** Low-period average, falling back to the single series. */
    float lowOrMean(int bin) {
        return avgLow != null ? avgLow[bin] : avg[bin];
    }

    /** Replace zero values in bin 0 with the values of bin 1. */
    void fixFirstBinAfterAveraging() {
        // avgLow is read without a null check, so this is only valid for PULSED channels. With
        // fewer than two bins there is nothing to copy.
        if (avg.length < 2)
            return;
        if (avgLow[0] == 0)
            avgLow[0] = avgLow[1];
        if (avg[0] == 0)
            avg[0] = avg[1];
    }

    @FunctionalInterface
    interface Derivation {
        float compute(int row);
    }

    @FunctionalInterface
    interface Condition {
        boolean test(String[] fields);
    }

    @FunctionalInterface
    interface Transform {
        float apply(float value);
    }
}
