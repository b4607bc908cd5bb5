package solvorix;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Joins joinable files into one dataset: each group is appended into its first (earliest)
 * file ({@link solvorixData#append}), which gets a combined name and a report line.
 */
final class FileJoin {
    private FileJoin() {}

    /**
     * Sorts and joins the given files, reporting into the given report.
     *
     * @return the joined files plus the files that could not be joined with any other, in
     *     start-time order of their first file
     */
    static List<solvorixData> join(List<solvorixData> files, StringBuilder report) {
        List<solvorixData> sorted = new ArrayList<>(files);
        // Files without a time series sort last. List.sort is stable, so ties keep their input
        // order.
        sorted.sort(Comparator.comparingLong(
                d -> d.isTimeSeries() ? d.convertStartDateToCalendar().getTimeInMillis() : Long.MAX_VALUE));

        List<solvorixData> result = new ArrayList<>();
        List<List<solvorixData>> groups = new ArrayList<>();
        for (solvorixData d : sorted) {
            int g = -1;
            // A file is tested only against each group's first file, and joins the first group
            // that accepts it.
            for (int i = 0; i < result.size() && g < 0; i++) {
                if (result.get(i).whyNotJoinable(d) == null) {
                    g = i;
                }
            }
            if (g < 0) {
                result.add(d);
                // A file no group accepts starts a new group and becomes its host.
                groups.add(new ArrayList<>(List.of(d)));
                continue;
            }
            groups.get(g).add(d);
        }
        for (List<solvorixData> group : groups) {
            if (group.size() < 2) {
                continue; //a single file passes through untouched
            }
            solvorixData host = group.get(0);
            solvorixData last = group.get(group.size() - 1);
            // The original names are captured before append and renaming change them.
            String firstName = host.FileName;
            String firstPath = host.FullFilename;
            for (int i = 1; i < group.size(); i++) {
                // Files are appended in start-time order.
                host.append(group.get(i));
            }
            host.FileName = firstName + " + " + (group.size() - 1) + " more";
            host.FullFilename = firstPath + " ... " + last.FileName + " (" + group.size() + " files joined)";
            host.finishJoin(); //once, after all files are appended
            report.append("joined ").append(group.size()).append(" files of SN ")
                  .append(host.SerialNumber.trim()).append(" (").append(firstName).append(" ... ")
                  .append(last.FileName).append("): ").append(host.datapoints).append(" rows")
                  .append(System.lineSeparator());
        }
        // Only the hosts are returned. The other members of a joined group are left out.
        return result;
    }
}
