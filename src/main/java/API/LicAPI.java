/*
 * Contract of the license library: initialise against a license file, check numeric or string
 * features for the whole license or for a local/remote entity, query dates and state, and drive
 * all of this through text messages with petTexto.
 */
package API;

import Comun.Excepcion;

import Modelo.LicV2;

import java.io.File;

public interface LicAPI {
	static public final String LICVERS = "2.0";

	/**
	 * Method codes that petTexto accepts as the first column of a message.
	 */
	public enum Met { INI, FTN, FTS, NORM, LICST, INF, ENT, CAD };

	public boolean initLicense( String vProd, String dirDat, String hostId) 
			throws Exception;
	
	public boolean featureNumOK( String feat, int valor, String loc, String rem) throws Excepcion;
	public boolean featureStrOK( String feat, String valor, String loc, String rem) throws Excepcion;

	public boolean isNormFree();
	public boolean entidadOK( String loc, String rem);
	
	public boolean fechaOK() throws Exception;
	public void wrLicState( File fd);
	
	public String getLibLicInfo();
	public String getErrorMsg();
	
	public boolean chkLicCode( String codigo) throws Exception;

	public LicV2 getModeloLic();
	
	public String petTexto( String msg) throws Excepcion;

}
