/*
 * Holds ordered tables of literal substring replacements that rewrite device header and comment
 * text into short display names, and rename applies one table to one line. Each pair is applied
 * with String.replace over the whole line, and later pairs operate on the output of earlier ones.
 * Table order therefore matters: a longer name must come before any shorter name it contains. In
 * OLS_COLUMNS, amplitude_1f_30periods_windowed precedes amplitude_1f_30periods, which precedes
 * amplitude_1f.
 */
package solvorix;

/**
 * Text tables that map Solvorix's raw CSV header / comment names onto the
 * short, readable names used throughout the GUI.
 */
final class HeaderNames {

    private HeaderNames() {}

    /** Comment lines of the form "# Key=Value". */
    static final String[][] KEY_VALUE_LINES = {
            {"# DeviceType=OLS", ""},
            {"# SerialNumber=", "Solvorix SN "},
            {"# StartTime=", "Start: "},
            {"# HardwareVersion=", "Hardware: rev 00"},
            {"# FirmwareVersion=", "Firmware: rev 00"}};

    /** Device column headers -> plot names. */
    static final String[][] COLUMNS = {
            {"particle_number_concentration", "number"},
            {"average_particle_diameter", "diam"},
            {"diameter", "diam"},
            {"u_cor", "ucor"},
            {"deposition_voltage", "DV"},
            {"electrometer_amplitude", "A1"},
            {"hires_adc", "EM"},
            {"relative_humidity_sht41", "RH"},
            {"temperature", "T"},
            {"device_status", "error"},
            {"diffusion_current_avg", "idiff_av"},
            {"diffusion_current_delay_on", "lag_on"},
            {"diffusion_current_delay_off", "lag_off"},
            {"diffusion_current_stddev", "i_stdv"},
            {"diffusion_current", "idiff"},
            {"corona_voltage", "ucor"},
            {"pump_current", "Ipump"},
            {"current_dist_0", "A1"},
            {"current_dist_1", "A2"},
            {"current_dist_2", "A3"},
            {"current_dist_3", "A4"},
            {"current_dist_4", "A5"},
            {"Size", "diam"},
            {"Number", "number"}};

    /** Minidisc column headers. */
    static final String[][] MINIDISC_COLUMNS = {
            {"Filter", "A1"},
            {"Diff", "A2"}
    };

    /** Download-mode per-bin size headers. */
    static final String[][] DOWNLOAD_SIZE_BINS = {
            {"particle_number_10nm", "n10.00"},
            {"particle_number_16nm", "n16.26"},
            {"particle_number_26nm", "n26.43"},
            {"particle_number_43nm", "n42.96"},
            {"particle_number_70nm", "n69.83"},
            {"particle_number_114nm", "n113.52"},
            {"particle_number_185nm", "n184.55"},
            {"particle_number_300nm", "n300.00"}};

    /** OLS column headers. */
    static final String[][] OLS_COLUMNS = {
            {"uptime", "time"},
            {"electrometer_average_voltage", "EM_offset"},
            {"electrometer_voltage", "EM1"},
            {"high_voltage", "ucor"},
            {"diffusion_current_nA", "idiff"},
            {"idiff_nA", "idiff"},
            {"diffusion_current_offset", "idiff0"},
            {"amplitude_1f_1period", "A1"},
            {"amplitude_1f_8periods", "A2"},
            {"amplitude_1f_30periods_windowed", "A4"},
            {"amplitude_1f_30periods", "A3"},
            {"amplitude_1f", "A1"},
            {"amplitude_2f", "EMgain"},
            {"flow_lpm", "flow"},
            {"pump_current", "I_pump"},
            {"temp_celsius_sht41", "T"},
            {"relative_humidity_sht41", "RH"},
            {"differential_press_Pa_sdp32", "dP"},
            {"differential_pressure", "dP"},
            {"ambient_press_Pa_bmp384", "P"},
            {"ambient_pressure", "P"},
            {"electrometer_offset", "EM_offset"},
            {"electrometer_gain", "EMgain"}};

    /** Apply an ordered list of literal replacements to one header line. */
    static String rename(String line, String[][] table) {
        for (String[] r : table) {
            // Replaces every occurrence, case-sensitively. With COLUMNS, the header
            // diffusion_current_avg becomes idiff_av through its own pair before the shorter
            // diffusion_current pair runs. Reversing the order would produce idiff_avg instead.
            line = line.replace(r[0], r[1]);
        }
        // An empty table returns the line unchanged.
        return line;
    }
}
