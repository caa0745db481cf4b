/*
 * Builds a one-line status report of a loaded license as a sequence of records, each a set of
 * fields joined by ',' and ended by ':'. genera clears the shared buffer and then appends, in
 * order: the server and signature check, the license version against the running version, the
 * global expiry date, each global feature, the OS as an "os" feature, and then each local entity
 * and each of its remotes with their features. Every record ends with a "T"/"F" flag. getInfoEst
 * returns the text from the last genera call, and informe writes a freshly generated report to a
 * file.
 */
package API;

import Comun.Excepcion;
import Comun.Utiles;

import Modelo.LicV2;
import Modelo.Licencia;

import java.io.File;
import java.io.FileWriter;
import java.text.ParseException;

public class Info {
	static private final char CAMP = ',';
	static private final char LIN = ':';
	
	private LicV2 lic;
	private String vRun;
	/**
	 * Each record starts with one of these tags, so a reader can tell the kind of record.
	 */
	private enum Tip { S, V, E, F, L, R, N }
	private StringBuilder mensEst = new StringBuilder();
	private String fcad;

	public Info( LicV2 lic, String vRun ) { this.lic = lic; this.vRun = vRun; }
	
	public String genera() throws Excepcion {
		try {
			// The buffer is a field, so it must be cleared here or repeated calls would pile up
			// earlier reports.
			mensEst.setLength( 0);
			ckDatGen();
			ckEntidades();
			return mensEst.toString(); 
		}
		catch( Exception e ) { throw new Excepcion( Excepcion.Tp.ERROR, "Generando estado Licencia", e, getClass()); }
	}
	
	private void ckDatGen() throws Exception {
		ad( Tip.S.toString(), CAMP);
		ad( lic.getServer(), CAMP);
		ad( strBool( lic.firmaOK()), LIN);

		String vers = lic.getVersion();
		ad( Tip.V.toString(), CAMP);
		ad( vers, CAMP);
		// The flag is "T" only when the licensed version equals the version given to the
		// constructor.
		ad( strBool(vers.equals(vRun)), LIN);

		fcad = lic.getExpires();
		ad( Tip.E.toString(), CAMP);
		ad( fcad, CAMP);
		ad( strBool(fechaOK(fcad)), LIN);

		for( Licencia.Feature ft : lic.getFeatures())
			ckFeature( ft);

		// The OS is reported as a feature record, for example "F,os,<value>,<flag>:".
		ckFeature( (new Licencia()).new Feature( "os", lic.getSO()));
	}
	
	private void ckEntidades() throws Exception {
		for( LicV2.EntLocal loc : lic.getLocales()) {
			ad( Tip.L.toString(), CAMP);
			ad( loc.getCodLocal(), CAMP);
			// Local and remote entity records carry no value field, only the code and the date
			// flag, as in "L,code,T:".
			ad( strBool(fechaOK( loc.getExpires())), LIN);
			for( Licencia.Feature ft : loc.getFeatures())
				ckFeature( ft);
			for( LicV2.EntRemota rem : loc.getRemotos()) {
				ad( Tip.R.toString(), CAMP);
				ad( rem.getCodRemoto(), CAMP);
				ad( strBool(fechaOK(rem.getExpires())), LIN);
				for( Licencia.Feature ft : rem.getFeatures())
					ckFeature( ft);
			}
		}		
	}
	
	/**
	 * For example, a feature "max" with value "10" and no expiry gives "F,max,10,T:".
	 */
	private void ckFeature( Licencia.Feature ft) throws Exception {
			ad( Tip.F.toString(), CAMP);
			ad( ft.getNombre(), CAMP);
			ad( ft.getValor(), CAMP);
			ad( strBool(fechaOK(ft.getCaducidad())), LIN);
	}
	
	public void informe( File fd ) {
		try( FileWriter fw = new FileWriter( fd)) { fw.write( genera()); }
		catch( Exception e ) { new Excepcion( Excepcion.Tp.ERROR, "Escribiendo estado Licencia", e, getClass()); }
	}
	
	public String getInfoEst() { return mensEst.toString(); }

	static public boolean vigente( String fecha ) throws ParseException {
		return ( !Utiles.caducadaFmt( fecha, "dd-MM-yyyy")); 
	}

	/**
	 * A null date or "00-00-0000" means the item never expires. Any other date is parsed as
	 * dd-MM-yyyy and checked with vigente.
	 */
	static public boolean fechaOK( String fecha ) throws ParseException {
		return fecha==null || fecha.equals( "00-00-0000") 
				? true
				: vigente(fecha);				
	}
	
	private void ad( String s, char sep ) { mensEst.append(s); mensEst.append(sep); }

	private static String strBool( boolean dat) { return dat ? "T" : "F"; }

	@SuppressWarnings( "unused")
	private static char carBool( boolean dat) { return dat ? 'T' : 'F'; }
}
