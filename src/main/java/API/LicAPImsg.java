/*
 * Text front end to the license checks. Each message is split on Conf.SEPcols: the first column
 * names a Met code and the rest are positional arguments. Most answers are "T"/"F", and some add
 * ":" plus the pending error message, which reading also clears. Instances come only from open().
 * An unknown code, a missing column or a bad number is reported as one wrapped Excepcion.
 */
package API;

import Comun.Excepcion;

import Modelo.Conf;


public class LicAPImsg extends LicAPIcod implements LicAPI {

	private LicAPImsg() {}
	
	static public LicAPI open() { return new LicAPImsg(); }
	
	public String petTexto( String msg) throws Excepcion {
		try {
			final String[] cols = msg.split(Conf.SEPcols);
			final Met met = Met.valueOf(cols[0]);
			switch( met) {
				// INI columns are version, data directory and host id. Since lookups leave
				// messages rather than throw, the error text is read after each call.
				case INI: return strBool( initLicense( cols[1], ifnull(cols[2]), cols[3]))+":"+getErrorMsg();
				// FTN columns are feature, number, local and remote. The number is parsed with
				// Integer.valueOf, so a non-numeric value ends up in the catch.
				case FTN: return strBool( featureNumOK( cols[1], Integer.valueOf( cols[2]), ifnull(cols[3]), ifnull(cols[4])))+":"+getErrorMsg();
				case FTS: return strBool( featureStrOK( cols[1], cols[2], ifnull(cols[3]), ifnull(cols[4])))+":"+getErrorMsg();
				case NORM: return strBool( isNormFree());
				case LICST: return getStateMsg();
				case INF: return LICVERS;
				case ENT: return strBool( entidadOK( cols[1], ifnull(cols[2])));
				case CAD: return strBool( fechaOK())+":"+getErrorMsg();
				default:
					return msg;
			}
		}
		catch( Exception e ) { throw new Excepcion( Excepcion.Tp.ERROR, "Tratando Mens (Método NO existe, Error en parámetros,..)", e, LicAPImsg.class); }
	}
	
	static private String strBool( boolean dat) { return dat ? "T" : "F"; } 
	
	/**
	 * The Conf.NULLpar token stands for a null argument, because a text column cannot carry null.
	 * The column itself must exist and be non-null.
	 */
	static private String ifnull( String param) {
		return param.equals( Conf.NULLpar)  ? null : param;
	}

}
