/*
 * Reuses the ActXfer window with the resource prefix res/phnrfsh/, and prints that prefix and the
 * initial URL when it is constructed.
 */
import org.eclipse.swt.widgets.Display;

public class PhoneRefresh extends ActXfer
{

	public PhoneRefresh(Display display) {
		super(display);
		System.out.println("Phone refresh url: "+RES_PREFIX());
		System.out.println("initial url: "+getInitialURL());
	}

	@Override
	protected String RES_PREFIX() {
		return "res/phnrfsh/";
	}

}
