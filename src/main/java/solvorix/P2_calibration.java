/*
 * Calibration model: P2cal_getdiameter turns a ratio into a diameter held to 10..300, and
 * P2cal_getnumber computes amplitude / (c * diameter^x). The coefficients are public fields that
 * must be set before these calls.
 */
package solvorix;

public class P2_calibration {
    
public double cal_T=293, cal_p=966, dPcal_p=966, dPcal_T=293;    
public double offset, slope, factor, d0, c, x;
    
        public double P2cal_getdiameter(double EMratio) {
            double d=offset + slope * EMratio + factor / (d0 - EMratio);
            // The clamp also catches the very large values that occur when EMratio comes close to
            // d0.
            if (d<10) d=10;
            if (d>300) d=300;
            return d;
        }
    
        
        public double P2cal_getnumber(double EM1_amplitude, double diameter) {
            double number = EM1_amplitude
				/ (c * Math.pow(diameter, x));
            return number;
        }

        
  public void print()  {
    }
  }
