/*
 * Colt DoubleFunction dividing each element by a fixed parameter; for example, 6.0 with parameter
 * 3.0 gives 2.0.
 */
package quarovia;

import cern.colt.function.DoubleFunction;

public class NormalisationFunctionPi implements DoubleFunction {

	public double normalisingparameter;

	public NormalisationFunctionPi(double normalisingparameter) {
		super();
		this.normalisingparameter = normalisingparameter;
	}

	public double apply(double element) {
		return element / normalisingparameter;
	}
}
