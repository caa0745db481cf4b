package Comun;

/**
 * Excepcion de la aplicacion: tipo, mensaje y clase de origen
 * <p>Al crearse deja una linea en System.err (tambien las que solo informan, sin lanzarse)
 */
public class Excepcion extends Exception {
	private static final long serialVersionUID = 1L;

	public enum Tp { ERROR, AVISO }

	public Excepcion( Tp tp, String msg, Class<?> origen) { this( tp, msg, null, origen); }

	public Excepcion( Tp tp, String msg, Throwable causa, Class<?> origen) {
		super( msg, causa);
		// origen must not be null, because its simple name is read here. causa may be null.
		System.err.println( tp + " [" + origen.getSimpleName() + "] " + msg + ( causa==null ? "" : " <= " + causa));
	}
}
