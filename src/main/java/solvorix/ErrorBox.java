package solvorix;

import javax.swing.JFrame;

import org.jdesktop.application.ResourceMap;

/**
 * The meaning of the status bits of each device family, as StatusBits names them.
 */
public class ErrorBox extends HelpBox {

    public ErrorBox(JFrame parent, boolean modal) {
        super(parent, modal);
    }

    @Override
    String text(ResourceMap r) {
        StringBuilder t = new StringBuilder(r.getString("text")).append('\n');
        for (StatusBits family : new StatusBits[]{StatusBits.P2, StatusBits.P1, StatusBits.OLS}) {
            t.append('\n').append(family.device).append('\n');
            for (int bit = 0; bit < 32; bit++) {
                // bits the family does not name read like those of an unknown device
                if (family.message(bit).equals(StatusBits.OTHER.message(bit))) {
                    continue;
                }
                t.append(String.format("%2d  %s\n", bit, family.message(bit)));
                if (family.advice(bit) != null) {
                    t.append("      -> ").append(family.advice(bit)).append('\n');
                }
            }
        }
        return t.toString();
    }
}
