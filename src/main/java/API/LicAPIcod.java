/*
 * Implements the license checks behind LicAPI. initLicense must be called first: it loads the
 * license once and then validates the header, which in turn gates every feature lookup. Feature
 * checks go through validaFeat. It looks a feature up in the global list or inside a local/remote
 * entity, checking expiry at each level. A lookup failure gives a null result and leaves a message
 * in ultError instead of throwing. getErrorMsg hands that message back and resets it.
 */
package API;

import Comun.Excepcion;
import Comun.Utiles;

import Modelo.Conf;
import Modelo.LicV2;
import Modelo.Licencia;

import Segur.Firma;

import java.io.File;
import java.util.ArrayList;

public class LicAPIcod {
	private LicV2 lic;
	private Info estLic;
	private boolean datCabOK;
	private String ultError = "--";

	public boolean initLicense( String vProd, String dirDat, String hostId) throws Exception {
		if( lic == null) {
			// The file is only loaded on the first call. Later calls reuse it and the version kept
			// by Info, even if they pass another directory, but the header is checked again on
			// every call.
			lic = new LicV2( new File( dirDat==null ? Conf.FLIC : dirDat+"/"+"licencia.dat"));
			estLic = new Info( lic, vProd);
		}
		datCabOK = cabOK( vProd, hostId);
		return datCabOK;
	}

	public boolean featureNumOK( String feat, int valor, String loc, String rem) throws Excepcion {
		String featVal = validaFeat( feat, loc, rem);
				
		// "*" allows any amount. Otherwise the licensed value must parse as an int and bound the
		// request: with "10" licensed, 10 passes and 12 fails.
		if( featVal==null || !( featVal.equals("*") || valor<=Integer.parseInt( featVal)))
			return false;
		
		return true;
	}
	
	public boolean featureStrOK( String feat, String valor, String loc, String rem) throws Excepcion {
		String featVal = validaFeat( feat, loc, rem);
		
		if( featVal==null || !Utiles.strOKbasic( valor, featVal))
				return false;
			
		return true;

	}
	
	public boolean isNormFree() {  return !lic.conNormasBanc(); }

	/**
	 * Only existence is checked here, not expiry. The first local whose code matches decides the
	 * result, so other locals are not searched for the remote.
	 */
	public boolean entidadOK( String loc, String rem) {
		for( LicV2.EntLocal lc : lic.getLocales())
			if( Utiles.strOKbasic( loc, lc.getCodLocal())) {
				if( rem==null) return true;
				for( LicV2.EntRemota rm : lc.getRemotos())
					if( Utiles.strOKbasic( rem, rm.getCodRemoto()))
						return true;
				new Excepcion( Excepcion.Tp.AVISO, "Entidad Remota NO existe: " + rem, getClass());
				return false;
			}
		new Excepcion( Excepcion.Tp.AVISO, "Entidad Local NO existe: " + loc, getClass());
		return false;
	}

	public boolean fechaOK() throws Exception {
		// The expiry date is stored as the "error" so that a following getErrorMsg returns it
		// alongside the result.
		ultError = lic.getExpires();
		return Info.fechaOK( ultError);
	}
	
	/**
	 * Reading clears the message; "--" means nothing is pending.
	 */
	public String getErrorMsg() { String ret = ultError; ultError = "--"; return ret; }
	private void setErrorMsg( String msg) { ultError = "[LicAPI]-"+msg; }
	
	public boolean chkLicCode( String cod) throws Exception {
		return Firma.validaFic( new File( Conf.FLIC), cod);		
	}
	
	public LicV2 getModeloLic() { return lic; }
	
	public void wrLicState( File fd) { estLic.informe( fd); }
	
	public String getLibLicInfo() { return LicAPI.LICVERS; }
	
	public String getStateMsg() throws Excepcion { return estLic.genera(); }
	
	/**
	 * Checks run in a fixed order: signature, host, version, expiry. Only the first failure is
	 * recorded, and only a passing expiry returns true.
	 */
	private boolean cabOK( String vProd, String hostId) throws Exception {
		if( !lic.firmaOK()) { setErrorMsg( "Firma de Licencia NO conforme"); }
			else if( !hostIdOK( hostId)) { setErrorMsg( "HostId NO licenciado"); }
			else if( !vProd.equals( lic.getVersion())) { setErrorMsg( "Version NO licenciada"); }
			else if( Info.fechaOK( lic.getExpires())) return true;
			else { setErrorMsg( "Licencia CADUCADA"); }
		return false;
	}
	
	private boolean hostIdOK( String hostId) {
		String[] ids = lic.getHostIDs();
		// A license without a host list accepts any host. When a list exists, hostId must be
		// non-null.
		if( ids==null) return true;
		for( String hId : ids)
			if( hostId.equals( hId)) return true;
		return false;
	}
	
	private String validaFeat( String feat, String loc, String rem) throws Excepcion {
		try {
			// datCabOK comes from the last initLicense and is false before any call, so every
			// feature check fails until the header has passed.
			if( !datCabOK) throw new Excepcion( Excepcion.Tp.ERROR, "Cabecera de Licencia NO conforme", getClass());
			
			if( loc==null) {
				// "os" and "idLic" are answered from license fields, and only when no entity is
				// named.
				if( feat.equals( "os")) return lic.getSO();
				if( feat.equals( "idLic")) return lic.getIdLIC();
				return getFeat( feat, lic.getFeatures());
			} else
				return examEntidades( feat, loc, rem);
			
		} catch( Excepcion e) {
			setErrorMsg( e.getMessage());
			return null;
		} catch( Exception e) {
			throw new Excepcion( Excepcion.Tp.ERROR, "Validando FEATURE", e, getClass());
		}
	}
	
	private String examEntidades( String feat, String loc, String rem) throws Exception {
		for( LicV2.EntLocal lc : lic.getLocales())
			if( Utiles.strOKbasic( loc, lc.getCodLocal())) {
				// The local's expiry is checked before any remote or feature lookup.
				if( !Info.fechaOK( lc.getExpires())) throw new Excepcion( Excepcion.Tp.ERROR, "Entidad Local Caducada", getClass());
				if( rem==null) return getFeat( feat, lc.getFeatures());
				// "*" asks for the feature from any valid remote of this local.
				if( rem.equals("*")) return findAllRems( feat, lc.getRemotos());
				for( LicV2.EntRemota rm : lc.getRemotos())
					if( Utiles.strOKbasic( rem, rm.getCodRemoto())) {
						if( !Info.fechaOK( rm.getExpires())) throw new Excepcion( Excepcion.Tp.ERROR, "Entidad Remota Caducada", getClass());
						return getFeat( feat, rm.getFeatures());
					}
				throw new Excepcion( Excepcion.Tp.ERROR, "Entidad Remota NO existe: " + rem, getClass());
			}
		throw new Excepcion( Excepcion.Tp.ERROR, "Entidad Local NO existe: "+loc, getClass());
	}

	/**
	 * The first feature with the given name decides. If it has expired, this throws even when a
	 * later entry of the same name is valid.
	 */
	private String getFeat( String feat, ArrayList<Licencia.Feature> feats) throws Exception {
		for( Licencia.Feature ft : feats)
			if( feat.equals( ft.getNombre())) {
				if( !Info.fechaOK( ft.getCaducidad())) throw new Excepcion( Excepcion.Tp.ERROR, "Feature Caducada", getClass());
				return ft.getValor();
			}		
		throw new Excepcion( Excepcion.Tp.ERROR, "Feature NO existe: "+feat, getClass());
	}
	
	/**
	 * Remotes are tried in list order. For example, with remote A expired, B's feature expired and
	 * C's valid with "5", the result is "5".
	 */
	private String findAllRems( String feat, ArrayList<LicV2.EntRemota> rems) throws Exception {
		for( LicV2.EntRemota rm : rems) {
			if( !Info.fechaOK( rm.getExpires())) continue;
			for( Licencia.Feature ft : rm.getFeatures())
				if( feat.equals( ft.getNombre())) {
					if( Info.fechaOK( ft.getCaducidad()))
						return ft.getValor();
					// only the first matching feature of each remote is considered
					break;
				}
		}	
		throw new Excepcion( Excepcion.Tp.ERROR, "Feature NO existe válida en ningún remoto: "+feat, getClass());
	}

}
