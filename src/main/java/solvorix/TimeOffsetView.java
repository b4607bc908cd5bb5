/*
 * Shows a modal OK/Cancel form for setting the clock offset, in seconds, of one file. The offset
 * can be typed in, or estimated by shifting the file against a reference file until a common
 * quantity correlates best. A file change sets the seconds field, picks a reference and rebuilds
 * the quantity list. "Estimate" writes the best total offset into the field. "Align all" computes
 * offsets for every other file into a pending map. On OK, the typed value for the selected file
 * joins the pending map, and each entry that differs from the file's clockOffset is written to the
 * file and returned. Cancel or unparsable input changes nothing.
 */
package solvorix;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Device-clock correction dialog. The offset can be entered by hand or
 * estimated against a reference file and one common quantity.
 */
final class TimeOffsetView {
	private TimeOffsetView() {}

	/** @return the files whose clock offset changed */
	static List<solvorixData> ask(Component parent, List<solvorixData> allFiles,
			solvorixData current, int currentState, boolean showAll) {
		// Returns an empty list without showing the form when no file qualifies.
		List<solvorixData> files = XYComparisonView.comparable(allFiles);
		List<solvorixData> changed = new ArrayList<>();
		if (files.isEmpty()) return changed;
		String[] names = new String[files.size()];
		for (int i = 0; i < files.size(); i++)
			names[i] = XYComparisonView.name(files.get(i));
		JComboBox<String> fileBox = new JComboBox<>(names);
		// If current is not among the comparable files, indexOf gives -1 and the first file is
		// selected.
		fileBox.setSelectedIndex(Math.max(0, files.indexOf(current)));
		JTextField seconds = new JTextField(8);
		// Both boxes list the same names in the order of files, so a box index is also an index
		// into files.
		JComboBox<String> referenceBox = new JComboBox<>(names);
		JComboBox<String> quantityBox = new JComboBox<>();
		// Parallel to the items of quantityBox; each entry is the state number behind one caption.
		List<Integer> quantities = new ArrayList<>();
		JTextArea result = new JTextArea(6, 50);
		result.setEditable(false);
		result.setLineWrap(true);
		result.setWrapStyleWord(true);
		result.setFont(new JLabel().getFont());
		JButton estimate = new JButton("Estimate");
		JButton alignAll = new JButton("Align all to the reference");
		// corrections collected by "align all", applied on OK.
		Map<solvorixData, Double> pending = new LinkedHashMap<>();
		// Rebuilds the quantity choices for the selected file and reference pair. When both are
		// the same file, the list stays empty and both buttons are disabled. The quantity the
		// caller is showing is preselected if it is common to both files. "Align all" also needs
		// more than two files, so that there are at least two files to align besides the
		// reference.
		Runnable fillQuantities = () -> {
			solvorixData selected = files.get(fileBox.getSelectedIndex());
			solvorixData ref = files.get(referenceBox.getSelectedIndex());
			quantities.clear();
			quantityBox.removeAllItems();
			if (selected != ref)
				for (int s : XYComparison.commonQuantities(ref, selected)) {
					quantities.add(s);
					quantityBox.addItem(PlotData.view(s).caption);
				}
			int now = quantities.indexOf(currentState);
			if (now >= 0) quantityBox.setSelectedIndex(now);
			estimate.setEnabled(!quantities.isEmpty());
			alignAll.setEnabled(!quantities.isEmpty() && files.size() > 2);
			result.setText(selected == ref ? "choose another file as reference"
					: quantities.isEmpty() ? "no common quantity" : " ");
		};
		Runnable fileChanged = () -> {
			solvorixData selected = files.get(fileBox.getSelectedIndex());
			// A correction that align all left pending for this file is shown, so OK keeps it.
			seconds.setText(format(pending.getOrDefault(selected, selected.clockOffset)));
			// The reference is the first other file flagged as a reference instrument, or else the
			// first other file. With a single file, ref stays -1 and index 0 is chosen, which
			// equals the selection, so fillQuantities asks for another file.
			int ref = -1;
			for (int i = 0; i < files.size() && ref < 0; i++)
				if (files.get(i) != selected && XYComparisonView.isReferenceInstrument(files.get(i)))
					ref = i;
			for (int i = 0; i < files.size() && ref < 0; i++)
				if (files.get(i) != selected) ref = i;
			referenceBox.setSelectedIndex(Math.max(0, ref));
			fillQuantities.run();
		};
		fileBox.addActionListener(e -> fileChanged.run());
		referenceBox.addActionListener(e -> fillQuantities.run());
		estimate.addActionListener(e -> {
			solvorixData selected = files.get(fileBox.getSelectedIndex());
			solvorixData ref = files.get(referenceBox.getSelectedIndex());
			// Math.max guards against index -1 when nothing is selected. The button is enabled
			// only when quantities is not empty, so index 0 exists.
			int state = quantities.get(Math.max(0, quantityBox.getSelectedIndex()));
			XYComparison.Offset offset = XYComparison.bestOffset(ref, selected, state,
					showAll);
			if (offset == null) {
				result.setText("the files overlap too little in time");
				return;
			}
			// The shift found is relative to the current correction. For example, clockOffset 120
			// and a shift of -30 give 90 s in the field.
			double total = selected.clockOffset + offset.seconds;
			String rNow = Double.isNaN(offset.rWithout) ? "-"
					: String.format("%.3f", offset.rWithout);
			// When the shift is not clearly better, the field keeps its value, so OK applies the
			// old correction.
			if (!clearlyBetter(offset)) {
				result.setText("no clear improvement (r = " + rNow
						+ " with the current correction, best "
						+ String.format("%.3f", offset.r) + " at " + format(total)
						+ " s): correction unchanged");
				return;
			}
			seconds.setText(format(total));
			result.setText("best match at " + format(total) + " s" + hours(total)
					+ ": r = " + String.format("%.3f", offset.r)
					+ " (with the current correction: " + rNow + ")");
		});
		alignAll.addActionListener(e -> {
			solvorixData ref = files.get(referenceBox.getSelectedIndex());
			int state = quantities.get(Math.max(0, quantityBox.getSelectedIndex()));
			// A new run replaces the corrections of the one before, in the field too.
			solvorixData selected = files.get(fileBox.getSelectedIndex());
			// If the field still showed the previous run's value for this file, it is reset;
			// otherwise OK would re-apply that discarded value through the field.
			if (pending.remove(selected) != null) seconds.setText(format(selected.clockOffset));
			pending.clear();
			StringBuilder report = new StringBuilder("corrections (applied with OK):\n");
			for (solvorixData f : files) {
				// Skips the reference itself and every file that lacks the chosen quantity.
				if (f == ref) continue;
				if (!XYComparison.commonQuantities(ref, f).contains(state)) continue;
				XYComparison.Offset offset = XYComparison.bestOffset(ref, f, state,
						showAll);
				report.append(XYComparisonView.name(f)).append(": ");
				if (offset == null) {
					report.append("overlaps too little, unchanged\n");
					continue;
				}
				double total = f.clockOffset + offset.seconds;
				if (!clearlyBetter(offset)) {
					report.append("unchanged (").append(format(f.clockOffset))
							.append(" s, r = ")
							.append(String.format("%.3f", offset.rWithout))
							.append("; a shift is not clearly better)\n");
					continue;
				}
				pending.put(f, total);
				// OK overwrites the selected file's pending entry with the field, so the field
				// must carry the new total.
				if (f == files.get(fileBox.getSelectedIndex()))
					seconds.setText(format(total));
				report.append(format(total)).append(" s").append(hours(total))
						.append(", r = ").append(String.format("%.3f", offset.r))
						.append("\n");
			}
			// Trimming drops the final newline, and the caret reset scrolls the report back to its
			// top.
			result.setText(report.toString().trim());
			result.setCaretPosition(0);
		});
		// Sets the initial field, reference and quantities before the form is shown.
		fileChanged.run();
		// form: label line, fields per line, buttons below
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(4, 4, 4, 4);
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		row(panel, c, 0, "File:", fileBox);
		row(panel, c, 1, "Clock correction [s]:", seconds);
		c.gridx = 0; c.gridy = 2; c.gridwidth = 2;
		panel.add(new JLabel("<html><br>Estimate: shift the file against a"
				+ " reference until a quantity matches best</html>"), c);
		c.gridwidth = 1;
		row(panel, c, 3, "Reference:", referenceBox);
		row(panel, c, 4, "Quantity:", quantityBox);
		c.gridx = 1; c.gridy = 5; c.fill = GridBagConstraints.NONE;
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		buttons.add(estimate);
		buttons.add(Box.createHorizontalStrut(8));
		buttons.add(alignAll);
		panel.add(buttons, c);
		c.gridx = 0; c.gridy = 6; c.gridwidth = 2;
		panel.add(new JScrollPane(result), c);
		c.gridy = 7;
		panel.add(new JLabel("<html><br>Positive: the device clock was behind"
				+ " (its data is moved later).</html>"), c);
		// Cancel or closing the form also discards every pending correction from "Align all".
		if (JOptionPane.showConfirmDialog(parent, panel, "Correct device clock",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
				!= JOptionPane.OK_OPTION)
			return changed;
		solvorixData d = files.get(fileBox.getSelectedIndex());
		try {
			// The typed value replaces any pending entry for this file. A comma is accepted as the
			// decimal separator, so "1,5" becomes 1.5.
			pending.put(d, Double.parseDouble(seconds.getText().trim()
					.replace(',', '.')));
		} catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(parent, "Not a number: "
					+ seconds.getText(), "Correct device clock",
					JOptionPane.WARNING_MESSAGE);
			// A bad number aborts everything, including the "Align all" corrections.
			return changed;
		}
		for (Map.Entry<solvorixData, Double> p : pending.entrySet())
			if (p.getValue() != p.getKey().clockOffset) {
				p.getKey().clockOffset = p.getValue();
				changed.add(p.getKey());
			}
		return changed;
	}

	/** a shift must beat the current correction by at least 0.005 to count. */
	private static boolean clearlyBetter(XYComparison.Offset o) {
		// A zero shift means the current correction already fits best. Example: r 0.912 against
		// rWithout 0.905 gives 0.007, which passes; against rWithout 0.910 it gives 0.002, which
		// fails. A NaN rWithout lets any nonzero shift pass.
		return o.seconds != 0 && (Double.isNaN(o.rWithout)
				|| o.r - o.rWithout >= 0.005);
	}

	/**
	 * Puts the label in column 0 and the field in column 1 of the given row, leaving gridx at 1.
	 */
	private static void row(JPanel panel, GridBagConstraints c, int y,
			String label, Component field) {
		c.gridx = 0; c.gridy = y;
		panel.add(new JLabel(label), c);
		c.gridx = 1;
		panel.add(field, c);
	}

	private static String hours(double seconds) {
		// Example: -5430.4 rounds to 5430, which gives " (-1 h 30 min)". Values under 3600 s add
		// nothing.
		long s = Math.round(Math.abs(seconds));
		return s < 3600 ? "" : " ("
				+ (seconds < 0 ? "-" : "") + s / 3600
				+ " h " + (s % 3600) / 60 + " min)";
	}

	private static String format(double seconds) {
		// Whole values print without ".0", so 90.0 gives "90", while 12.5 stays "12.5".
		return seconds == Math.rint(seconds) ? String.valueOf((long) seconds)
				: String.valueOf(seconds);
	}
}
