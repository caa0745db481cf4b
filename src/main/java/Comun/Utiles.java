package Comun;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Utilidades comunes
 */
public class Utiles {

	/** Cierto si el dia de la fecha (formato fmt, estricto) es anterior a hoy */
	public static boolean caducadaFmt( String fecha, String fmt) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat( fmt);
		sdf.setLenient( false);
		// Today is formatted and parsed back so that only the day is compared. A date equal to
		// today is not expired.
		return sdf.parse( fecha).before( sdf.parse( sdf.format( new Date())));
	}

	/** Cierto si valor encaja en patron: * vale cualquier serie de caracteres, el resto vale por si mismo */
	public static boolean strOKbasic( String valor, String patron) {
		// The limit of -1 keeps the trailing empty piece, so "con*" becomes quote("con") + ".*" +
		// quote(""). Quoting keeps a dot literal.
		return Pattern.matches( Arrays.stream( patron.split( "\\*", -1)).map( Pattern::quote).collect( Collectors.joining( ".*")), valor);
	}

	/** Cierto si str encaja entero en la expresion regular */
	public static boolean validaStr( String str, String regex) { return str.matches( regex); }
}
