package evdator.feature.flowpaths;

/**
 * Flow coefficient equations for orifice, stairwell, leakage area and shaft flow paths.
 */
public class FlowPathMathUtil {

    public static final double RHO = 1.2041;// kg/m3, 20C, 1atm
    public static final double MU =  1.81625e-5;// kg/m/s, 20C

    /* Orifice */

    public static double orificeAreaTurbulentFlow(double within_area, double dischargeCoef) {
        return Math.sqrt(2) * dischargeCoef * within_area;
    }

    public static double orificeAreaLaminarFlow(double laminar_reynolds, double within_area, double dischargeCoef, double within_hydDiam, double exponent) {
        double coef_turb = orificeAreaTurbulentFlow(within_area, dischargeCoef);
        double fTrans = fTrans(laminar_reynolds, within_area, within_hydDiam);
        double dpTrans = dpTrans(fTrans, coef_turb, exponent);
        double value = laminarFlow(fTrans, dpTrans);
        assert !Double.isNaN(value);
        return value;
    }

    /**
     * Creates a new orifice coefficient that uses a different laminar reynolds number than the hardcoded value.
     */
    public static double getFanFanLaminarFlow(double area) {
        final double dischargeCoef = 0.6;
        final double n = 0.5;//fan-fan exponent
        final double DPLAM = 100;//laminar Reynolds number

        double turb_coef = orificeAreaTurbulentFlow(area, dischargeCoef);
        // Transition flow taken at Re 100 with sqrt(area) as the hydraulic diameter. This is the
        // same form as fTrans(DPLAM, area, sqrt(area)).
        double QTRANS = DPLAM * MU * area / (RHO * Math.sqrt(area));
        // With n = 0.5 this squares the ratio, matching dpTrans with exponent 0.5.
        double DPTRANS = Math.pow(Math.sqrt(RHO) * QTRANS / turb_coef, 1/n);
        double value =  MU * QTRANS / DPTRANS;
        assert !Double.isNaN(value);
        return value;
    }

    /* Two Way Flow */

    public static double getTwoWayLaminarFlow(double area, double hyd_dia, double dischargeCoef, boolean includeArea) {
        final double F1 = 30;// Re, transition from laminar to turbulent flow
        final double F3 = 0.5;

        double fTrans = fTrans(F1, area, hyd_dia);
        // When includeArea is true, the turbulent coefficient is built from half the area, while
        // fTrans still uses the full area.
        double trueArea = includeArea ? orificeAreaTurbulentFlow(area / 2, dischargeCoef) : orificeAreaTurbulentFlow(area, dischargeCoef);
        double dpTrans = dpTrans(fTrans, trueArea, F3);
        return laminarFlow(fTrans, dpTrans);
    }

    /* Stairwell Flow */

    public static double stairwellEffectiveArea(double area, double height_ft, double interFloorGap, boolean isUp) {
        double factor;
        if (isUp) {
            // These empirical factors take height in feet and expect interFloorGap such that sqrt
            // stays below roughly 7 (up) or 4 (down). Beyond that the factor, and so the area,
            // turns negative.
            factor = 0.089 * height_ft * (1 - 0.14 * Math.sqrt(interFloorGap));
        } else {
            factor = 0.083 * height_ft * (1 - 0.24 * Math.sqrt(interFloorGap));
        }
        return area * factor;
    }

    public static double stairwellTurbulentFlow(double area, double height_ft, double interFloorGap, boolean isUp) {
        double effArea = stairwellEffectiveArea(area, height_ft, interFloorGap, isUp);
        return stairwellTurbulentFlow(effArea);
    }

    public static double stairwellTurbulentFlow(double effective_area) {
        double dischargeCoef = 0.6;
        return dischargeCoef * Math.sqrt(2) * effective_area;
    }

    /**
     * @param interFloorDist distance in ft from the source floor to the next bigger opening
     * @return laminar flow equation coefficient
     */
    public static double stairwellLaminarFlow(double area, double height_ft, double interFloorDist, double exponent, boolean isUp) {
        final double F1 = 30;// [-], transition from laminar to turbulent flow

        double effective_area = stairwellEffectiveArea(area, height_ft, interFloorDist, isUp);
        // Uses the square root of the effective area as the hydraulic diameter, which makes fTrans
        // equal F1 * MU * sqrt(effective_area).
        double hyd_dia = Math.sqrt(effective_area); // [ft] hydraulic diameter
        double turb_coef = stairwellTurbulentFlow(effective_area);
        double fTrans = fTrans(F1, effective_area, hyd_dia);
        double dpTrans = dpTrans(fTrans, turb_coef, exponent);
        double value =  laminarFlow(fTrans, dpTrans);
        assert !Double.isNaN(value);
        return value;
    }

    /* Leakage Area */

    public static double leakageAreaTurbulentFlow(double within_area, double loss_coef, double dP, double exponent) {
        // Dividing by dP^(exponent-0.5) rescales a coefficient given at reference pressure dP to a
        // flow exponent other than 0.5. With exponent 0.5 the dP term drops out.
        return within_area * loss_coef * Math.sqrt(2) * Math.pow(dP, 0.5 - exponent);
    }

    public static double leakageAreaLaminarFlow(double within_area, double loss_coef, double dP, double exponent) {
        final double F1 = 30;// Re, transition from laminar to turbulent flow

        double hyd_dia = Math.sqrt(within_area);
        double fTrans = fTrans(F1, within_area, hyd_dia);
        double coef_turb = leakageAreaTurbulentFlow(within_area, loss_coef, dP, exponent);
        double dpTrans = dpTrans(fTrans, coef_turb, exponent);
        double value =  laminarFlow(fTrans, dpTrans);
        assert !Double.isNaN(value);
        return value;
    }

    /* Data Transposes */
    public static double fTrans(double laminar_reynolds, double area, double hydDiam) {
        assert Math.abs(hydDiam) > 0;
        // Transition flow is laminar Re * MU * area / hydraulic diameter. A zero hydDiam fails the
        // assertion when assertions are enabled, and otherwise yields infinity.
        return laminar_reynolds * MU * area / hydDiam;
    }

    public static double dpTrans(double fTrans, double alpha1, double exponent) {
        assert Math.abs(alpha1 * Math.sqrt(RHO)) > 0;
        assert Math.abs(exponent) > 0;
        // Inverts Q = alpha1 * sqrt(RHO) * dP^exponent to get the pressure difference at the
        // transition flow.
        return Math.pow(fTrans / (alpha1 * Math.sqrt(RHO)), 1/exponent);
    }


    /* Core Equation Prep */

    public static double laminarFlow(double fTrans, double dpTrans) {
        assert Math.abs(RHO * dpTrans) > 0;
        // Laminar coefficient so that the laminar line, MU * Q / (RHO * dP), passes through the
        // transition point.
        return MU * fTrans / (RHO * dpTrans);
    }

    /* Shaft Math */

    /**
     * Computes the flow exponent and the laminar and turbulent flow coefficients of a shaft from its friction.
     * <br>Two turbulent operating points are evaluated with the Darcy-Weisbach equation; the exponent and the
     * turbulent coefficient are fitted through them, and the laminar coefficient is derived at the laminar
     * transition point.</br>
     *
     * @param htExtBottom In meters from the bottom of the bottom shaft layer to the top of the top shaft layer.
     * @param area In m^2.
     * @param perim In m.
     * @param roughCoef Roughness of the shaft walls, in m.
     */
    public static ShaftCalcOutput getShaftData(double htExtBottom,
                                               double area,
                                               double perim,
                                               double roughCoef) {
        final double MUAIR = 1.81625e-5;// Pa s
        final double RHOAIR = 1.2041;// kg/m3 air at 20C
        final double SRHO = 1.097315;// square root of RHOAIR
        // Floor value for the laminar transition pressure below, so that a vanishing DPt never
        // becomes a zero divisor in ky.
        final double DPTMIN = 1e-128;// Pa, min pressure difference

        double hydDiam = 4 * area / perim;
        double relRough = roughCoef / hydDiam;
        double Re = 4000.0;
        double velocity = MUAIR * Re / (RHOAIR * hydDiam);// m/s
        double Flow1 = RHOAIR * velocity * area;// Q1

        // Darcy-Weisbach at Re = 4000, which is fully turbulent because ffdwc switches to
        // Colebrook at 3500.
        double f = ffdwc(relRough, Re, 0.04);// 0.04, initial friction factor guess
        double DP = 0.5 * f * htExtBottom / hydDiam * RHOAIR * velocity * velocity;// Pa, DP1

        // Second operating point at ten times the Reynolds number and velocity, which gives ten
        // times the flow. The exponent is fitted through the two points.
        Re *= 10;
        velocity *= 10;
        double Flow2 = RHOAIR * velocity * area;// Q2

        f = ffdwc(relRough, Re, f);
        double DP2 = 0.5 * f * htExtBottom / hydDiam * RHOAIR * velocity * velocity;// DP2

        Re = 1e3;
        // The exponent is fitted from Q = alpha * sqrt(rho) * DP^n through both points. For
        // example, if DP2/DP = 80 for a tenfold flow, then n1 = ln10/ln80, which is about 0.525.
        double n1 = Math.log(Flow2 / Flow1) / Math.log(DP2 / DP);//exponent
        double alpha1 = Flow1 / (SRHO * Math.pow(DP, n1));// turbulent flow coef
        // Flow at the laminar transition Re = 1000, expressed with the same hydraulic diameter as
        // the turbulent points.
        double Q1a = MUAIR * Re * area / hydDiam;
        double DPt = Math.pow(Q1a / (alpha1 * SRHO), 1/n1);
        if (DPt < DPTMIN){
            DPt = DPTMIN;
        }
        double ky = MUAIR * Q1a / (RHOAIR * DPt);//laminar flow coef

        return new ShaftCalcOutput(n1, ky, alpha1);
    }

    /**
     * Darcy-Weisbach friction factor. In the turbulent range the Colebrook equation is solved by Newton iteration,
     * in the laminar range 64 / Re is used, and in between both are interpolated linearly.
     *
     * @param roughCoef Relative roughness
     * @param RE Reynolds Number
     * @param f_turb Initial friction factor guess for the turbulent range
     * @return double, friction factor
     */
    public static double ffdwc(double roughCoef, double RE, double f_turb) {
        final double RE_MAX_LAM = 2300.0;// Laminar Boundary
        final double RE_MIN_TURB = 3500.0;// Turbulent Boundary
        final double c = 0.868589;// 2 / ln(10), converts ln to log10
        final double eps = 1e-7;

        double reynoldsTerm;
        double roughnessTerm;
        double g1;
        double g2;
        double g3;
        double guess;
        double offset;
        double tester;
        double f_lam;

        // Colebrook in the form x + c*ln(e/3.7 + 2.51x/Re) = 0 with x = 1/sqrt(f). Each step
        // applies one Newton update with derivative g2, and the loop stops once the relative step
        // is at most 1e-7. The result is independent of f_turb except for the number of
        // iterations.
        if (RE >= RE_MIN_TURB) {//turb
            reynoldsTerm = 2.51 / RE;
            roughnessTerm = roughCoef / 3.7;
            guess = 1 / Math.sqrt(f_turb);// Initial guess
            do {
                g1 = guess + c * Math.log(roughnessTerm + guess * reynoldsTerm);
                g2 = 1 + c * reynoldsTerm / (roughnessTerm + guess * reynoldsTerm);
                offset = g1 / g2;
                guess -= offset;
                tester = Math.abs(offset / guess);
            } while (tester > eps);
            f_turb = 1 / (guess * guess);
            return f_turb;
        }else if (RE > RE_MAX_LAM) {//trans
            // The laminar end is fixed at Re 2300 and the turbulent end at Re 3500, whatever
            // f_turb was passed in. At Re 2900, for example, g3 is 0.5.
            f_lam = 64 / 2300.0;
            f_turb = ffdwc(roughCoef, 3500, 0.04);
            g3 = (RE - 2300) / (3500 - 2300);
            return f_lam * (1 - g3) + f_turb * g3;
        } else {//lam
            return  64 / RE;
        }
    }

    public static class ShaftCalcOutput {
        public final double flowExponent;
        public final double coefLaminar;
        public final double coefTurbulent;

        public ShaftCalcOutput(double flowExponent, double coefLaminar, double coefTurbulent) {
            this.flowExponent = flowExponent;
            this.coefLaminar = coefLaminar;
            this.coefTurbulent = coefTurbulent;
        }
    }

}
