/*
 * A checked exception that carries only a message and no other fields.
 */
package si.valrinia.POS_local.entry;

public class UnknownAccountException extends Exception {
	public UnknownAccountException(String str) {
		super(str);
	}
}
